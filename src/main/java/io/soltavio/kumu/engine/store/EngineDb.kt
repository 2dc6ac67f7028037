/*
 * Keeps one SQLite database per process that stores each alarm's JSON with its next fire time,
 * snooze end and snooze count, a log of recorded actions, and a string key/value table. Callers
 * reach it through get, which builds the single instance on the application context. The helper
 * opens the file in device-protected storage and creates or upgrades the schema there. Writers are
 * synchronized on the instance, so a read-then-write such as upsert is not interleaved with
 * another synchronized write, but readers take no lock.
 */
package io.soltavio.kumu.engine.store

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

/**
 * The engine's own store: each alarm's JSON plus its device-side fire state, a history of what
 * happened, and engine-private settings.
 *
 * Lives in device-protected storage so it's readable before first unlock.
 */
class EngineDb private constructor(context: Context) :
  SQLiteOpenHelper(
    context.createDeviceProtectedStorageContext(),
    NAME,
    null,
    VERSION,
  ) {

  /**
   * Builds the version 3 schema directly, so a new install never runs onUpgrade.
   */
  override fun onCreate(db: SQLiteDatabase) {
    // code is an autoincrementing integer separate from the text id. It survives JSON updates and
    // is what byCode looks up.
    db.execSQL(
      "CREATE TABLE alarms (" +
        "code INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "id TEXT NOT NULL UNIQUE, " +
        "json TEXT NOT NULL, " +
        "next_fire INTEGER, " +
        "snooze_until INTEGER, " +
        "snooze_count INTEGER NOT NULL DEFAULT 0)",
    )
    db.execSQL(
      "CREATE TABLE history (" +
        "row INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "alarm_id TEXT NOT NULL, " +
        "name TEXT NOT NULL, " +
        "scheduled_for INTEGER, " +
        "at INTEGER NOT NULL, " +
        "action TEXT NOT NULL)",
    )
    // Serves both the newest-first sort in history and the at-based trim in addHistory.
    db.execSQL("CREATE INDEX history_at ON history(at)")
    createSettings(db)
  }

  private fun createSettings(db: SQLiteDatabase) {
    // Engine-private key/values.
    db.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
  }

  /**
   * The steps run in order and add up: a version 1 database gets the snooze_count column and then
   * the settings table, while a version 2 database gets only the settings table.
   */
  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    if (oldVersion < 2) {
      // Per-alarm snooze count.
      db.execSQL(
        "ALTER TABLE alarms ADD COLUMN snooze_count INTEGER NOT NULL DEFAULT 0",
      )
    }
    if (oldVersion < 3) {
      createSettings(db)
    }
  }

  /** Insert or update an alarm's JSON; an existing row keeps its code. */
  @Synchronized
  fun upsert(id: String, json: JSONObject): AlarmRow {
    // Looked up first so an existing row is updated in place rather than replaced, which would
    // give it a new code.
    val existing = byId(id)
    val values = ContentValues().apply {
      put("id", id)
      put("json", json.toString())
    }
    if (existing == null) {
      writableDatabase.insertOrThrow("alarms", null, values)
    } else {
      // Only id and json are written, so next_fire, snooze_until and snooze_count keep their
      // stored values.
      writableDatabase.update("alarms", values, "id = ?", arrayOf(id))
    }
    // Re-read so the caller gets the code the insert assigned. If the row is missing here,
    // checkNotNull throws.
    return checkNotNull(byId(id))
  }

  @Synchronized
  fun update(id: String, json: JSONObject): Int {
    val values = ContentValues().apply { put("json", json.toString()) }
    // Returns the number of rows changed, which is 0 when no alarm has this id. Unlike upsert, it
    // never inserts.
    return writableDatabase.update("alarms", values, "id = ?", arrayOf(id))
  }

  @Synchronized
  fun setTimes(id: String, nextFire: Long?, snoozeUntil: Long?) {
    val values = ContentValues().apply {
      // A null argument writes SQL NULL, which clears the stored time rather than leaving it
      // unchanged.
      put("next_fire", nextFire)
      put("snooze_until", snoozeUntil)
    }
    writableDatabase.update("alarms", values, "id = ?", arrayOf(id))
  }

  /** Stored per alarm so the count survives process death and reboot. */
  @Synchronized
  fun setSnoozeCount(id: String, count: Int) {
    val values = ContentValues().apply { put("snooze_count", count) }
    writableDatabase.update("alarms", values, "id = ?", arrayOf(id))
  }

  // --- engine settings -----------------------------------------------------

  fun setting(key: String): String? = readableDatabase
    .query("settings", arrayOf("value"), "key = ?", arrayOf(key), null, null, null)
    .use { if (it.moveToNext()) it.getString(0) else null }

  @Synchronized
  fun setSetting(key: String, value: String?) {
    // A null value removes the key, so setting returns null for it afterwards.
    if (value == null) {
      writableDatabase.delete("settings", "key = ?", arrayOf(key))
    } else {
      val values = ContentValues().apply {
        put("key", key)
        put("value", value)
      }
      // CONFLICT_REPLACE on the key primary key overwrites an existing value instead of failing.
      writableDatabase.insertWithOnConflict(
        "settings", null, values, SQLiteDatabase.CONFLICT_REPLACE,
      )
    }
  }

  /**
   * Removes only the alarms row, leaving history rows with this alarm_id in place. Returns the
   * count removed.
   */
  @Synchronized
  fun delete(id: String): Int = writableDatabase.delete("alarms", "id = ?", arrayOf(id))

  fun byId(id: String): AlarmRow? = query("id = ?", arrayOf(id)).firstOrNull()

  fun byCode(code: Int): AlarmRow? = query("code = ?", arrayOf(code.toString())).firstOrNull()

  fun all(): List<AlarmRow> = query(null, null)

  // --- history -------------------------------------------------------------

  /** Append one history row, then trim rows older than [HISTORY_KEEP_MS] before this one. */
  @Synchronized
  fun addHistory(entry: HistoryRow) {
    writableDatabase.insert(
      "history",
      null,
      ContentValues().apply {
        put("alarm_id", entry.alarmId)
        put("name", entry.name)
        put("scheduled_for", entry.scheduledFor)
        put("at", entry.at)
        put("action", entry.action)
      },
    )
    // The cutoff is measured from the new entry's at, not the clock. With at equal to 100 days in
    // ms, rows older than day 10 are removed. The new row always survives, since its at is never
    // below at minus the window.
    val cutoff = entry.at - HISTORY_KEEP_MS
    writableDatabase.delete("history", "at < ?", arrayOf(cutoff.toString()))
  }

  /** Newest first, capped. */
  fun history(limit: Int): List<HistoryRow> =
    readableDatabase
      .query("history", null, null, null, null, null, "at DESC", limit.toString())
      .use { c ->
        buildList {
          while (c.moveToNext()) {
            add(
              HistoryRow(
                alarmId = c.getString(c.getColumnIndexOrThrow("alarm_id")),
                name = c.getString(c.getColumnIndexOrThrow("name")),
                scheduledFor = c.getColumnIndexOrThrow("scheduled_for").let {
                  // scheduled_for may be NULL, so it is checked before reading and mapped to null.
                  if (c.isNull(it)) null else c.getLong(it)
                },
                at = c.getLong(c.getColumnIndexOrThrow("at")),
                action = c.getString(c.getColumnIndexOrThrow("action")),
              ),
            )
          }
        }
      }

  private fun query(where: String?, args: Array<String>?): List<AlarmRow> =
    readableDatabase.query("alarms", null, where, args, null, null, "code").use { c ->
      buildList {
        // The positions of the nullable time columns are found once, outside the loop.
        val nextIdx = c.getColumnIndexOrThrow("next_fire")
        val snoozeIdx = c.getColumnIndexOrThrow("snooze_until")
        while (c.moveToNext()) {
          // Building the JSONObject throws JSONException if the stored text is not a valid JSON
          // object.
          add(
            AlarmRow(
              code = c.getInt(c.getColumnIndexOrThrow("code")),
              id = c.getString(c.getColumnIndexOrThrow("id")),
              json = JSONObject(c.getString(c.getColumnIndexOrThrow("json"))),
              nextFire = if (c.isNull(nextIdx)) null else c.getLong(nextIdx),
              snoozeUntil = if (c.isNull(snoozeIdx)) null else c.getLong(snoozeIdx),
              snoozeCount = c.getInt(c.getColumnIndexOrThrow("snooze_count")),
            ),
          )
        }
      }
    }

  companion object {
    private const val NAME = "kumu-engine.db"
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the database's old version.
     */
    private const val VERSION = 3

    /** Ninety days of history retention, then trimmed away. */
    private const val HISTORY_KEEP_MS = 90L * 24 * 60 * 60 * 1000

    @Volatile
    private var instance: EngineDb? = null

    /**
     * Double-checked locking: the volatile read skips the lock once the instance is set, and the
     * second check inside synchronized stops two threads from creating two helpers.
     */
    fun get(context: Context): EngineDb = instance ?: synchronized(this) {
      instance ?: EngineDb(context.applicationContext).also { instance = it }
    }
  }
}
