/*
 * Receives Firebase push messages and hands each to the Parse handling in the base service. A
 * message that arrives before ParseStartup reports it is initialized is not dropped: it is
 * replayed through a callback registered with ParseStartup.whenInitialized.
 */
package com.fendator.capacitor.plugin.parse

import android.os.Message
import com.getcapacitor.Logger
import com.google.firebase.messaging.RemoteMessage
import com.parse.fcm.ParseFirebaseMessagingService
import startup.ParseStartup

class FendatorMessagingService : ParseFirebaseMessagingService() {

  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    if (ParseStartup.isInitialized()) {
      super.onMessageReceived(remoteMessage)
    } else {
      Logger.debug("com.parse.push onMessageReceived -- Wait for initialization.")
      ParseStartup.whenInitialized { message -> handleDeferredMessage(remoteMessage, message) }
    }
  }

  /**
   * Runs as the whenInitialized callback; message is not read, and true is returned to that
   * callback.
   */
  private fun handleDeferredMessage(remoteMessage: RemoteMessage, message: Message): Boolean {
    super.onMessageReceived(remoteMessage)

    return true
  }

  override fun onNewToken(token: String) {
    Logger.debug("com.parse.push New token received")
    super.onNewToken(token)
  }

}
