/*
 * Opens document URLs. handleUrl classifies each URL first. A PDF gets a new overlay view model
 * and PDF viewer holder, and openDocument then runs in the overlay's coroutine scope. Any other
 * handled file is downloaded and handed to an external app. openDocument tries, in order, an
 * offline copy, a direct external launch, and finally a download written to the shared cache
 * directory and shown in-app or externally. currentDocument feeds share and save, and lastUrl is
 * kept in the companion, so all instances share it. The lateinit overlay and holder exist only
 * after handleUrl has run for a PDF.
 */
package com.fendator.capacitor.plugin.documentViewer

import android.app.Activity
import androidx.lifecycle.viewModelScope
import app.files.DefaultFileFactory
import app.files.FileFactory
import com.getcapacitor.Bridge
import com.fendator.capacitor.R
import com.fendator.capacitor.app.App
import com.fendator.capacitor.plugin.analytics.event.AnalyticsSimpleEvent
import com.fendator.capacitor.plugin.imageGallery.overlay.ImageOverlayView
import com.fendator.capacitor.plugin.imageGallery.overlay.OverlayEvent
import com.fendator.capacitor.plugin.imageGallery.overlay.OverlayViewModel
import com.fendator.capacitor.plugin.pdfViewer.PdfViewerController.PdfSource
import com.fendator.capacitor.plugin.pdfViewer.PdfViewerHolder
import analytics.AnalyticsPresenter
import app.activities.ActivityIntentLauncher
import app.activities.ActivityScanner
import storage.DuplicateFileChecker
import toast.Toaster
import urls.CustomUrlIdentifier
import urls.DefaultCustomUrlIdentifier
import urls.UrlResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tracking.AnalyticsModule
import viewer.FileViewer
import okhttp3.OkHttpClient
import device.VersionCheck
import loading.ActivityLoadingIndicator
import loading.LoadingIndicator
import offline.OfflineResourceManager
import offline.DefaultOfflineResourceManager
import download.PdfDownloader
import java.io.File

/**
 * Create builds every dependency from a Capacitor bridge; the constructor takes them directly so
 * each can be replaced.
 */
class DocumentViewer(
    private val activity: Activity,
    private val fileCreator: FileFactory,
    private val okHttpClient: OkHttpClient,
    private val offlineResourceManager: OfflineResourceManager,
    private val customHandlingUrlIdentifier: CustomUrlIdentifier,
    private val viewIntentLauncher: ActivityScanner,
    private val analytics: AnalyticsPresenter
) {

    /**
     * Assigned anew on every accepted PDF request in handleUrl; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var overlayViewModel: OverlayViewModel
    private lateinit var internalPdfView: PdfViewerHolder
    /**
     * Lazy, so the indicator is only built the first time a download runs without an in-app view.
     */
    private val loadingIndicator: LoadingIndicator by lazy { ActivityLoadingIndicator(activity) }
    /**
     * Set by showDocument and openDocument; shareFile and downloadFileToDevice both resolve it to
     * a file again when they run.
     */
    private var currentDocument: PdfSource? = null

    // Deletes the shared documents directory and reports whether that succeeded.
    fun clearCache(): Boolean = sharedDirectory.deleteRecursively()

    /**
     * Recomputed on each access as the shared_docs child of the activity's cache directory.
     */
    private val sharedDirectory: File
        get() = fileCreator.resolveChild(activity.cacheDir, SHARED_DOCS_DIR)


    sealed interface ViewerResult {
        data class Error(val message: String) : ViewerResult
        data object Success : ViewerResult
    }

    /**
     * This path does not use the in-app viewer. The file is written under the shared directory and
     * handed to an app with the MIME type of its extension; Success follows once an app took it.
     */
    private suspend fun loadDocument(url: String, onResult: (ViewerResult) -> Unit) {
        // Either failure gives the same error: the download returned null, or resolveFile could
        // not produce a file.
        PdfDownloader.download(url, okHttpClient = okHttpClient)?.let {
            PdfSource.InMemory(
                bytes = it.bytes,
                fileName = it.fileName
            ).resolveFile(fileCreator, sharedDirectory)?.run {
                if (viewIntentLauncher.scanFile(file) == ActivityScanner.ScanResult.SUCCESS) {
                    onResult(ViewerResult.Success)
                }
            } ?: onResult(ViewerResult.Error("Unexpected error"))
        } ?: onResult(ViewerResult.Error("Unexpected error"))
    }

    /**
     * Shows an already downloaded copy without network access. Encrypted copies are read through
     * the manager into memory; others must exist as plain files. Example: path
     * "docs/report_encrypted.pdf" yields the in-memory name "report.pdf".
     */
    private fun showDocument(url: String): ViewerResult {
        val path = offlineResourceManager.resolveFileName(url)
        val source = if (offlineResourceManager.isEncrypted(url)) {
            val bytes = offlineResourceManager.readBytes(path) ?: return ViewerResult.Error("Failed to load PDF")
            PdfSource.InMemory(
                bytes = bytes,
                fileName = path.substringAfterLast('/').replace("_encrypted", "")
            )
        } else {
            val file = fileCreator.resolveFile(path)
            if (!file.exists()) {
                return ViewerResult.Error("Failed to load PDF")
            } else {
                PdfSource.Local(file)
            }
        }
        // Recorded before loading so that share and save act on this document.
        currentDocument = source
        internalPdfView.initialize()
        internalPdfView.load(source)
        return ViewerResult.Success
    }

    /**
     * Example: saved = true sends DOCUMENT_DOWNLOADED with "application/pdf: Saved". The URL sent
     * is the shared lastUrl at call time, which is "" if it was already reset.
     */
    private fun trackEvent(saved: Boolean) {
        val action = if (saved) "Saved" else "Previewed"
        val event = if (saved) ANALYTIC_SAVE_EVENT else ANALYTIC_PREVIEW_EVENT
        val description = "application/pdf: $action"
        analytics.track(
            AnalyticsSimpleEvent(
                event,
                lastUrl,
                description,
                "App"
            )
        )
    }

    /**
     * Writes the current document into the shared directory again and opens that file with
     * FileViewer; nothing happens when no document is set.
     */
    private fun shareFile() {
        currentDocument?.resolveFile(fileCreator, sharedDirectory)?.file?.let {
            FileViewer(activity).open(it)
        }
    }

    private fun updateOverlayState(isPreview: Boolean, hasPdfView: Boolean) {
        // Example: isPreview = false and hasPdfView = true gives false, which hides the overlay
        // and disables share. Share additionally needs VersionCheck.isSupported().
        val shouldEnableSave = isPreview || !hasPdfView
        overlayViewModel.dispatch(
            OverlayEvent.ShareAvailable(VersionCheck.isSupported() && shouldEnableSave)
        )
        overlayViewModel.dispatch(OverlayEvent.VisibilityChanged(shouldEnableSave))
    }

    /**
     * Members here are static in effect, so lastUrl is one value for every DocumentViewer in the
     * process.
     */
    companion object Factory {
        var lastUrl: String = ""

        private const val SHARED_DOCS_DIR = "shared_docs"
        private const val PDF_MIME_TYPE = "application/pdf"
        private const val ANALYTIC_SAVE_EVENT = "DOCUMENT_DOWNLOADED"
        private const val ANALYTIC_PREVIEW_EVENT = "DOCUMENT_PREVIEWED"

        /**
         * JvmOverloads produces overloads so Java callers may omit the file factory and scanner
         * defaults.
         */
        @JvmOverloads
        fun create(
            bridge: Bridge,
            fileCreator: FileFactory = DefaultFileFactory(),
            viewIntentLauncher: ActivityScanner = ActivityIntentLauncher(bridge.activity)
        ): DocumentViewer {
            val activity = bridge.activity
            // The cast requires the application class to be App; any other class throws
            // ClassCastException.
            val okHttpClient = (bridge.activity.application as App).okHttpClient
            val offlineResourceManager = DefaultOfflineResourceManager.create(bridge, fileCreator)
            val inAppUrlIdentifier = DefaultCustomUrlIdentifier.create(bridge)
            val analytics = AnalyticsModule.get(bridge).presenter

            return DocumentViewer(
                activity,
                fileCreator,
                okHttpClient,
                offlineResourceManager,
                inAppUrlIdentifier,
                viewIntentLauncher,
                analytics
            )
        }

        /**
         * Used as the overlay's onClose; it only pauses the viewer holder.
         */
        private fun closePdfView(documentViewer: DocumentViewer) {
            documentViewer.internalPdfView.pause()
        }

        /**
         * Only errors clear lastUrl here, so a failed URL can be retried. A success keeps it and
         * blocks reopening the same URL until its viewer is closed.
         */
        private fun resetOnError(result: ViewerResult) {
            if (result is ViewerResult.Error) {
                lastUrl = ""
            }
        }

        /**
         * Runs from the viewer holder's callback with the flags captured in handleUrl. Only
         * previews are tracked here, while saves are tracked in downloadFileToDevice.
         */
        private fun updateOverlayOnDocument(
            documentViewer: DocumentViewer,
            isPreview: Boolean,
            hasPdfView: Boolean
        ) {
            documentViewer.updateOverlayState(isPreview, hasPdfView)
            if (isPreview) {
                documentViewer.trackEvent(false)
            }
        }
    }

    suspend fun openDocument(
        url: String,
        hasPdfView: Boolean,
        openUrlOnAccept: Boolean,
        onResult: (ViewerResult) -> Unit
    ) {
        // An offline copy always wins, and its result is reported at once.
        if (offlineResourceManager.isDownloaded(url)) {
            onResult(showDocument(url))
            return
        }

        // A direct launch on the URL is tried only without an in-app view and when openUrlOnAccept
        // is set. Any scan result other than SUCCESS falls through to the download.
        if (!hasPdfView && openUrlOnAccept) {
            if (viewIntentLauncher.scanPackage(url) == ActivityScanner.ScanResult.SUCCESS) {
                onResult(ViewerResult.Success)
                lastUrl = ""
                return
            }
        }

        // The in-app viewer is initialized before the download; otherwise a loading indicator
        // covers it and is hidden whether or not the download succeeded.
        if (hasPdfView) {
            internalPdfView.initialize()
        } else {
            loadingIndicator.show()
        }

        val document = PdfDownloader.download(url, okHttpClient = okHttpClient)

        if (!hasPdfView) {
            loadingIndicator.hide()
        }

        if (document == null) {
            if (hasPdfView) {
                // The viewer initialized above is paused when the download fails.
                internalPdfView.pause()
            }
            onResult(ViewerResult.Error("Unexpected error"))
            return
        }

        val source = PdfSource.InMemory(
            bytes = document.bytes,
            fileName = document.fileName
        ).resolveFile(fileCreator, sharedDirectory)
        // Assigned before the null check, so a failed write replaces the previous document with
        // null.
        currentDocument = source
        if (source == null) {
            onResult(ViewerResult.Error("Unexpected error"))
            return
        }

        // In-app viewers load directly. When no external app can take the file, the in-app viewer
        // is used as a fallback. Any other scan result clears lastUrl. All three branches report
        // Success.
        if (hasPdfView) {
            internalPdfView.load(source)
        } else if (viewIntentLauncher.scanFile(source.file) == ActivityScanner.ScanResult.NO_ACTIVITIES_FOUND) {
            internalPdfView.initialize()
            internalPdfView.load(source)
        } else {
            lastUrl = ""
        }

        onResult(ViewerResult.Success)
    }

    /**
     * The toast depends on whether a PDF matching this file already exists for the content
     * resolver. The overlay is dismissed and a save is tracked even when currentDocument is null.
     */
    fun downloadFileToDevice() {
        currentDocument?.let { source ->
            source.resolveFile(fileCreator, sharedDirectory)?.file?.let { file ->
                val message = if (DuplicateFileChecker(activity.contentResolver).isDuplicate(file, PDF_MIME_TYPE)) {
                    R.string.capacitor_plugin_pdfviewer_download_already_exists
                } else {
                    R.string.capacitor_plugin_pdfviewer_download_success
                }
                Toaster.show(activity, activity.resources.getString(message))
            } ?: Toaster.show(activity, activity.resources.getString(R.string.feedback_download_failed))
        }
        overlayViewModel.dispatch(OverlayEvent.Dismissed)
        trackEvent(true)
    }

    fun openUrl(url: String, hasPdfView: Boolean, openUrlOnAccept: Boolean, isPreview: Boolean, fallbackExtension: String?) {
        // Wraps handleUrl so that errors clear lastUrl and the same URL can be retried.
        handleUrl(url, hasPdfView, openUrlOnAccept, isPreview, fallbackExtension) { resetOnError(it) }
    }

    /**
     * The job belongs to the current overlay view model's scope, so it requires handleUrl to have
     * created that model first.
     */
    fun launchInOverlayScope(block: suspend () -> Unit): Job = overlayViewModel.viewModelScope.launch { block() }

    fun handleUrl(
        url: String,
        hasPdfView: Boolean,
        openUrlOnAccept: Boolean,
        isPreview: Boolean,
        fallbackExtension: String? = null,
        callback: (ViewerResult) -> Unit
    ) {
        // The identifier's error message is passed through to the callback unchanged.
        when (val result = customHandlingUrlIdentifier.identify(url, fallbackExtension)) {
            is UrlResult.Error -> callback(ViewerResult.Error(result.message))
            is UrlResult.Handled.Pdf -> {
                // A repeated request for the URL already in progress or on screen is ignored;
                // lastUrl is reset on error, after an external hand-off, after a direct launch in
                // openDocument, and when the viewer is closed.
                if (lastUrl == url) {
                    return
                }

                // Set before any asynchronous work, so a repeat request arriving during the
                // download is dropped.
                lastUrl = url
                overlayViewModel = OverlayViewModel.create(
                    onClose = { closePdfView(this) },
                    onDownload = ::downloadFileToDevice,
                    onShare = ::shareFile
                )
                val overlayView = ImageOverlayView.create(
                    model = overlayViewModel,
                    context = activity
                )
                // The callback captures this request's isPreview and hasPdfView for the overlay
                // update.
                internalPdfView = PdfViewerHolder.create(activity, overlayView) {
                    updateOverlayOnDocument(this, isPreview, hasPdfView)
                }

                launchInOverlayScope { openDocument(url, hasPdfView, openUrlOnAccept, callback) }
            }
            // Any other handled file is downloaded and passed straight to an external viewer.
            else -> {
                // Runs in a fresh Main-dispatcher scope that is not tied to any overlay view
                // model.
                CoroutineScope(Dispatchers.Main).launch { loadDocument(url, callback) }
            }
        }
    }
}
