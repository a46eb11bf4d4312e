/*
 * Opens a PDF from a URL and offers overlay actions to save or share it. openUrlWithCallback
 * checks the URL, builds a new overlay view model and viewer holder, then runs loadPdf in that
 * view model's coroutine scope. loadPdf uses an offline copy, hands the URL to another activity,
 * or downloads the file and renders it in place or hands it on. The loaded source is kept in
 * pdfSource, so the overlay's download and share actions can write it to the shared_pdfs cache
 * directory. currentUrl lives in the companion object and blocks a second open of the same URL
 * until it is cleared.
 */
package com.fendator.capacitor.plugin.pdfViewer

import android.app.Activity
import androidx.lifecycle.viewModelScope
import app.activities.ActivityIntentLauncher
import app.activities.ActivityScanner
import app.files.DefaultFileFactory
import app.files.FileFactory
import com.getcapacitor.Bridge
import com.fendator.capacitor.R
import com.fendator.capacitor.app.App
import com.fendator.capacitor.plugin.analytics.event.AnalyticsSimpleEvent
import com.fendator.capacitor.plugin.imageGallery.overlay.ImageOverlayView
import com.fendator.capacitor.plugin.imageGallery.overlay.OverlayEvent
import com.fendator.capacitor.plugin.imageGallery.overlay.OverlayViewModel
import analytics.AnalyticsPresenter
import toast.Toaster
import media.MediaSaver
import tracking.AnalyticsModule
import urls.CustomUrlIdentifier
import urls.DefaultCustomUrlIdentifier
import urls.UrlResult
import device.VersionCheck
import download.PdfDownloader
import kotlinx.coroutines.launch
import viewer.FileViewer
import okhttp3.OkHttpClient
import loading.ActivityLoadingIndicator
import loading.LoadingIndicator
import offline.DefaultOfflineResourceManager
import offline.OfflineResourceManager
import java.io.File

class PdfViewerController(
    private val activity: Activity,
    private val fileCreator: FileFactory,
    private val okHttpClient: OkHttpClient,
    private val offlineResourceManager: OfflineResourceManager,
    private val customHandlingUrlIdentifier: CustomUrlIdentifier,
    private val viewIntentLauncher: ActivityScanner,
    private val analytics: AnalyticsPresenter
) {

    /**
     * Null until a load stores a source. After a download this holds the cached Local file, or
     * null if the write failed.
     */
    private var pdfSource: PdfSource? = null
    /**
     * Replaced on every openUrlWithCallback call that gets past the PDF check. Overlay callbacks
     * and loadPdf use whichever holder is current.
     */
    private lateinit var internalPdfView: PdfViewerHolder
    /**
     * Recomputed on each access, always under the activity's cacheDir.
     */
    private val sharedPdfDir: File get() = fileCreator.resolveChild(activity.cacheDir, "shared_pdfs")
    private val loadingIndicator: LoadingIndicator by lazy { ActivityLoadingIndicator(activity) }
    /**
     * Assigned only in openUrlWithCallback, which must run before downloadFileToDevice dispatches
     * to it.
     */
    private lateinit var overlayViewModel: OverlayViewModel

    sealed interface PdfSource {
        data class Local(val file: File) : PdfSource
        data class InMemory(val bytes: ByteArray, val fileName: String) : PdfSource

        // In-memory sources are written to the cache directory so they can be handed on as files.
        fun resolveFile(fileCreator: FileFactory, cacheDir: File): Local? {
            // A Local source returns itself. An InMemory source writes its bytes again on every
            // call.
            return when (this) {
                is InMemory -> {
                    try {
                        val cachedFile = fileCreator.writeBytes(bytes, cacheDir, fileName)
                        Local(cachedFile)
                    } catch (e: Exception) {
                        // Any exception from the write becomes null, which callers report as a
                        // failure.
                        null
                    }
                }

                is Local -> this
            }
        }
    }

    sealed interface LoadResult {
        data object Success : LoadResult
        data class Error(val message: String) : LoadResult
    }

    fun clearCache(): Boolean = sharedPdfDir.deleteRecursively()

    fun downloadFileToDevice() {
        // An in-memory source is written to shared_pdfs on every call; a failed write is reported
        // like a failed save.
        pdfSource?.let { pdf ->
            val success = pdf.resolveFile(fileCreator, sharedPdfDir)?.let { source ->
                MediaSaver(activity.contentResolver).save(source.file, "application/pdf")
            } ?: false
            // Success is false when there is no file or MediaSaver returns false.
            val messageRes = if (success) R.string.feedback_downloaded else R.string.feedback_download_failed
            Toaster.show(activity, activity.resources.getString(messageRes))
        }
        // The overlay is dismissed and the save is tracked even when pdfSource is null and no
        // toast was shown.
        overlayViewModel.dispatch(OverlayEvent.Dismissed)
        trackEvent(true)
    }

    fun openUrl(url: String, isPreview: Boolean, useDirectUrlViewIntent: Boolean, overlayActive: Boolean, mimeType: String? = null) {
        openUrlWithCallback(url, isPreview, useDirectUrlViewIntent, overlayActive, mimeType, onResult = ::onLoadResult)
    }

    fun openUrlWithCallback(
        url: String,
        isPreview: Boolean,
        useDirectUrlViewIntent: Boolean,
        overlayActive: Boolean,
        mimeType: String? = null,
        onResult: (LoadResult) -> Unit
    ) {
        // Ignore repeated requests for the URL that is already being handled.
        if (currentUrl == url) return
        // Set before validation. openUrl's callback clears it on an Error, but a caller-supplied
        // callback must clear it itself or the same URL stays blocked.
        currentUrl = url
        val identification = customHandlingUrlIdentifier.identify(url, mimeType)
        if (identification is UrlResult.Error) {
            onResult(LoadResult.Error(identification.message))
            return
        }
        // Other handled URL kinds are rejected with their own message.
        if (identification !is UrlResult.Handled.Pdf) {
            onResult(LoadResult.Error("URL is not a PDF"))
            return
        }
        overlayViewModel = OverlayViewModel.create(
            onClose = { internalPdfView.pause() },
            onDownload = ::downloadFileToDevice,
            onShare = ::shareFile,
        )
        val overlayView = ImageOverlayView.create(overlayViewModel, activity)
        // The holder decides when to call this lambda. The lambda applies overlay visibility and
        // tracks a preview event only when the overlay is active.
        internalPdfView = PdfViewerHolder.create(activity, overlayView) {
            updateOverlayVisibility(overlayActive, isPreview)
            if (overlayActive) trackEvent(false)
        }
        // Work launched here is cancelled when this overlay view model is cleared.
        overlayViewModel.viewModelScope.launch {
            loadPdf(url, isPreview, useDirectUrlViewIntent, onResult)
        }
    }

    private fun onLoadResult(result: LoadResult) {
        if (result is LoadResult.Error) {
            currentUrl = ""
        }
    }

    private fun updateOverlayVisibility(overlayActive: Boolean, isPreview: Boolean) {
        // For example, a preview without the overlay hides it (false || false), while any full
        // view shows it.
        val isVisible = overlayActive || !isPreview
        // Share is offered only when VersionCheck.isSupported() and the overlay is visible.
        overlayViewModel.dispatch(OverlayEvent.ShareAvailable(VersionCheck.isSupported() && isVisible))
        overlayViewModel.dispatch(OverlayEvent.VisibilityChanged(isVisible))
    }

    private fun trackEvent(downloaded: Boolean) {
        val (eventName, metaData) = if (downloaded) {
            "DOCUMENT_DOWNLOADED" to "application/pdf: Saved"
        } else {
            "DOCUMENT_PREVIEWED" to "application/pdf: Previewed"
        }
        // Reads the shared currentUrl at tracking time, which may already have been cleared to "".
        analytics.track(
            event = AnalyticsSimpleEvent(eventName, currentUrl, metaData, "App"),
        )
    }

    private fun shareFile() {
        // Does nothing when there is no source or the cache write fails.
        pdfSource?.resolveFile(fileCreator, sharedPdfDir)?.file?.let { FileViewer(activity).open(it) }
    }

    private suspend fun loadPdf(url: String, isPreview: Boolean, useDirectUrlViewIntent: Boolean, onResult: (LoadResult) -> Unit) {
        // Offline copies skip the direct-intent check and the network. prepareSource supplies the
        // result.
        if (offlineResourceManager.isDownloaded(url)) {
            onResult(prepareSource(url))
            return
        }

        // Handing the URL off is only tried for full views that allow the direct URL view intent;
        // previews always render in place.
        if (!isPreview && useDirectUrlViewIntent && viewIntentLauncher.scanPackage(url) == ActivityScanner.ScanResult.SUCCESS) {
            onResult(LoadResult.Success)
            // Clearing it lets the same URL be opened again after the other app has taken it.
            currentUrl = ""
            return
        }

        // A preview initializes the inline viewer before downloading. A full view shows the
        // indicator instead, and it is hidden whatever the download returns.
        if (isPreview) {
            internalPdfView.initialize()
        } else {
            loadingIndicator.show()
        }
        val downloadResult = PdfDownloader.download(url, okHttpClient)
        if (!isPreview) loadingIndicator.hide()

        // A null result counts as failure. Only the preview's inline viewer was started, so only
        // it is paused.
        if (downloadResult == null) {
            if (isPreview) internalPdfView.pause()
            onResult(LoadResult.Error("Unexpected error"))
            return
        }
        // The bytes are written at once, so pdfSource never holds an InMemory source after a
        // download.
        val source = PdfSource.InMemory(
            bytes = downloadResult.bytes,
            fileName = downloadResult.fileName
        ).resolveFile(fileCreator, sharedPdfDir)
        pdfSource = source
        if (source == null) {
            onResult(LoadResult.Error("Unexpected error"))
            return
        }
        if (isPreview) {
            internalPdfView.load(source)
        } else {
            // The view is rendered in place only when no activity can take the file. For any other
            // scan result, currentUrl is cleared and nothing is loaded here, but the result is
            // still Success.
            when (viewIntentLauncher.scanFile(source.file)) {
                ActivityScanner.ScanResult.NO_ACTIVITIES_FOUND -> {
                    internalPdfView.initialize()
                    internalPdfView.load(source)
                }
                else -> currentUrl = ""
            }
        }
        onResult(LoadResult.Success)
    }

    private fun prepareSource(url: String): LoadResult {
        val fileName = offlineResourceManager.resolveFileName(url)
        if (offlineResourceManager.isEncrypted(url)) {
            // Encrypted offline files stay in memory. They are written to shared_pdfs only when
            // the user downloads or shares.
            val bytes = offlineResourceManager.readBytes(fileName)
                ?: return LoadResult.Error("Failed to load PDF")
            // For example, "docs/report_encrypted.pdf" becomes "report.pdf".
            val originalName = fileName.substringAfterLast('/').replace("_encrypted", "")
            val source = PdfSource.InMemory(bytes, originalName)
            pdfSource = source
            internalPdfView.initialize()
            internalPdfView.load(source)
        } else {
            // Unencrypted offline files are used in place, with no copy.
            val file = fileCreator.resolveFile(fileName)
            if (!file.exists()) return LoadResult.Error("Failed to load PDF")
            val source = PdfSource.Local(file)
            pdfSource = source
            internalPdfView.initialize()
            internalPdfView.load(source)
        }
        return LoadResult.Success
    }

    companion object {
        /**
         * Shared by every controller in the process, so an open on one instance blocks the same
         * URL on all of them.
         */
        private var currentUrl: String = ""

        /**
         * Takes the activity, HTTP client, offline manager, URL identifier and analytics from the
         * bridge and its application. The application must be App.
         */
        fun create(
            bridge: Bridge,
            fileCreator: FileFactory = DefaultFileFactory(),
            viewIntentLauncher: ActivityScanner = ActivityIntentLauncher(bridge.activity)
        ): PdfViewerController = PdfViewerController(
            activity = bridge.activity,
            fileCreator = fileCreator,
            okHttpClient = (bridge.activity.application as App).okHttpClient,
            offlineResourceManager = DefaultOfflineResourceManager.create(bridge, fileCreator),
            customHandlingUrlIdentifier = DefaultCustomUrlIdentifier.create(bridge),
            viewIntentLauncher = viewIntentLauncher,
            analytics = AnalyticsModule.get(bridge).presenter,
        )

        /**
         * Lets outside code set or clear the duplicate-open guard.
         */
        fun setCurrentUrl(value: String) {
            currentUrl = value
        }
    }
}
