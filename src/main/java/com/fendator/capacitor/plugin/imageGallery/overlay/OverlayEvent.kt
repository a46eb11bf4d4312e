package com.fendator.capacitor.plugin.imageGallery.overlay

/**
 * The interface is sealed, so the when in ImageOverlayView has to cover every case.
 */
sealed interface OverlayEvent {
  /** The download is done: the overlay's download button is dismissed. */
  data object Dismissed : OverlayEvent
  data class ShareAvailable(val available: Boolean) : OverlayEvent
  data class VisibilityChanged(val visible: Boolean) : OverlayEvent
}
