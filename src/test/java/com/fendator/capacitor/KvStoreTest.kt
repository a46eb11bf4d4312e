/*
 * Checks with Robolectric that Room builds the key-value database file "kv.db" at version 2 with
 * the expected kv_entry columns, keeps a row across a close and a reopen, and rejects an existing
 * kv_entry whose schema differs. Each call to open makes a new Room instance on the same file, so
 * the first instance's callbacks show a fresh create followed by an open, while the second finds
 * the stored row.
 */
package com.fendator.capacitor

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import org.robolectric.RuntimeEnvironment
import com.fendator.capacitor.plugin.kvStore.db.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KvStoreTest {

  private val context = RuntimeEnvironment.getApplication()

  /**
   * Builds a new instance on each call. allowMainThreadQueries lets Room accept access from the
   * test thread, which Robolectric treats as the main thread.
   */
  private fun open(callback: RoomDatabase.Callback = object : RoomDatabase.Callback() {}) =
    Room.databaseBuilder(context, AppDatabase::class.java, "kv.db").addCallback(callback).allowMainThreadQueries().build()

  @Test
  fun opensTheKvStoreAndKeepsItsRows() {
    val heard = mutableListOf<String>()
    val db = open(object : RoomDatabase.Callback() {
      override fun onCreate(db: SupportSQLiteDatabase) { heard += "create" }
      override fun onOpen(db: SupportSQLiteDatabase) { heard += "open" }
    })
    // Room opens the file lazily, so this access is what fires onCreate and onOpen; the assertion
    // on heard must come after it.
    val sql = db.openHelper.writableDatabase
    assertEquals(listOf("create", "open"), heard)
    assertEquals(2, sql.version)
    // Each row of table_info is one column, in declaration order, with its name at index 1.
    sql.query("PRAGMA table_info(`kv_entry`)").use { cursor ->
      val columns = generateSequence { if (cursor.moveToNext()) cursor.getString(1) else null }.toList()
      assertEquals(listOf("key", "value", "encrypted", "expiresAt", "createdAt", "updatedAt"), columns)
    }
    // The positional insert depends on that column order: key "k", value "v", encrypted 0, no
    // expiry, both timestamps 1.
    sql.execSQL("INSERT INTO kv_entry VALUES (?, ?, 0, NULL, 1, 1)", arrayOf("k", "v"))
    assertSame(db.kvEntryDao(), db.kvEntryDao())
    db.close()

    // The file already exists at the current version, so this instance runs no create and must
    // read the row written above.
    val again = open()
    again.openHelper.readableDatabase.query("SELECT value FROM kv_entry WHERE key = ?", arrayOf("k")).use {
      assertTrue(it.moveToFirst())
      assertEquals("v", it.getString(0))
    }
    again.close()
  }

  @Test
  fun refusesAKvEntryOfAnotherSchema() {
    // The table is written directly at version 2, so Room sees no migration to run and goes
    // straight to checking the schema. The parent folder is created first because the databases
    // folder may not exist yet.
    SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("kv.db").apply { parentFile!!.mkdirs() }, null).use {
      it.execSQL("CREATE TABLE kv_entry (`key` TEXT NOT NULL PRIMARY KEY, `value` TEXT)")
      it.version = 2
    }
    // The mismatch only surfaces on the first real open, so the writableDatabase access must sit
    // inside assertThrows.
    val error = assertThrows(IllegalStateException::class.java) { open().openHelper.writableDatabase }
    assertTrue(error.message, error.message!!.contains("Expected:") && error.message!!.contains("Found:"))
  }
}
