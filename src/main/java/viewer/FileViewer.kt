package viewer

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

class FileViewer(private val activity: Activity) {

  /** Offers the file to the apps that can take it, through a FileProvider content URI. */
  fun open(file: File) {
    // The authority must match the FileProvider declared for this package.
    val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
    val send = Intent(Intent.ACTION_SEND)
      .setType(activity.contentResolver.getType(uri))
      .putExtra(Intent.EXTRA_STREAM, uri)
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The chooser asks the user each time instead of using a remembered default app.
    activity.startActivity(Intent.createChooser(send, null))
  }
}
