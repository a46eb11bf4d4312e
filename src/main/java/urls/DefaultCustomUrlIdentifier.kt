package urls

import com.getcapacitor.Bridge
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class DefaultCustomUrlIdentifier : CustomUrlIdentifier {

  /**
   * The document's type comes from the URL's extension; a URL without one takes it from the type
   * given, a MIME type ("application/pdf") or an extension ("pdf", ".pdf").
   */
  override fun identify(url: String, mimeType: String?): UrlResult {
    val httpUrl = url.toHttpUrlOrNull() ?: return UrlResult.Error("Cannot open $url")
    // Uses the text after the last dot of the last segment. For example, /files/letter.docx gives
    // docx and /view gives nothing.
    val extension = httpUrl.pathSegments.last().substringAfterLast('.', "")
      .ifEmpty { mimeType?.substringAfterLast('/')?.removePrefix(".") ?: "" }
    return when {
      extension.equals("pdf", ignoreCase = true) -> UrlResult.Handled.Pdf
      extension.isEmpty() -> UrlResult.Error("No document type for $url")
      else -> UrlResult.Handled.Document
    }
  }

  companion object {
    fun create(@Suppress("UNUSED_PARAMETER") bridge: Bridge) = DefaultCustomUrlIdentifier()
  }
}
