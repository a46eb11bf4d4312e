package offline

/**
 * Offline copies of URLs: whether a copy exists, where it lies, and its bytes.
 */
interface OfflineResourceManager {
  fun isDownloaded(url: String): Boolean

  fun resolveFileName(url: String): String

  fun isEncrypted(url: String): Boolean

  /** The whole file in memory, or null when it can't be read. */
  fun readBytes(path: String): ByteArray?
}
