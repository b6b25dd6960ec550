/*
 * Implements AppDatabase for the single song_analyses table. createOpenDelegate supplies the SQL
 * that creates, drops and validates the schema, and Room calls it when a connection opens. On a
 * fresh file it creates the tables; on later opens it compares the found table with the expected
 * column map. It also sets up the invalidation tracker on every open. createInvalidationTracker
 * watches only song_analyses for change notifications. songAnalysisDao lazily builds one
 * SongAnalysisDao_Impl bound to this database. No auto-migrations or specs are declared, so
 * version changes fall back to the destructive rebuild set in AppDatabase.
 */
package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Lazy, so the DAO is built on the first songAnalysisDao call and reused afterwards; lazy's
   * default mode synchronizes that creation.
   */
  private val _songAnalysisDao: Lazy<SongAnalysisDao> = lazy {
    SongAnalysisDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 matches the @Database version. The first hash is the identity hash written to
    // room_master_table and compared with the stored one on open to detect schema changes. The
    // second is passed as the legacy identity hash.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "bc62f7deba91384a3e93dc825c45b554", "92a9ad348ba51046a73f42a250cb519a") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The column names, types and NOT NULL flags must match the Column entries in
        // onValidateSchema exactly, or validation fails on open. AUTOINCREMENT keeps ids of
        // deleted rows from being reused.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `song_analyses` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `artist` TEXT NOT NULL, `durationMs` INTEGER NOT NULL, `bpm` REAL NOT NULL, `key` TEXT NOT NULL, `camelotCode` TEXT NOT NULL, `genre` TEXT NOT NULL, `subgenres` TEXT NOT NULL, `mood` TEXT NOT NULL, `energyScore` REAL NOT NULL, `danceability` REAL NOT NULL, `timeSignature` TEXT NOT NULL, `sections` TEXT NOT NULL, `waveformPoints` TEXT NOT NULL, `chords` TEXT NOT NULL, `sourceUri` TEXT, `fileFormat` TEXT NOT NULL, `sampleRate` INTEGER NOT NULL, `bitrateKbps` INTEGER NOT NULL, `analyzedTimestamp` INTEGER NOT NULL, `arrangementNotes` TEXT NOT NULL)")
        // Row 42 stores the identity hash that later opens compare against; INSERT OR REPLACE
        // overwrites it when the tables are recreated.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'bc62f7deba91384a3e93dc825c45b554')")
      }

      // Drops only the song table; room_master_table stays, and createAllTables rewrites its row.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `song_analyses`")
      }

      // No extra setup runs after the tables are first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts change tracking on each open so observers of song_analyses learn of writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Room's helper removes full-text-search sync triggers before a migration runs.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        // Expected columns keyed by name. Each Column gives the type affinity, the notNull flag,
        // the primary key position (1 for id, 0 otherwise) and no default value.
        val _columnsSongAnalyses: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSongAnalyses.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSongAnalyses.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSongAnalyses.put("artist", TableInfo.Column("artist", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSongAnalyses.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongAnalyses.put("bpm", TableInfo.Column("bpm", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSongAnalyses.put("key", TableInfo.Column("key", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSongAnalyses.put("camelotCode", TableInfo.Column("camelotCode", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongAnalyses.put("genre", TableInfo.Column("genre", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSongAnalyses.put("subgenres", TableInfo.Column("subgenres", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSongAnalyses.put("mood", TableInfo.Column("mood", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSongAnalyses.put("energyScore", TableInfo.Column("energyScore", "REAL", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongAnalyses.put("danceability", TableInfo.Column("danceability", "REAL", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongAnalyses.put("timeSignature", TableInfo.Column("timeSignature", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongAnalyses.put("sections", TableInfo.Column("sections", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSongAnalyses.put("waveformPoints", TableInfo.Column("waveformPoints", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongAnalyses.put("chords", TableInfo.Column("chords", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // false marks sourceUri as nullable, matching its TEXT column declared without NOT NULL.
        _columnsSongAnalyses.put("sourceUri", TableInfo.Column("sourceUri", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSongAnalyses.put("fileFormat", TableInfo.Column("fileFormat", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSongAnalyses.put("sampleRate", TableInfo.Column("sampleRate", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongAnalyses.put("bitrateKbps", TableInfo.Column("bitrateKbps", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongAnalyses.put("analyzedTimestamp", TableInfo.Column("analyzedTimestamp",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongAnalyses.put("arrangementNotes", TableInfo.Column("arrangementNotes", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // No foreign keys or indices are declared for this table.
        val _foreignKeysSongAnalyses: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSongAnalyses: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSongAnalyses: TableInfo = TableInfo("song_analyses", _columnsSongAnalyses,
            _foreignKeysSongAnalyses, _indicesSongAnalyses)
        // Reads what the open file actually holds for song_analyses, for comparison with the
        // expected description.
        val _existingSongAnalyses: TableInfo = read(connection, "song_analyses")
        // Any difference, such as a column whose NOT NULL flag differs, returns false with both
        // descriptions, so Room refuses to open against the wrong schema.
        if (!_infoSongAnalyses.equals(_existingSongAnalyses)) {
          return ValidationResult(false,
              "song_analyses(com.example.data.local.SongAnalysisEntity).\n Expected:\n" +
              _infoSongAnalyses + "\n Found:\n" + _existingSongAnalyses)
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // There are no shadow tables or views, so song_analyses is the only table name the tracker
    // reports changes for.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "song_analyses")
  }

  public override fun clearAllTables() {
    // false tells the clear that the table has no foreign keys, so it deletes the song_analyses
    // rows without handling foreign key constraints.
    super.performClear(false, "song_analyses")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Records the type converters SongAnalysisDao_Impl says it needs, so Room can check they were
    // supplied.
    _typeConvertersMap.put(SongAnalysisDao::class,
        SongAnalysisDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // Empty, because no auto-migration specs are declared.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same lazily created DAO on every call.
   */
  public override fun songAnalysisDao(): SongAnalysisDao = _songAnalysisDao.value
}
