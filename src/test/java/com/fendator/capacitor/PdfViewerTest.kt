/*
 * Tests the FendatorPdfViewer plugin's launch on the viewer harness, which serves PDFs from a mock
 * server. With the in-app viewer, a PDF is downloaded into the cache folder shared_pdfs and shown
 * in a PDFView under an ImageOverlayView. Without it, the PDF is handed through the file provider
 * to an app that views PDFs, or shown in place when no such app exists, and useDirectUrlViewIntent
 * hands over the url itself with no download. Other tests cover bad urls, failed downloads,
 * offline copies, the rule that one url is open at a time, the overlay's buttons and tap toggle,
 * and cleanup when the activity is destroyed.
 */
package com.fendator.capacitor

import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import com.fendator.capacitor.plugin.imageGallery.overlay.ImageOverlayView
import com.github.barteksc.pdfviewer.PDFView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

class PdfViewerTest : ViewerTestCase() {

  private fun launch(options: String) = call("FendatorPdfViewer", "launch", options)

  /**
   * Queues exactly one PDF response before launching; downloadEnabled makes the overlay show the
   * download button.
   */
  private fun openInApp(url: String): JSONObject {
    servePdf()
    return launch("""{"url":"$url","useInAppViewer":true,"downloadEnabled":true}""")
  }

  /**
   * The cache folder that downloaded copies are written to and shared from.
   */
  private val sharedPdfs get() = File(activity.cacheDir, "shared_pdfs")

  @Test
  fun launchRejectsAMissingOrUnusableUrl() {
    startApp()
    // Each refusal happens before any request is made, which the zero request count below
    // confirms.
    assertEquals("Must provide a url to open", error(launch("{}")))
    assertEquals("Cannot open not a url", error(launch("""{"url":"not a url"}""")))
    // A .docx url is refused by its extension. "/view" has no extension, so no document type can
    // be chosen for it.
    assertEquals("URL is not a PDF", error(launch("""{"url":"${url("/a.docx")}"}""")))
    assertEquals("No document type for ${url("/view")}", error(launch("""{"url":"${url("/view")}"}""")))
    assertEquals(0, server.requestCount)
  }

  @Test
  fun inAppViewerShowsTheDownloadedPdf() {
    startApp()
    val url = url("/docs/a.pdf")
    assertTrue(openInApp(url).getBoolean("success"))
    assertTrue(views(PDFView::class.java).single().isShown)
    // The copy is named after the url's last path segment and holds exactly the served bytes.
    assertTrue(File(sharedPdfs, "a.pdf").readBytes().contentEquals(pdf))
    val overlay = views(ImageOverlayView::class.java).single()
    assertTrue(overlay.download.isShown && overlay.share.isShown)
    assertTrue(tracked("DOCUMENT_PREVIEWED", url))
  }

  @Test
  fun outsideTheAppThePdfGoesToAnAppOrShowsInPlace() {
    startApp()
    servePdf()
    // With no PDF app installed yet, the PDF shows in place instead of being handed over.
    assertTrue(launch("""{"url":"${url("/in-place.pdf")}"}""").getBoolean("success"))
    assertTrue(views(PDFView::class.java).single().isShown)

    installApp(IntentFilter(Intent.ACTION_VIEW).apply { addDataType("application/pdf") })
    val url = url("/files/1.pdf")
    repeat(2) {
      // The Content-Disposition filename, report.pdf, names the shared copy instead of 1.pdf from
      // the url.
      servePdf("Content-Disposition: attachment; filename=\"report.pdf\"")
      assertTrue(launch("""{"url":"$url"}""").getBoolean("success"))
      val view = shadowOf(activity).nextStartedActivity
      assertEquals(Uri.parse("content://com.fendator.capacitor.fileprovider/cache/shared_pdfs/report.pdf"), view.data)
      assertEquals("application/pdf", view.type)
    }
    // One in-place download plus two handed-over ones: the same url is downloaded again each time,
    // not reused from the cache.
    assertEquals(3, server.requestCount)

    installApp(IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("http") })
    val direct = url("/direct.pdf")
    // With an app that handles http views, the url itself is handed over and nothing is
    // downloaded, so the request count stays at 3.
    assertTrue(launch("""{"url":"$direct","useDirectUrlViewIntent":true}""").getBoolean("success"))
    assertEquals(direct, shadowOf(activity).nextStartedActivity.dataString)
    assertEquals(3, server.requestCount)
  }

  @Test
  fun aFailedDownloadRejectsAndReleasesTheUrl() {
    startApp()
    val url = url("/a.pdf")
    server.enqueue(MockResponse().setResponseCode(404))
    // A 404 rejects with the generic message. The next launch of the same url then succeeds, so a
    // failure does not leave the url blocked.
    assertEquals("Unexpected error", error(launch("""{"url":"$url","useInAppViewer":true}""")))
    assertTrue(openInApp(url).getBoolean("success"))

    // A server that is started and then shut down gives a url that refuses connections.
    val closed = MockWebServer().apply { start(); shutdown() }
    assertEquals("Unexpected error", error(launch("""{"url":"${closed.url("/b.pdf")}","useInAppViewer":true}""")))
  }

  @Test
  fun offlineCopiesOpenWithoutTheNetwork() {
    startApp()
    val plain = "https://docs.invalid/plain.pdf"
    // The url's host never resolves, so the launch can only succeed from the recorded local copy.
    recordOffline(plain, "offline/plain.pdf", pdf)
    assertTrue(launch("""{"url":"$plain","useInAppViewer":true}""").getBoolean("success"))
    assertTrue(views(PDFView::class.java).last().isShown)

    val encrypted = "https://docs.invalid/secret.pdf"
    // The copy is stored under an "_encrypted" name, yet the shared file is named secret.pdf, as
    // in the url.
    recordOffline(encrypted, "offline/secret_encrypted.pdf", pdf)
    assertTrue(launch("""{"url":"$encrypted","useInAppViewer":true,"downloadEnabled":true}""").getBoolean("success"))
    views(ImageOverlayView::class.java).last().share.performClick()
    val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    assertEquals("secret.pdf", shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment)

    val missing = "https://docs.invalid/missing.pdf"
    // No bytes are recorded, so no file exists to open and the launch rejects.
    recordOffline(missing, "offline/missing.pdf", null)
    assertEquals("Failed to load PDF", error(launch("""{"url":"$missing","useInAppViewer":true}""")))
  }

  @Test
  fun theSameUrlIsIgnoredUntilTheViewerCloses() {
    startApp()
    val url = url("/a.pdf")
    assertTrue(openInApp(url).getBoolean("success"))
    servePdf()
    // Sent without waiting for an answer, so the test can watch whether one ever comes.
    val again = send("FendatorPdfViewer", "launch", """{"url":"$url","useInAppViewer":true}""")
    // About half a second of main-looper work and real time gives any background download a chance
    // to answer; none comes and no second request is made.
    repeat(50) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    assertTrue(answers(again).isEmpty())
    assertEquals(1, server.requestCount)

    // Closing the viewer removes the PDFView and frees the url, so the next launch downloads again
    // (2 requests).
    views(ImageOverlayView::class.java).single().close.performClick()
    assertTrue(views(PDFView::class.java).isEmpty())
    assertTrue(launch("""{"url":"$url","useInAppViewer":true}""").getBoolean("success"))
    assertEquals(2, server.requestCount)
  }

  @Test
  fun theOverlayDownloadsSharesAndToggles() {
    startApp()
    val url = url("/a.pdf")
    openInApp(url)
    val overlay = views(ImageOverlayView::class.java).single()
    val downloads = ByteArrayOutputStream()
    // Robolectric's resolver gives the first Downloads insert the id 1, so the saved bytes land in
    // downloads.
    shadowOf(activity.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), downloads)
    overlay.download.performClick()
    assertEquals(activity.getString(R.string.feedback_downloaded), ShadowToast.getTextOfLatestToast())
    val saved = shadowOf(activity.contentResolver).insertStatements.single()
    assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, saved.uri)
    assertEquals("a.pdf", saved.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
    assertEquals("application/pdf", saved.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
    assertTrue(downloads.toByteArray().contentEquals(pdf))
    // After a successful save, the download button is disabled.
    assertFalse(overlay.download.isEnabled)
    assertTrue(tracked("DOCUMENT_DOWNLOADED", url))

    overlay.share.performClick()
    val chooser = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)

    val pdfView = views(PDFView::class.java).single()
    // A tap is a down then an up at (10, 10); the view passes the up to the viewer's tap listener.
    fun tap() = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
      .forEach { pdfView.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 10f, 10f, 0)) }
    tap()
    // The main looper is advanced 500 ms, so a toggle posted with a delay of up to that long has
    // run before the overlay is checked.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    assertEquals(View.INVISIBLE, overlay.visibility)
    tap()
    // A second tap brings the overlay back, so taps alternate between hiding and showing it.
    assertEquals(View.VISIBLE, overlay.visibility)

    // A second copy can't be written to Downloads here.
    overlay.close.performClick()
    openInApp(url("/b.pdf"))
    views(ImageOverlayView::class.java).single().download.performClick()
    // Only the id-1 insert has a registered stream, so this save fails and the failure toast
    // shows.
    assertEquals(activity.getString(R.string.feedback_download_failed), ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun destroyRemovesTheSharedPdfs() {
    startApp()
    openInApp(url("/a.pdf"))
    assertTrue(sharedPdfs.exists())
    // Destroying the activity must delete the whole shared_pdfs folder.
    controller.close()
    assertFalse(sharedPdfs.exists())
  }
}
