/*
 * Builds a row of three buttons that call the model's close, download and share lambdas. It
 * registers show as the model's listener, so each OverlayEvent the model dispatches changes which
 * buttons are visible or enabled.
 */
package com.fendator.capacitor.plugin.imageGallery.overlay

import android.content.Context
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.fendator.capacitor.R

/** A bar of close, download and share buttons over a viewer. */
class ImageOverlayView(context: Context, model: OverlayViewModel) : FrameLayout(context) {

  /**
   * bar has to be initialised before the buttons because button() adds each one to it; declaration
   * order fixes the row as close, download, share.
   */
  private val bar = LinearLayout(context).also { addView(it) }
  val close = button(R.string.overlay_close, model.onClose)
  val download = button(R.string.overlay_download, model.onDownload)
  val share = button(R.string.overlay_share, model.onShare)

  init {
    model.listener = ::show
  }

  private fun button(text: Int, onClick: () -> Unit) = Button(context).also {
    it.setText(text)
    it.setOnClickListener { onClick() }
    bar.addView(it)
  }

  private fun show(event: OverlayEvent) {
    when (event) {
      is OverlayEvent.ShareAvailable -> {
        download.visibility = if (event.available) VISIBLE else GONE
        share.visibility = download.visibility
      }
      is OverlayEvent.VisibilityChanged -> bar.visibility = if (event.visible) VISIBLE else GONE
      OverlayEvent.Dismissed -> download.isEnabled = false
    }
  }

  companion object {
    fun create(model: OverlayViewModel, context: Context) = ImageOverlayView(context, model)
  }
}
