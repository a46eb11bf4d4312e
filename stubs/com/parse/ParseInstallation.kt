/*
 * Stand-in for Parse's installation: its id and fields are kept in the device's shared
 * preferences "com.parse.installation"; saving writes them there, not to a server.
 */
package com.parse

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.util.UUID

class ParseInstallation private constructor(private val preferences: SharedPreferences) {

  private val fields = JSONObject(preferences.getString(FIELDS, "{}")!!)

  val installationId: String = preferences.getString(ID, null)
    ?: UUID.randomUUID().toString().also { preferences.edit().putString(ID, it).apply() }

  fun put(key: String, value: Any) {
    fields.put(key, value)
  }

  fun getString(key: String): String? = if (fields.has(key)) fields.getString(key) else null

  fun getInt(key: String): Int = fields.optInt(key)

  @Suppress("UNCHECKED_CAST")
  fun <T> getList(key: String): List<T>? = fields.optJSONArray(key)?.let { array -> List(array.length()) { array.get(it) as T } }

  /**
   * Returns nothing here, while Parse's saveInBackground returns a Task the caller can wait on.
   */
  fun saveInBackground() {
    preferences.edit().putString(FIELDS, fields.toString()).apply()
  }

  companion object {
    private const val ID = "installationId"
    private const val FIELDS = "fields"

    internal var current: ParseInstallation? = null

    @JvmStatic
    @Synchronized
    fun getCurrentInstallation(): ParseInstallation {
      val configuration = Parse.configuration ?: throw IllegalStateException("Parse is not initialized")
      return current ?: ParseInstallation(
        configuration.context.getSharedPreferences("com.parse.installation", Context.MODE_PRIVATE)
      ).also { current = it }
    }
  }
}
