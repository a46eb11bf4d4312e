/*
 * Implements the memberless KvEntryDao by storing the RoomDatabase it is given; it runs no
 * queries.
 */
package dao;

import androidx.room.RoomDatabase;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class KvEntryDao_Impl implements KvEntryDao {
  private final RoomDatabase __db;

  public KvEntryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  public static List<Class<?>> getRequiredConverters() {
    // The kv_entry columns need no type converters.
    return Collections.emptyList();
  }
}
