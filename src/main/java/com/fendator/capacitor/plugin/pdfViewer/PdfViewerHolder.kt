/*
 * Builds and drives a full-screen PDF view: a gray container holding the PDF view, a small spinner
 * and an image overlay. Tapping a page fades the overlay out, and tapping again fades it back in.
 * Each public method only posts its work through UiThread.execute, and the private steps run
 * there. initialize must come first, because loadDocument does nothing until the PDF view has been
 * added to the container. pause dismisses the overlay controller and resets the URLs kept by
 * PdfViewerController and DocumentViewer.
 */
package com.fendator.capacitor.plugin.pdfViewer

import ui.OverlayController
import ui.ProgressBarHelper
import ui.UiThread
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.github.barteksc.pdfviewer.PDFView
import com.fendator.capacitor.plugin.documentViewer.DocumentViewer
import com.fendator.capacitor.plugin.imageGallery.overlay.ImageOverlayView

class PdfViewerHolder(
    private val activity: Activity,
    private val overlayView: ImageOverlayView,
    private val onRenderingFinished: () -> Unit
) {
    companion object {
        fun create(
            hostActivity: Activity,
            overlayView: ImageOverlayView,
            onPdfRenderingFinished: () -> Unit
        ) = PdfViewerHolder(hostActivity, overlayView, onPdfRenderingFinished)
    }

    private val pdfView = PDFView(activity, null)
    private val progressBar =
        ProgressBar(activity, null, android.R.attr.progressBarStyleSmall)
    private val container = FrameLayout(activity)
    private val overlayController = OverlayController(true)
    /**
     * Starts true, so the first tap hides the overlay.
     */
    private var overlayVisible = true

    fun pause() {
        UiThread.execute { pauseDocument() }
    }

    private fun pauseDocument() {
        // Closing releases the URL in both viewers that show documents here, so it opens again.
        PdfViewerController.setCurrentUrl("")
        DocumentViewer.lastUrl = ""
        overlayController.dismiss()
    }

    fun load(pdfSource: PdfViewerController.PdfSource?) {
        UiThread.execute { loadDocument(pdfSource) }
    }

    /**
     * Does nothing if initialize has not yet attached pdfView or the source is null; no error is
     * raised in either case.
     */
    private fun loadDocument(pdfSource: PdfViewerController.PdfSource?) {
        if (pdfView.parent != null && pdfSource != null) {
            val configurator = when (pdfSource) {
                is PdfViewerController.PdfSource.Local -> {
                    pdfView.v(pdfSource.file)
                }
                is PdfViewerController.PdfSource.InMemory -> {
                    pdfView.u(pdfSource.bytes)
                }
            }

            configurator
                .d(5)
                .b { page -> onPageLoaded(page) }
                .c { event -> onTap(event) }
                .a()
        }
    }

    /**
     * The first call to this reveals pdfView, which buildLayout left invisible behind the spinner,
     * and runs the rendering callback.
     */
    private fun onPageLoaded(page: Int) {
        ProgressBarHelper.hide(progressBar)
        pdfView.visibility = View.VISIBLE
        onRenderingFinished()
    }

    /**
     * Returning true marks the tap as handled.
     */
    private fun onTap(@Suppress("UNUSED_PARAMETER") event: MotionEvent): Boolean {
        toggleOverlay()
        return true
    }

    fun initialize() {
        UiThread.execute { buildLayout() }
    }

    /**
     * Children are added in drawing order: the PDF view at the bottom, then the spinner, then the
     * overlay on top.
     */
    private fun buildLayout() {
        container.setBackgroundColor(Color.GRAY)
        container.addView(pdfView)

        pdfView.setBackgroundColor(Color.TRANSPARENT)
        pdfView.gravity = Gravity.CENTER
        pdfView.visibility = View.INVISIBLE
        pdfView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        container.addView(progressBar)
        progressBar.isIndeterminate = true
        progressBar.visibility = View.VISIBLE
        // FrameLayout.LayoutParams sizes are in pixels, so the spinner is 80 by 80 px on any
        // screen density.
        val parameters = FrameLayout.LayoutParams(80, 80)
        parameters.setMargins(40, 40, 40, 40)
        parameters.gravity = Gravity.CENTER
        progressBar.layoutParams = parameters

        container.addView(overlayView)
        overlayController.attach(container, activity)
    }

    private fun toggleOverlay() {
        UiThread.execute { animateOverlay() }
    }

    /**
     * The flag flips before the animation starts, so a tap during a fade reverses direction.
     * Fading in clears the listener because ViewPropertyAnimator keeps its listener across animate
     * calls; without that, the fade-in would end by setting the overlay invisible.
     */
    private fun animateOverlay() {
        if (overlayVisible) {
            overlayVisible = false
            overlayController.hide()
            overlayView.animate()
                .alpha(0f)
                .setDuration(300)
                .setListener(OverlayFadeListener(this))
        } else {
            overlayVisible = true
            overlayController.show()
            overlayView.visibility = View.VISIBLE
            overlayView.animate()
                .alpha(1f)
                .setDuration(300)
                .setListener(null)
        }
    }

    /**
     * Runs when the fade-out ends and makes the overlay invisible, so it is no longer drawn once
     * it is fully faded.
     */
    private class OverlayFadeListener(
        private val holder: PdfViewerHolder
    ) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            holder.overlayView.visibility = View.INVISIBLE
        }
    }
}
