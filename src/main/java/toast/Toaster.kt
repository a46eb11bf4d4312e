/*
 * Shows a short toast from any thread, posting to the main thread when needed.
 */
package toast

import android.content.Context
import android.widget.Toast
import ui.UiThread

object Toaster {
  fun show(context: Context, text: String) = UiThread.execute {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
  }
}
