/*
 * Drives the FendatorParse plugin through the app test harness. It checks installation info,
 * channel subscriptions, the notification permission request, badge number and push status. Pushes
 * enter through FendatorMessagingService.onMessageReceived and are only delivered to
 * "messagePushed" listeners after notifyReadyForMessages and while the activity is in front; a
 * push opened from the launch intent follows the same readiness rule.
 */
package com.fendator.capacitor

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.fendator.capacitor.plugin.parse.FendatorMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import startup.ParseStartup

class ParseTest : AppTestCase() {

  /**
   * Returns the "data" object from the plugin's answer.
   */
  private fun data(method: String, options: String = "{}") = call("FendatorParse", method, options).getJSONObject("data")

  private fun listen() = send("FendatorParse", "addListener", """{"eventName":"messagePushed"}""")

  /**
   * Lists the alert of each event the listener has received so far, in arrival order.
   */
  private fun pushes(listener: String) = answers(listener).map { it.getJSONObject("data").getString("alert") }

  /**
   * Shapes the message as the messaging service reads it: the "data" entry holds the push as a
   * JSON string carrying the alert.
   */
  private fun push(alert: String) = RemoteMessage(mapOf("data" to JSONObject().put("alert", alert).toString()))

  /**
   * Runs every queued main-looper task, so an assertion that nothing arrived cannot pass only
   * because delivery was still pending.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  @Test
  fun installationInfoGivesTheIdAndTheDeviceToken() {
    startApp()
    // A new token is stored on the current installation, which installationInfo then reads back.
    Robolectric.setupService(FendatorMessagingService::class.java).onNewToken("token-1")
    val info = data("installationInfo")
    assertEquals("token-1", info.getString("deviceToken"))
    // Two calls must give the same installation id, so the id is stored, not made anew per call.
    assertEquals(info.getString("installationId"), data("installationInfo").getString("installationId"))
  }

  @Test
  fun subscribeAndUnsubscribeChangeTheChannels() {
    startApp()
    // Subscribing to news and sports, then unsubscribing from news, must leave only sports.
    for ((method, channel) in listOf("subscribe" to "news", "subscribe" to "sports", "unsubscribe" to "news")) {
      assertTrue(call("FendatorParse", method, """{"channel":"$channel"}""").getBoolean("success"))
    }
    assertEquals("""["sports"]""", data("subscribedChannels").getJSONArray("channels").toString())
    assertEquals("`channel` not provided", error(call("FendatorParse", "subscribe")))
    assertEquals("`channel` not provided", error(call("FendatorParse", "unsubscribe")))
    // "1news" starts with a digit, which the channel rule refuses; the refusal's message is passed
    // on unchanged as the call's error.
    assertEquals("Invalid channel name: 1news", error(call("FendatorParse", "subscribe", """{"channel":"1news"}""")))
  }

  @Test
  fun registerForNotificationsAsksForPostNotifications() {
    startApp()
    assertTrue(call("FendatorParse", "registerForNotifications").getBoolean("success"))
    assertArrayEquals(
      arrayOf(Manifest.permission.POST_NOTIFICATIONS),
      shadowOf(activity).lastRequestedPermission.requestedPermissions
    )
  }

  @Test
  fun pushesReachTheWebAppWhenReadyAndInFront() {
    startApp()
    val listener = listen()
    val service = Robolectric.setupService(FendatorMessagingService::class.java)
    service.onMessageReceived(push("first"))
    idle()
    // The push is held rather than dropped: after notifyReadyForMessages it arrives.
    assertTrue(pushes(listener).isEmpty())
    call("FendatorParse", "notifyReadyForMessages")
    await { pushes(listener) == listOf("first") }

    // Parse starts again: a push that comes meanwhile waits for it.
    ParseStartup.start(RuntimeEnvironment.getApplication())
    service.onMessageReceived(push("second"))
    // start returns before initialization finishes, which proves this push really arrived while
    // startup was pending.
    assertFalse(ParseStartup.isInitialized())
    await { pushes(listener) == listOf("first", "second") }

    // Pausing sends the activity to the background; a push received then is not delivered to the
    // web app.
    controller.pause()
    service.onMessageReceived(push("third"))
    idle()
    assertEquals(listOf("first", "second"), pushes(listener))
  }

  @Test
  fun anOpenedPushReachesTheWebAppWhenReady() {
    // A launch intent carrying the "com.parse.Data" extra counts as an opened push.
    startApp(Intent(Intent.ACTION_MAIN).putExtra("com.parse.Data", """{"alert":"opened"}"""))
    val listener = listen()
    idle()
    assertTrue(pushes(listener).isEmpty())
    call("FendatorParse", "notifyReadyForMessages")
    await { pushes(listener) == listOf("opened") }
    // A later intent with the same extra is delivered at once, because the web app is already
    // ready.
    controller.newIntent(Intent().putExtra("com.parse.Data", """{"alert":"again"}"""))
    await { pushes(listener) == listOf("opened", "again") }
  }

  @Test
  fun badgeNumberAndPushStatus() {
    startApp()
    assertEquals(0, data("getBadgeNumber").getInt("badgeNumber"))
    assertTrue(call("FendatorParse", "setBadgeNumber", """{"badgeNumber":5}""").getBoolean("success"))
    assertEquals(5, data("getBadgeNumber").getInt("badgeNumber"))
    assertEquals("`badgeNumber` not provided", error(call("FendatorParse", "setBadgeNumber")))

    assertTrue(data("getPushStatus").getBoolean("enabled"))
    // Turning notifications off in the system makes getPushStatus report disabled, so the status
    // follows the system setting.
    shadowOf(activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
    assertFalse(data("getPushStatus").getBoolean("enabled"))
  }
}
