/*
 * Stand-in for Parse's Firebase messaging service (no registry serves it; push is not rebuilt).
 * A message's Parse data goes on inside the app as Parse's broadcast, and a new token onto the
 * current installation.
 */
package com.parse.fcm

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.parse.ParseInstallation
import com.parse.ParsePushBroadcastReceiver

open class ParseFirebaseMessagingService : FirebaseMessagingService() {

  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    val data = remoteMessage.data["data"] ?: return
    sendBroadcast(
      Intent(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE)
        .putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, data)
        .setPackage(packageName)
    )
  }

  override fun onNewToken(token: String) {
    val installation = ParseInstallation.getCurrentInstallation()
    installation.put("deviceToken", token)
    installation.put("pushType", "gcm")
    installation.saveInBackground()
  }
}
