/*
 * Defines a Room database holding a single key-value table, `kv_entry`. `createOpenHelper` wraps a
 * schema-version-2 delegate in a `RoomOpenHelper`. That delegate creates, drops and validates the
 * table and passes lifecycle events on to the registered callbacks. The helper is then built
 * through the configuration's open-helper factory. When the database opens, the handle is stored
 * and invalidation tracking starts on `kv_entry`. The DAO is built lazily, at most once, and then
 * shared.
 */
package com.fendator.capacitor.plugin.kvStore.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import dao.KvEntryDao;
import dao.KvEntryDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile so that the unlocked read in `kvEntryDao` sees a fully built instance published by
  // another thread.
  private volatile KvEntryDao cachedKvEntryDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The version 2 and the two hash strings after the delegate go to `RoomOpenHelper`, which
    // checks them against `room_master_table` when the file is opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // `key` is the primary key, so each key maps to at most one row; `expiresAt` is the only
        // nullable column.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `kv_entry` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, `encrypted` INTEGER NOT NULL, `expiresAt` INTEGER, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`key`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row id 42 holds the identity hash, and INSERT OR REPLACE keeps that a single row if this
        // runs again.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'bd470a0088dc189c6bc9b1b65f042f6b')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only `kv_entry` is dropped here, so `room_master_table` survives a destructive
        // migration.
        _db.execSQL("DROP TABLE IF EXISTS `kv_entry`");
        final List<? extends RoomDatabase.Callback> _callbacks = AppDatabase_Impl.this.mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            // Each registered callback hears of the destructive migration
            _callback.onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        final List<? extends RoomDatabase.Callback> _callbacks = AppDatabase_Impl.this.mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            // Each registered callback hears that the database was created
            _callback.onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The handle is stored before invalidation tracking is set up and before callbacks run, so
        // code reacting to onOpen sees the open database.
        AppDatabase_Impl.this.mDatabase = _db;
        AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
        final List<? extends RoomDatabase.Callback> _callbacks = AppDatabase_Impl.this.mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            // Each registered callback hears that the database was opened
            _callback.onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Builds the expected table shape; the fourth argument is the primary-key position, 1 for
        // `key` and 0 for every other column.
        final HashMap<String, TableInfo.Column> _columnsKvEntry = new HashMap<String, TableInfo.Column>(6);
        _columnsKvEntry.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, 1));
        _columnsKvEntry.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, 1));
        _columnsKvEntry.put("encrypted", new TableInfo.Column("encrypted", "INTEGER", true, 0, null, 1));
        _columnsKvEntry.put("expiresAt", new TableInfo.Column("expiresAt", "INTEGER", false, 0, null, 1));
        _columnsKvEntry.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1));
        _columnsKvEntry.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysKvEntry = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesKvEntry = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoKvEntry = new TableInfo("kv_entry", _columnsKvEntry, _foreignKeysKvEntry, _indicesKvEntry);
        final TableInfo _existingKvEntry = TableInfo.read(_db, "kv_entry");
        // Compares the expected shape with the table as read from disk; any mismatch in columns,
        // types, nullability, keys or indices fails validation, with a message listing the
        // expected and found shapes.
        if (!_infoKvEntry.equals(_existingKvEntry)) {
          return new RoomOpenHelper.ValidationResult(false, "kv_entry(com.fendator.capacitor.plugin.kvStore.db.KVEntry).\n"
                  + " Expected:\n" + _infoKvEntry + "\n"
                  + " Found:\n" + _existingKvEntry);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "bd470a0088dc189c6bc9b1b65f042f6b", "291d1e7e3de67fc0ea0e5967b9733877");
    // The file name comes from the configuration, and the `RoomOpenHelper` built above is the only
    // open callback.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only `kv_entry` is observed for changes, since there are no shadow or view tables.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "kv_entry");
  }

  @Override
  public List getAutoMigrations(final Map autoMigrationSpecsMap) {
    return new ArrayList<>();
  }

  @Override
  public Set getRequiredAutoMigrationSpecs() {
    return new HashSet<>();
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Reports the converters the DAO needs, keyed by the DAO class.
    _typeConvertersMap.put(KvEntryDao.class, KvEntryDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public KvEntryDao kvEntryDao() {
    // Double-checked locking: the fast path reads without locking, and the check is repeated under
    // the lock so two racing callers still get the same single DAO.
    if (cachedKvEntryDao != null) {
      return cachedKvEntryDao;
    } else {
      synchronized(this) {
        if(cachedKvEntryDao == null) {
          cachedKvEntryDao = new KvEntryDao_Impl(this);
        }
        return cachedKvEntryDao;
      }
    }
  }
}
