/* Stand-in for Parse's push receiver: only the broadcast's action and its data extra. */
package com.parse

abstract class ParsePushBroadcastReceiver {
  companion object {
    const val ACTION_PUSH_RECEIVE = "com.parse.push.intent.RECEIVE"
    const val KEY_PUSH_DATA = "com.parse.Data"
  }
}
