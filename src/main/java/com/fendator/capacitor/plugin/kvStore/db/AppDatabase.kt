package com.fendator.capacitor.plugin.kvStore.db

import androidx.room.RoomDatabase
import dao.KvEntryDao

abstract class AppDatabase : RoomDatabase() {
  abstract fun kvEntryDao(): KvEntryDao

  // RoomDatabase requires it; AppDatabase_Impl does not generate it.
  override fun clearAllTables() {
    // This empties kv_entry only, so any other table would need its own DELETE.
    openHelper.writableDatabase.execSQL("DELETE FROM `kv_entry`")
  }
}
