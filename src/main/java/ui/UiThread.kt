package ui

import android.os.Handler
import android.os.Looper

object UiThread {
  /** Runs the block at once on the main thread, or posts it there from another. */
  fun execute(block: () -> Unit) {
    // On the main thread the block runs before execute returns; from any other thread it runs
    // later.
    if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
  }
}
