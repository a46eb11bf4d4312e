package offline

import android.content.Context
import android.content.SharedPreferences
import app.files.FileFactory
import com.getcapacitor.Bridge
import java.io.File
import java.io.IOException

/**
 * The offline copies that the app keeps in its files folder, one a URL. The shared preferences
 * "offline_resources" record each URL's copy by its path under that folder; an encrypted copy
 * carries "_encrypted" in its name.
 */
class DefaultOfflineResourceManager(
  private val filesDir: File,
  private val records: SharedPreferences,
  private val fileCreator: FileFactory
) : OfflineResourceManager {

  /**
   * A URL counts as downloaded once it is recorded, whether or not its file still exists.
   */
  override fun isDownloaded(url: String): Boolean = records.contains(url)

  override fun resolveFileName(url: String): String =
    fileCreator.resolveChild(filesDir, records.getString(url, "")!!).path

  override fun isEncrypted(url: String): Boolean =
    File(resolveFileName(url)).name.contains("_encrypted")

  override fun readBytes(path: String): ByteArray? = try {
    // Reads the whole file into memory. A missing file throws FileNotFoundException, which is an
    // IOException, and so gives null.
    fileCreator.resolveFile(path).readBytes()
  } catch (e: IOException) {
    null
  }

  companion object {
    const val RECORDS = "offline_resources"

    fun create(bridge: Bridge, fileCreator: FileFactory) = DefaultOfflineResourceManager(
      bridge.context.filesDir,
      bridge.context.getSharedPreferences(RECORDS, Context.MODE_PRIVATE),
      fileCreator
    )
  }
}
