/*
 * Exposes Parse push features to JavaScript by passing lifecycle events, intents and most calls to
 * a ParsePresenter. The presenter reports incoming pushes back through the ParseContract forward
 * method, which the plugin emits as messagePushed events. handleOnStart picks the notification
 * permission requester: the activity-backed one on versions that need the permission, and a no-op
 * one otherwise. Badge numbers are read from and written to the current ParseInstallation's badge
 * field directly.
 */
package com.fendator.capacitor.plugin.parse

import com.getcapacitor.annotation.CapacitorPlugin
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.parse.ParseInstallation
import device.VersionCheck
import permission.ActivityPermissionRequester
import permission.NoOpPermissionRequester
import permission.PermissionRequester
import push.ChannelsResult
import push.ParseContract
import push.ParsePresenter
import push.SubscribeResult

@CapacitorPlugin(name = "FendatorParse", permissions = [])
class FendatorParse : Plugin(), ParseContract {

  companion object {
    enum class PushEvent(val value: String) {
      MESSAGE_PUSHED("messagePushed")
    }
  }

  private val presenter = ParsePresenter(this)

  /**
   * Assigned only in handleOnStart; until then, reading it throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var notificationPermissionRequester: PermissionRequester

  fun handleNewIntent(intent: Intent?) {
    presenter.handleIntent(intent)
  }

  override fun handleOnPause() {
    super.handleOnPause()

    presenter.onPause()
  }

  override fun handleOnResume() {
    super.handleOnResume()
    presenter.onResume()
  }

  override fun handleOnStart() {
    super.handleOnStart()

    notificationPermissionRequester =
      if (VersionCheck.isNotificationPermissionRequired()) {
        ActivityPermissionRequester(
          activity
        )
      } else {
        NoOpPermissionRequester()
      }
  }

  @PluginMethod
  fun installationInfo(call: PluginCall) {
    call.resolve(presenter.getInstallationInfo())
  }

  @PluginMethod
  fun notifyReadyForMessages(call: PluginCall) {
    presenter.onReadyForMessages()
    call.resolve()
  }

  @PluginMethod
  fun registerForNotifications(call: PluginCall) {
    // Depends on handleOnStart having set the requester. The call resolves as soon as registration
    // is requested, not when the permission is granted.
    presenter.registerForNotifications(notificationPermissionRequester)
    call.resolve()
  }

  /**
   * The payload string must be a JSON object, since JSObject parses it before listeners are
   * notified.
   */
  override fun forward(parseDataPayload: String) {
    notifyListeners(PushEvent.MESSAGE_PUSHED.value, JSObject(parseDataPayload))
  }

  @PluginMethod
  fun subscribe(call: PluginCall) {
    val channel = call.getString("channel")
    if (channel == null) {
      call.reject("`channel` not provided")
      return
    }
    // The call stays pending until the presenter invokes this callback with a result.
    presenter.subscribe(channel) { result ->
      when (result) {
        is SubscribeResult.Success -> call.resolve()
        is SubscribeResult.Failure -> call.reject(result.message)
      }
    }
  }

  @PluginMethod
  fun subscribedChannels(call: PluginCall) {
    // Unlike subscribe, the channel list is returned synchronously.
    when (val result = presenter.getSubscribedChannels()) {
      is ChannelsResult.Success -> call.resolve(JSObject().put("channels", result.channels))
      is ChannelsResult.Failure -> call.reject(result.message)
    }
  }

  @PluginMethod
  fun unsubscribe(call: PluginCall) {
    val channel = call.getString("channel")
    if (channel == null) {
      call.reject("`channel` not provided")
      return
    }
    presenter.unsubscribe(channel) { result ->
      when (result) {
        is SubscribeResult.Success -> call.resolve()
        is SubscribeResult.Failure -> call.reject(result.message)
      }
    }
  }

  @PluginMethod
  fun getBadgeNumber(call: PluginCall) {
    call.resolve(JSObject().put("badgeNumber", ParseInstallation.getCurrentInstallation().getInt("badge")))
  }

  @PluginMethod
  fun getPushStatus(call: PluginCall) {
    // Whether the app may show notifications now.
    call.resolve(JSObject().put("enabled", NotificationManagerCompat.from(context).areNotificationsEnabled()))
  }

  @PluginMethod
  fun setBadgeNumber(call: PluginCall) {
    // The number is kept as the Parse installation's badge.
    val badgeNumber = call.getInt("badgeNumber")
    // Also null when the value is present but not an integer.
    if (badgeNumber == null) {
      call.reject("`badgeNumber` not provided")
      return
    }
    val installation = ParseInstallation.getCurrentInstallation()
    installation.put("badge", badgeNumber)
    // The call resolves before the save finishes, so a failed save is never reported to
    // JavaScript.
    installation.saveInBackground()
    call.resolve()
  }

}
