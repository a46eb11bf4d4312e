/*
 * Result of a Parse channel subscribe or unsubscribe: success, or the error message.
 */
package push

sealed interface SubscribeResult {
  data object Success : SubscribeResult
  data class Failure(val message: String) : SubscribeResult
}
