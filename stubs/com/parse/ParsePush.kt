/*
 * Stand-in for Parse's push channels: subscribing changes the current installation's "channels"
 * and saves it; a channel name that Parse refuses fails with ParseException.INVALID_CHANNEL_NAME.
 */
package com.parse

import org.json.JSONArray

object ParsePush {

  // Parse's rule: empty (everyone), or a letter followed by letters, digits, '_' and '-'.
  private val CHANNEL_NAME = Regex("([A-Za-z][A-Za-z0-9_-]*)?")

  @JvmStatic
  fun subscribeInBackground(channel: String, callback: SaveCallback) =
    changeChannels(channel, callback) { it + channel }

  @JvmStatic
  fun unsubscribeInBackground(channel: String, callback: SaveCallback) =
    changeChannels(channel, callback) { it - channel }

  private fun changeChannels(channel: String, callback: SaveCallback, change: (List<String>) -> List<String>) {
    if (!CHANNEL_NAME.matches(channel)) {
      callback.done(ParseException(ParseException.INVALID_CHANNEL_NAME, "Invalid channel name: $channel"))
      return
    }
    val installation = ParseInstallation.getCurrentInstallation()
    installation.put("channels", JSONArray(change(installation.getList<String>("channels").orEmpty()).distinct()))
    installation.saveInBackground()
    // Calls back at once here; Parse calls back after a background save.
    callback.done(null)
  }
}
