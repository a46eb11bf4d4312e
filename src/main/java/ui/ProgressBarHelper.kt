/*
 * Hides a progress bar with GONE, so it takes no layout space.
 */
package ui

import android.view.View
import android.widget.ProgressBar

object ProgressBarHelper {
  fun hide(bar: ProgressBar) {
    bar.visibility = View.GONE
  }
}
