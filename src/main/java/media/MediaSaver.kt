/*
 * Wraps a ContentResolver to put local files into MediaStore Downloads; DuplicateFileChecker calls
 * it after finding no entry with the same name.
 */
package media

import android.content.ContentResolver
import android.content.ContentValues
import android.provider.MediaStore
import java.io.File

class MediaSaver(private val contentResolver: ContentResolver) {

  /** Copies the file into the device's Downloads through MediaStore; true when saved. */
  fun save(file: File, mimeType: String): Boolean = try {
    val values = ContentValues().apply {
      put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
      put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
    }
    val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
    // False when insert returns no URI or openOutputStream returns null; the copy runs only when
    // both exist.
    uri != null && contentResolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } } != null
  } catch (e: Exception) {
    false
  }
}
