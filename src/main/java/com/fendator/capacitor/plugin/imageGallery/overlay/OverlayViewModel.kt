package com.fendator.capacitor.plugin.imageGallery.overlay

import androidx.lifecycle.ViewModel

class OverlayViewModel(
  val onClose: () -> Unit,
  val onDownload: () -> Unit,
  val onShare: () -> Unit
) : ViewModel() {

  /** The view that shows the events, once one is made for this model. */
  var listener: ((OverlayEvent) -> Unit)? = null

  /**
   * Events dispatched before a listener is set are dropped, not queued.
   */
  fun dispatch(event: OverlayEvent) {
    listener?.invoke(event)
  }

  companion object {
    fun create(onClose: () -> Unit, onDownload: () -> Unit, onShare: () -> Unit) =
      OverlayViewModel(onClose, onDownload, onShare)
  }
}
