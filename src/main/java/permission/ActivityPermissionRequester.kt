/*
 * Requests POST_NOTIFICATIONS through the activity; the answer comes back to the activity's
 * onRequestPermissionsResult under request code 1001.
 */
package permission

import android.Manifest
import android.app.Activity
import androidx.core.app.ActivityCompat

/** Asks the user for POST_NOTIFICATIONS. */
class ActivityPermissionRequester(private val activity: Activity) : PermissionRequester {
  override fun request() =
    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_CODE)

  companion object {
    const val REQUEST_CODE = 1001
  }
}
