/*
 * Shows and hides a centred indeterminate spinner on the activity, switching to the main thread
 * through UiThread in both cases.
 */
package loading

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import ui.ProgressBarHelper
import ui.UiThread

/** A progress indicator over the activity's content. */
class ActivityLoadingIndicator(private val activity: Activity) : LoadingIndicator {

  private val progressBar by lazy { ProgressBar(activity).apply { isIndeterminate = true } }

  override fun show() = UiThread.execute {
    // The parent check adds the bar only once, so a repeated show just makes it visible again.
    if (progressBar.parent == null) {
      val size = ViewGroup.LayoutParams.WRAP_CONTENT
      activity.addContentView(progressBar, FrameLayout.LayoutParams(size, size, Gravity.CENTER))
    }
    progressBar.visibility = View.VISIBLE
  }

  override fun hide() = UiThread.execute { ProgressBarHelper.hide(progressBar) }
}
