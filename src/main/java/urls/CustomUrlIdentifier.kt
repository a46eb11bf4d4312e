/*
 * Sorts a URL, with an optional MIME type hint, into a UrlResult.
 */
package urls

interface CustomUrlIdentifier {
  fun identify(url: String, mimeType: String?): UrlResult
}
