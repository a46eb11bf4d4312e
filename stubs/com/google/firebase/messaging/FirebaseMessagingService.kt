/*
 * Stand-in for Firebase Cloud Messaging's service (push and its server are not rebuilt here).
 * Only the members that the app overrides; a message reaches onMessageReceived when something on
 * the device calls it.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

  open fun onMessageReceived(remoteMessage: RemoteMessage) {}

  open fun onNewToken(token: String) {}

  override fun onBind(intent: Intent?): IBinder? = null
}
