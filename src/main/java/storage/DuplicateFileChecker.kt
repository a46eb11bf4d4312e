package storage

import android.content.ContentResolver
import android.provider.MediaStore
import media.MediaSaver
import java.io.File

class DuplicateFileChecker(private val contentResolver: ContentResolver) {

  /**
   * True when the device's Downloads already hold a file of this name; otherwise the file is saved
   * there and the answer is false.
   */
  fun isDuplicate(file: File, mimeType: String): Boolean {
    // Matches by display name only, so a different file with the same name still counts as a
    // duplicate.
    val found = contentResolver.query(
      MediaStore.Downloads.EXTERNAL_CONTENT_URI,
      arrayOf(MediaStore.MediaColumns._ID),
      "${MediaStore.MediaColumns.DISPLAY_NAME} = ?",
      arrayOf(file.name),
      null
    )?.use { it.count > 0 } ?: false
    // A null cursor counts as not found, so the file is saved; the save's result is not returned.
    if (!found) MediaSaver(contentResolver).save(file, mimeType)
    return found
  }
}
