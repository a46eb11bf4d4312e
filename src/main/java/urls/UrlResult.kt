/*
 * A URL is handled as a PDF or as another document, or rejected with a message.
 */
package urls

sealed interface UrlResult {
  data class Error(val message: String) : UrlResult

  sealed interface Handled : UrlResult {
    data object Pdf : Handled
    data object Document : Handled
  }
}
