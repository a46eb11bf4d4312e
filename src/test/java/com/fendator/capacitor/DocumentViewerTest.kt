/*
 * Tests DocumentViewer end to end against a local MockWebServer. PDFs show in the PDFView under an
 * overlay, while other types go to an installed app through a FileProvider URI under
 * cache/shared_docs. The tests also cover error messages for bad URLs, failed downloads and
 * missing types, offline copies, the guard against a repeated URL, saving to Downloads once, and
 * clearing the shared cache. Results come back through the handleUrl callback into results, and
 * open runs the main looper until a new one arrives.
 */
package com.fendator.capacitor

import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.MediaStore
import android.widget.ProgressBar
import com.fendator.capacitor.plugin.documentViewer.DocumentViewer
import com.fendator.capacitor.plugin.documentViewer.DocumentViewer.ViewerResult
import com.fendator.capacitor.plugin.imageGallery.overlay.ImageOverlayView
import com.github.barteksc.pdfviewer.PDFView
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit

class DocumentViewerTest : ViewerTestCase() {

  private lateinit var viewer: DocumentViewer
  /**
   * Holds every callback result in order; open compares its size before and after to detect a new
   * one.
   */
  private val results = mutableListOf<ViewerResult>()
  /**
   * Folder under the app cache where the viewer leaves documents it hands to other apps, as these
   * tests observe.
   */
  private val sharedDocs get() = File(activity.cacheDir, "shared_docs")

  private fun start() {
    startApp()
    viewer = DocumentViewer.create(activity.bridge)
  }

  /**
   * Starts handling without waiting, for tests that look at the screen while a download is still
   * in flight.
   */
  private fun handle(url: String, hasPdfView: Boolean = true, openUrlOnAccept: Boolean = false, isPreview: Boolean = true, extension: String? = null) =
    viewer.handleUrl(url, hasPdfView, openUrlOnAccept, isPreview, extension) { results += it }

  private fun open(url: String, hasPdfView: Boolean = true, openUrlOnAccept: Boolean = false, isPreview: Boolean = true, extension: String? = null): ViewerResult {
    val before = results.size
    handle(url, hasPdfView, openUrlOnAccept, isPreview, extension)
    await { results.size > before }
    return results.last()
  }

  @Test
  fun aPdfShowsInThePdfView() {
    start()
    servePdf()
    val url = url("/a.pdf")
    assertEquals(ViewerResult.Success, open(url))
    assertTrue(views(PDFView::class.java).single().isShown)
    // The download button shows for a PDF fetched from the network.
    assertTrue(views(ImageOverlayView::class.java).single().download.isShown)
    assertTrue(tracked("DOCUMENT_PREVIEWED", url))
  }

  @Test
  fun withoutThePdfViewTheDocumentGoesToAnAppOrShowsInPlace() {
    start()
    installApp(IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("http") })
    val direct = url("/direct.pdf")
    // With openUrlOnAccept and no PDFView, the URL itself goes to the installed http viewer, and
    // lastUrl is then empty.
    assertEquals(ViewerResult.Success, open(direct, hasPdfView = false, openUrlOnAccept = true))
    assertEquals(direct, shadowOf(activity).nextStartedActivity.dataString)
    assertEquals("", DocumentViewer.lastUrl)

    // The 300 ms header delay holds the request open long enough to see the spinner before the
    // result arrives.
    server.enqueue(MockResponse().setBody(okio.Buffer().write(pdf)).setHeadersDelay(300, TimeUnit.MILLISECONDS))
    handle(url("/slow.pdf"), hasPdfView = false, isPreview = false)
    assertTrue(views(ProgressBar::class.java).any { it.isShown })
    await { results.size == 2 }
    assertEquals(ViewerResult.Success, results.last())
    assertFalse(views(ProgressBar::class.java).any { it.isShown })
    assertTrue(views(PDFView::class.java).single().isShown)

    // Once an app accepts application/pdf, a non-preview PDF without the PDFView goes to that app
    // instead of showing in place.
    installApp(IntentFilter(Intent.ACTION_VIEW).apply { addDataType("application/pdf") })
    servePdf()
    assertEquals(ViewerResult.Success, open(url("/handed.pdf"), hasPdfView = false, isPreview = false))
    assertEquals("handed.pdf", shadowOf(activity).nextStartedActivity.data!!.lastPathSegment)
    assertEquals("", DocumentViewer.lastUrl)
  }

  @Test
  fun aDocumentOfAnotherTypeGoesToAnApp() {
    start()
    val docx = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
    installApp(IntentFilter(Intent.ACTION_VIEW).apply { addDataType(docx) })
    server.enqueue(MockResponse().setBody("letter"))
    assertEquals(ViewerResult.Success, open(url("/files/letter.docx")))
    assertEquals("letter", File(sharedDocs, "letter.docx").readText())
    val view = shadowOf(activity).nextStartedActivity
    // The authority is the package name plus .fileprovider, as ActivityIntentLauncher builds it.
    assertEquals(Uri.parse("content://com.fendator.capacitor.fileprovider/cache/shared_docs/letter.docx"), view.data)
    assertEquals(docx, view.type)
  }

  @Test
  fun anUnusableUrlOrAFailedDownloadGivesAnError() {
    start()
    // lastUrl is set by hand to check that an unparseable URL clears it.
    DocumentViewer.lastUrl = "held"
    viewer.openUrl("not a url", true, false, true, null)
    assertEquals("", DocumentViewer.lastUrl)
    assertEquals(ViewerResult.Error("Cannot open not a url"), open("not a url"))

    server.enqueue(MockResponse().setResponseCode(404))
    // A 404 surfaces as the generic message, not as the status.
    assertEquals(ViewerResult.Error("Unexpected error"), open(url("/gone.pdf")))

    // A URL without an extension takes the fallback extension.
    assertEquals(ViewerResult.Error("No document type for ${url("/view")}"), open(url("/view")))
    servePdf()
    assertEquals(ViewerResult.Success, open(url("/view"), extension = "pdf"))
  }

  @Test
  fun offlineCopiesShowWithoutTheNetwork() {
    start()
    // The .invalid host cannot resolve, so success shows that the copy came from disk.
    recordOffline("https://docs.invalid/plain.pdf", "offline/plain.pdf", pdf)
    assertEquals(ViewerResult.Success, open("https://docs.invalid/plain.pdf"))
    assertTrue(views(PDFView::class.java).single().isShown)

    // The _encrypted name marks the copy as encrypted; sharing it still writes secret.pdf, without
    // the marker, to shared_docs.
    recordOffline("https://docs.invalid/secret.pdf", "offline/secret_encrypted.pdf", pdf)
    assertEquals(ViewerResult.Success, open("https://docs.invalid/secret.pdf"))
    views(ImageOverlayView::class.java).last().share.performClick()
    assertTrue(File(sharedDocs, "secret.pdf").exists())

    recordOffline("https://docs.invalid/missing.pdf", "offline/missing.pdf", null)
    // A recorded URL whose file was never written fails with the PDF load error.
    assertEquals(ViewerResult.Error("Failed to load PDF"), open("https://docs.invalid/missing.pdf"))
  }

  @Test
  fun theSameUrlIsIgnoredUntilTheViewerCloses() {
    start()
    val url = url("/a.pdf")
    servePdf()
    open(url)
    // The second call for the same URL must not add a second overlay.
    handle(url)
    assertEquals(1, views(ImageOverlayView::class.java).size)

    // Closing the viewer lets the same URL load again, and the request count of 2 shows it was
    // downloaded anew.
    views(ImageOverlayView::class.java).single().close.performClick()
    servePdf()
    assertEquals(ViewerResult.Success, open(url))
    assertEquals(2, server.requestCount)
  }

  @Test
  fun downloadFileToDeviceSavesOnce() {
    start()
    servePdf()
    val url = url("/a.pdf")
    open(url)
    val downloads = ByteArrayOutputStream()
    // The stream is registered at the URI that the first insert returns, ending in 1, so it
    // captures the saved bytes.
    shadowOf(activity.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), downloads)
    viewer.downloadFileToDevice()
    assertEquals(activity.getString(R.string.capacitor_plugin_pdfviewer_download_success), ShadowToast.getTextOfLatestToast())
    assertEquals("a.pdf", shadowOf(activity.contentResolver).insertStatements.single().contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
    assertTrue(downloads.toByteArray().contentEquals(pdf))
    assertTrue(tracked("DOCUMENT_DOWNLOADED", url))

    // Downloads now hold a.pdf.
    shadowOf(activity.contentResolver).setCursor(MediaStore.Downloads.EXTERNAL_CONTENT_URI, object : BaseCursor() {
      // Only the count matters for the duplicate query; close does nothing, so closing the fake
      // cursor succeeds.
      override fun getCount() = 1
      override fun close() {}
    })
    viewer.downloadFileToDevice()
    assertEquals(activity.getString(R.string.capacitor_plugin_pdfviewer_download_already_exists), ShadowToast.getTextOfLatestToast())
    // No second insert: the duplicate case shows its toast without saving again.
    assertEquals(1, shadowOf(activity.contentResolver).insertStatements.size)
  }

  @Test
  fun clearCacheDeletesTheSharedDocs() {
    start()
    servePdf()
    open(url("/a.pdf"))
    // Opening a PDF is enough to create shared_docs.
    assertTrue(sharedDocs.exists())
    // clearCache reports true after deleting the folder.
    assertTrue(viewer.clearCache())
    assertFalse(sharedDocs.exists())
  }
}
