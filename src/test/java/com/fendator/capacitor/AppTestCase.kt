package com.fendator.capacitor

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import analytics.AnalyticsPresenter
import androidx.core.content.FileProvider
import com.getcapacitor.MessageHandler
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** Starts MainActivity and talks to its Bridge as the web app does. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppTestCase.RecordingWebView::class])
abstract class AppTestCase {

  /** Keeps every script that the app evaluates in the WebView, not only the last one. */
  @Implements(WebView::class)
  class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
      // Collects every script, because the bridge answers calls by evaluating JavaScript and a
      // later call would hide an earlier answer.
      scripts += script
      super.evaluateJavascript(script, callback)
    }
  }

  companion object {
    /**
     * Static because Robolectric, not the test, creates the shadow instance.
     */
    val scripts = CopyOnWriteArrayList<String>()
    private const val FROM_NATIVE = "window.Capacitor.fromNative("
  }

  lateinit var controller: ActivityController<MainActivity>
  val activity: MainActivity get() = controller.get()
  private var lastCallbackId = 0

  fun startApp(intent: Intent? = null) {
    // scripts is shared across tests while callback ids restart at 1, so answers left from an
    // earlier test would match new ids.
    scripts.clear()
    // FileProvider keeps its roots in a static cache, which would hold an earlier test's folders.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    // setup runs the activity up to resumed, so the Bridge and its plugins exist when this
    // returns.
    controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
  }

  @After
  fun closeApp() {
    // A test that never started the app has nothing to close.
    if (::controller.isInitialized) controller.close()
  }

  /** Posts a call to the androidBridge interface and gives its callbackId. */
  fun send(plugin: String, method: String, options: String = "{}"): String {
    // Ids are unique within one test instance.
    val id = "${++lastCallbackId}"
    val handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
    // The same message shape that the Capacitor web side posts; options must already be JSON text.
    handler.postMessage("""{"type":"message","callbackId":"$id","pluginId":"$plugin","methodName":"$method","options":$options}""")
    return id
  }

  /** The answers (window.Capacitor.fromNative) that the web app got for a call, in order. */
  fun answers(id: String) = scripts.filter { it.startsWith(FROM_NATIVE) }
    .map { JSONObject(it.substring(FROM_NATIVE.length, it.length - 1)) }
    .filter { it.getString("callbackId") == id }

  fun call(plugin: String, method: String, options: String = "{}"): JSONObject {
    val id = send(plugin, method, options)
    // The answer may come from posted or background work, so this waits instead of reading at
    // once.
    await { answers(id).isNotEmpty() }
    return answers(id).first()
  }

  fun error(answer: JSONObject): String = answer.getJSONObject("error").getString("message")

  /** Runs the main looper until the condition holds, for up to ten seconds. */
  fun await(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
      // Runs pending main-thread work, where plugins post their answers.
      shadowOf(Looper.getMainLooper()).idle()
      if (condition()) return
      Thread.sleep(10)
    }
    // The collected scripts show what did arrive before the timeout.
    fail("timed out; scripts: $scripts")
  }

  /** Installs an app whose activity takes the intents that the filter matches. */
  fun installApp(filter: IntentFilter) {
    val component = ComponentName("org.example.viewer", "org.example.viewer.Viewer")
    // Implicit intents passed to startActivity carry CATEGORY_DEFAULT, so the filter must list
    // that category to match.
    filter.addCategory(Intent.CATEGORY_DEFAULT)
    shadowOf(activity.packageManager).addActivityIfNotPresent(component)
    shadowOf(activity.packageManager).addIntentFilterForActivity(component, filter)
  }
}

/** A PDF served on loopback, the views that the viewers show, and offline copies. */
abstract class ViewerTestCase : AppTestCase() {
  val server = MockWebServer()
  /**
   * Both the served body and the files written to disk are compared against these bytes.
   */
  val pdf = "%PDF-1.4 test".toByteArray()

  @After
  fun stopServer() = server.shutdown()

  fun servePdf(vararg headers: String) =
    server.enqueue(MockResponse().setBody(Buffer().write(pdf)).apply { headers.forEach(::addHeader) })

  fun url(path: String) = server.url(path).toString()

  fun <T : View> views(type: Class<T>, view: View = activity.window.decorView): List<T> =
    listOfNotNull(type.takeIf { it.isInstance(view) }?.cast(view)) +
      (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(type, group.getChildAt(it)) } }.orEmpty()

  fun tracked(name: String, url: String): Boolean {
    // Idles first because the analytics event may still be posted.
    shadowOf(Looper.getMainLooper()).idle()
    // quote escapes the URL the same way the JSON payload does, including its slashes.
    return scripts.any { it.contains(AnalyticsPresenter.EVENT_NAME) && it.contains(name) && it.contains(JSONObject.quote(url)) }
  }

  /** Records an offline copy of url at path under the files folder, written when bytes are given. */
  fun recordOffline(url: String, path: String, bytes: ByteArray?) {
    // commit writes before returning, so the record is stored before the test goes on.
    activity.getSharedPreferences("offline_resources", Context.MODE_PRIVATE).edit().putString(url, path).commit()
    // With null bytes only the record exists, which stands for a copy whose file is gone.
    bytes?.let { File(activity.filesDir, path).apply { parentFile!!.mkdirs() }.writeBytes(it) }
  }
}
