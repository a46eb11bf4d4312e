/*
 * Result of reading the subscribed channels: the channel array, or an error message.
 */
package push

import com.getcapacitor.JSArray

sealed interface ChannelsResult {
  data class Success(val channels: JSArray) : ChannelsResult
  data class Failure(val message: String) : ChannelsResult
}
