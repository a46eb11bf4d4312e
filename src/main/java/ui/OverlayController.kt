package ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup

/**
 * Puts a viewer over the activity's content. With hidesSystemBars, hiding the viewer's overlay
 * hides the status and navigation bars too, and showing it brings them back.
 */
class OverlayController(private val hidesSystemBars: Boolean) {

  private var container: ViewGroup? = null

  fun attach(container: ViewGroup, activity: Activity) {
    this.container = container
    val size = ViewGroup.LayoutParams.MATCH_PARENT
    // MATCH_PARENT in both directions lets the viewer cover the whole content area.
    activity.addContentView(container, ViewGroup.LayoutParams(size, size))
  }

  fun dismiss() {
    // Removes the viewer through its own parent; calling this again or before attach does nothing.
    container?.let { (it.parent as? ViewGroup)?.removeView(it) }
    container = null
  }

  @Suppress("DEPRECATION")
  fun hide() {
    if (hidesSystemBars) {
      container?.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE
    }
  }

  @Suppress("DEPRECATION")
  fun show() {
    // Clears the flags whether or not hidesSystemBars is set.
    container?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
  }
}
