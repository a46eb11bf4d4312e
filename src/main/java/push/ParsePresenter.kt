/*
 * Connects Parse push to the web app. It reads and changes the current installation's channels,
 * starts notification registration, and sends push payloads to contract.forward, from opened
 * notifications and from a receiver that is live between onResume and onPause. Payloads that
 * arrive before onReadyForMessages wait in arrival order and are sent then, with held and ready
 * under the instance lock. ParseStartup.start must have run first.
 */
package push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.parse.ParseException
import com.parse.ParseInstallation
import com.parse.ParsePush
import com.parse.ParsePushBroadcastReceiver
import permission.PermissionRequester
import startup.ParseStartup

class ParsePresenter(private val contract: ParseContract) {

  // Payloads wait here until the web app says it is ready for them.
  private val held = mutableListOf<String>()
  /**
   * Never reset, so after the first onReadyForMessages every payload goes straight through.
   */
  private var ready = false

  // Takes the pushes that Parse hands on while the app is in front.
  private val pushReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = handleIntent(intent)
  }

  fun getInstallationInfo(): JSObject {
    // getString gives null when the installation has no deviceToken field.
    val installation = ParseInstallation.getCurrentInstallation()
    return JSObject()
      .put("installationId", installation.installationId)
      .put("deviceToken", installation.getString("deviceToken"))
  }

  fun subscribe(channel: String, callback: (SubscribeResult) -> Unit) =
    ParsePush.subscribeInBackground(channel) { e -> callback(resultOf(e)) }

  fun unsubscribe(channel: String, callback: (SubscribeResult) -> Unit) =
    ParsePush.unsubscribeInBackground(channel) { e -> callback(resultOf(e)) }

  private fun resultOf(e: ParseException?) =
    if (e == null) SubscribeResult.Success else SubscribeResult.Failure(e.message.orEmpty())

  fun getSubscribedChannels(): ChannelsResult = try {
    // A missing channels field becomes an empty array, not a Failure.
    ChannelsResult.Success(JSArray(ParseInstallation.getCurrentInstallation().getList<String>("channels").orEmpty()))
  } catch (e: IllegalStateException) {
    ChannelsResult.Failure(e.message.orEmpty())
  }

  fun registerForNotifications(requester: PermissionRequester) {
    // The request is only started here; the installation is saved at once, without waiting for the
    // user's answer.
    requester.request()
    ParseInstallation.getCurrentInstallation().saveInBackground()
  }

  /** The Parse payload that an opened notification, or a push in front, carries. */
  fun handleIntent(intent: Intent?) {
    intent?.getStringExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA)?.let(::deliver)
  }

  fun onResume() {
    ParseStartup.context.registerReceiver(pushReceiver, IntentFilter(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE))
  }

  fun onPause() {
    // Must follow onResume, since unregistering a receiver that is not registered throws
    // IllegalArgumentException.
    ParseStartup.context.unregisterReceiver(pushReceiver)
  }

  @Synchronized
  fun onReadyForMessages() {
    ready = true
    held.forEach(contract::forward)
    held.clear()
  }

  @Synchronized
  private fun deliver(payload: String) {
    if (ready) contract.forward(payload) else held += payload
  }
}
