/*
 * Opens a PDF from a URL for JavaScript. It reads the URL and three optional flags from the call
 * and hands them to a PdfViewerController. The promise is settled only when the controller reports
 * success or an error.
 */
package com.fendator.capacitor.plugin.pdfViewer

import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod

@CapacitorPlugin(name = "FendatorPdfViewer")
class FendatorPdfViewer : Plugin() {
    companion object {
        const val KEY_URL = "url"
        const val KEY_USE_IN_APP_VIEWER = "useInAppViewer"
        const val KEY_DOWNLOAD_ENABLED = "downloadEnabled"
        const val KEY_USE_DIRECT_URL_VIEW_INTENT = "useDirectUrlViewIntent"
        const val ERROR_MISSING_KEY_URL = "Must provide a url to open"
    }

    /**
     * Built on first use because bridge is not available when the plugin is constructed.
     */
    private val presenter by lazy { PdfViewerController.create(bridge) }

    /**
     * Clears the controller's cache before the base class tears the plugin down.
     */
    override fun handleOnDestroy() {
        presenter.clearCache()
        super.handleOnDestroy()
    }

    @PluginMethod
    fun launch(call: PluginCall) {
        val url = call.getString(KEY_URL)
        if (url == null) {
            call.reject(ERROR_MISSING_KEY_URL)
            return
        }
        // A missing flag counts as false, so a call with only a url uses the controller's default
        // path.
        val useInAppViewer = call.getBoolean(KEY_USE_IN_APP_VIEWER) ?: false
        val useDirectUrlViewIntent = call.getBoolean(KEY_USE_DIRECT_URL_VIEW_INTENT) ?: false
        val downloadEnabled = call.getBoolean(KEY_DOWNLOAD_ENABLED) ?: false
        presenter.openUrlWithCallback(url, useInAppViewer, useDirectUrlViewIntent, downloadEnabled) { result ->
            when (result) {
                is PdfViewerController.LoadResult.Success -> call.resolve()
                is PdfViewerController.LoadResult.Error -> {
                    // Resetting the current URL on failure, as pauseDocument in PdfViewerHolder
                    // does, keeps a failed URL from staying recorded as open.
                    PdfViewerController.setCurrentUrl("")
                    call.reject(result.message)
                }
            }
        }
    }
}
