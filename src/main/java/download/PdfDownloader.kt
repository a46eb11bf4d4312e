package download

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

object PdfDownloader {

  class Download(val bytes: ByteArray, val fileName: String)

  /**
   * Captures the value after filename=, quoted or not, up to a quote or semicolon. For example,
   * attachment; filename="a.pdf" gives a.pdf.
   */
  private val FILE_NAME = Regex("filename=\"?([^\";]+)")

  /**
   * Off the main thread: the body and a file name, from Content-Disposition or else the URL's
   * last segment; null for a failed request or a status other than 2xx.
   */
  suspend fun download(url: String, okHttpClient: OkHttpClient): Download? = withContext(Dispatchers.IO) {
    try {
      okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
        if (!response.isSuccessful) return@use null
        val fileName = response.header("Content-Disposition")?.let { FILE_NAME.find(it)?.groupValues?.get(1) }
          ?: response.request.url.pathSegments.last()
        // Only the text after the last slash is kept, so x/y.pdf becomes y.pdf.
        Download(response.body!!.bytes(), fileName.substringAfterLast('/'))
      }
    } catch (e: IOException) {
      null
    } catch (e: IllegalArgumentException) {
      null
    }
  }
}
