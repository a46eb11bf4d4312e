package device

import android.os.Build

object VersionCheck {
  /** MediaStore.Downloads, where files are saved, exists from API 29 on. */
  fun isSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

  /**
   * From API 33 on, POST_NOTIFICATIONS has to be requested at runtime.
   */
  fun isNotificationPermissionRequired(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
}
