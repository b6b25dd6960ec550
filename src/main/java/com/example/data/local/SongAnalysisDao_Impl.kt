package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.model.SongSection
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST"])
public class SongAnalysisDao_Impl(
  __db: RoomDatabase,
) : SongAnalysisDao {
  /**
   * Database that every adapter call, flow and one-shot query in this class runs against; set in
   * init from the constructor parameter of the same name.
   */
  private val __db: RoomDatabase

  /**
   * Single converter instance shared by the write adapters and the three read paths. The
   * fromStringList/toStringList, fromSectionsList/toSectionsList and fromFloatList/toFloatList
   * pairs must be inverses, or a row changes when it is read back after a write.
   */
  private val __converters: Converters = Converters()

  /**
   * Insert-or-replace adapter used only by insertAnalysis; it binds all 22 columns in the order of
   * its column list.
   */
  private val __insertAdapterOfSongAnalysisEntity: EntityInsertAdapter<SongAnalysisEntity>

  /**
   * Delete adapter that matches rows by id alone; no other field of the entity is read.
   */
  private val __deleteAdapterOfSongAnalysisEntity: EntityDeleteOrUpdateAdapter<SongAnalysisEntity>

  /**
   * Update adapter that rewrites every column of the row whose id equals entity.id.
   */
  private val __updateAdapterOfSongAnalysisEntity: EntityDeleteOrUpdateAdapter<SongAnalysisEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSongAnalysisEntity = object : EntityInsertAdapter<SongAnalysisEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, so the key is left for the database to assign.
      // For example, id 0 inserts a fresh row, while id 7 replaces an existing row 7 because of OR
      // REPLACE. Any change to this column list must be mirrored in bind and in the update
      // statement.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `song_analyses` (`id`,`title`,`artist`,`durationMs`,`bpm`,`key`,`camelotCode`,`genre`,`subgenres`,`mood`,`energyScore`,`danceability`,`timeSignature`,`sections`,`waveformPoints`,`chords`,`sourceUri`,`fileFormat`,`sampleRate`,`bitrateKbps`,`analyzedTimestamp`,`arrangementNotes`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Positions 1 to 22 follow the column list above one for one; moving a bind call shifts
      // values into the wrong columns without raising an error.
      protected override fun bind(statement: SQLiteStatement, entity: SongAnalysisEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.artist)
        statement.bindLong(4, entity.durationMs)
        statement.bindDouble(5, entity.bpm)
        statement.bindText(6, entity.key)
        statement.bindText(7, entity.camelotCode)
        statement.bindText(8, entity.genre)
        // Lists have no SQLite type, so each list is turned into a single text value before
        // binding; the read paths reverse this with the matching to* converter.
        val _tmp: String = __converters.fromStringList(entity.subgenres)
        statement.bindText(9, _tmp)
        statement.bindText(10, entity.mood)
        // Float scores are widened to Double for binding. On read, getDouble(...).toFloat()
        // narrows them back, and float to double to float is exact, so 0.7f returns as 0.7f.
        statement.bindDouble(11, entity.energyScore.toDouble())
        statement.bindDouble(12, entity.danceability.toDouble())
        statement.bindText(13, entity.timeSignature)
        val _tmp_1: String = __converters.fromSectionsList(entity.sections)
        statement.bindText(14, _tmp_1)
        val _tmp_2: String = __converters.fromFloatList(entity.waveformPoints)
        statement.bindText(15, _tmp_2)
        val _tmp_3: String = __converters.fromStringList(entity.chords)
        statement.bindText(16, _tmp_3)
        // sourceUri is the only nullable field, so it alone gets the bindNull branch; every other
        // bind passes a non-null value.
        val _tmpSourceUri: String? = entity.sourceUri
        if (_tmpSourceUri == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpSourceUri)
        }
        statement.bindText(18, entity.fileFormat)
        // Int fields are bound as Long; the read paths narrow them with toInt(), so 44100 goes in
        // and comes back as 44100.
        statement.bindLong(19, entity.sampleRate.toLong())
        statement.bindLong(20, entity.bitrateKbps.toLong())
        statement.bindLong(21, entity.analyzedTimestamp)
        statement.bindText(22, entity.arrangementNotes)
      }
    }
    this.__deleteAdapterOfSongAnalysisEntity = object : EntityDeleteOrUpdateAdapter<SongAnalysisEntity>() {
      // Matches by primary key only, so an entity whose other fields are stale still deletes the
      // stored row.
      protected override fun createQuery(): String = "DELETE FROM `song_analyses` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SongAnalysisEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfSongAnalysisEntity = object : EntityDeleteOrUpdateAdapter<SongAnalysisEntity>() {
      // OR ABORT makes a constraint violation fail the statement instead of replacing rows. The id
      // in the SET list is written back to the same value because the WHERE clause uses the same
      // entity.id. If no row has that id, nothing changes.
      protected override fun createQuery(): String = "UPDATE OR ABORT `song_analyses` SET `id` = ?,`title` = ?,`artist` = ?,`durationMs` = ?,`bpm` = ?,`key` = ?,`camelotCode` = ?,`genre` = ?,`subgenres` = ?,`mood` = ?,`energyScore` = ?,`danceability` = ?,`timeSignature` = ?,`sections` = ?,`waveformPoints` = ?,`chords` = ?,`sourceUri` = ?,`fileFormat` = ?,`sampleRate` = ?,`bitrateKbps` = ?,`analyzedTimestamp` = ?,`arrangementNotes` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SongAnalysisEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.artist)
        statement.bindLong(4, entity.durationMs)
        statement.bindDouble(5, entity.bpm)
        statement.bindText(6, entity.key)
        statement.bindText(7, entity.camelotCode)
        statement.bindText(8, entity.genre)
        val _tmp: String = __converters.fromStringList(entity.subgenres)
        statement.bindText(9, _tmp)
        statement.bindText(10, entity.mood)
        statement.bindDouble(11, entity.energyScore.toDouble())
        statement.bindDouble(12, entity.danceability.toDouble())
        statement.bindText(13, entity.timeSignature)
        val _tmp_1: String = __converters.fromSectionsList(entity.sections)
        statement.bindText(14, _tmp_1)
        val _tmp_2: String = __converters.fromFloatList(entity.waveformPoints)
        statement.bindText(15, _tmp_2)
        val _tmp_3: String = __converters.fromStringList(entity.chords)
        statement.bindText(16, _tmp_3)
        val _tmpSourceUri: String? = entity.sourceUri
        if (_tmpSourceUri == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpSourceUri)
        }
        statement.bindText(18, entity.fileFormat)
        statement.bindLong(19, entity.sampleRate.toLong())
        statement.bindLong(20, entity.bitrateKbps.toLong())
        statement.bindLong(21, entity.analyzedTimestamp)
        statement.bindText(22, entity.arrangementNotes)
        // The 23rd placeholder is the WHERE key. It repeats entity.id, so the row is found by the
        // key it already has.
        statement.bindLong(23, entity.id)
      }
    }
  }

  /**
   * In performSuspending, false marks the connection as writable and true wraps the work in a
   * transaction. insertAndReturnId returns the row id that was written, which for an id of 0 is
   * the newly assigned key.
   */
  public override suspend fun insertAnalysis(entity: SongAnalysisEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfSongAnalysisEntity.insertAndReturnId(_connection, entity)
    _result
  }

  /**
   * handle returns how many rows matched, but that count is dropped here. Deleting an entity that
   * is not stored is a silent no-op.
   */
  public override suspend fun deleteAnalysis(entity: SongAnalysisEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfSongAnalysisEntity.handle(_connection, entity)
  }

  /**
   * Runs as a writable transaction like insertAnalysis. A missing row updates zero rows and raises
   * no error.
   */
  public override suspend fun updateAnalysis(entity: SongAnalysisEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfSongAnalysisEntity.handle(_connection, entity)
  }

  public override fun getAllAnalyses(): Flow<List<SongAnalysisEntity>> {
    // Newest analyses come first, ordered by analyzedTimestamp descending.
    val _sql: String = "SELECT * FROM song_analyses ORDER BY analyzedTimestamp DESC"
    // The flow watches the song_analyses table and re-runs this block after writes to it. Each
    // emission prepares and closes its own statement, so no statement outlives one run.
    return createFlow(__db, false, arrayOf("song_analyses")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when a column lookup or a converter throws
      // partway through the rows.
      try {
        // Indices are resolved by name from the result of SELECT *, so a renamed or missing column
        // throws here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfBpm: Int = getColumnIndexOrThrow(_stmt, "bpm")
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfCamelotCode: Int = getColumnIndexOrThrow(_stmt, "camelotCode")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfSubgenres: Int = getColumnIndexOrThrow(_stmt, "subgenres")
        val _columnIndexOfMood: Int = getColumnIndexOrThrow(_stmt, "mood")
        val _columnIndexOfEnergyScore: Int = getColumnIndexOrThrow(_stmt, "energyScore")
        val _columnIndexOfDanceability: Int = getColumnIndexOrThrow(_stmt, "danceability")
        val _columnIndexOfTimeSignature: Int = getColumnIndexOrThrow(_stmt, "timeSignature")
        val _columnIndexOfSections: Int = getColumnIndexOrThrow(_stmt, "sections")
        val _columnIndexOfWaveformPoints: Int = getColumnIndexOrThrow(_stmt, "waveformPoints")
        val _columnIndexOfChords: Int = getColumnIndexOrThrow(_stmt, "chords")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
        val _columnIndexOfFileFormat: Int = getColumnIndexOrThrow(_stmt, "fileFormat")
        val _columnIndexOfSampleRate: Int = getColumnIndexOrThrow(_stmt, "sampleRate")
        val _columnIndexOfBitrateKbps: Int = getColumnIndexOrThrow(_stmt, "bitrateKbps")
        val _columnIndexOfAnalyzedTimestamp: Int = getColumnIndexOrThrow(_stmt, "analyzedTimestamp")
        val _columnIndexOfArrangementNotes: Int = getColumnIndexOrThrow(_stmt, "arrangementNotes")
        val _result: MutableList<SongAnalysisEntity> = mutableListOf()
        // step() advances one row per call and returns false when the rows run out. An empty table
        // yields an empty list, not null.
        while (_stmt.step()) {
          val _item: SongAnalysisEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpArtist: String
          _tmpArtist = _stmt.getText(_columnIndexOfArtist)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpBpm: Double
          _tmpBpm = _stmt.getDouble(_columnIndexOfBpm)
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpCamelotCode: String
          _tmpCamelotCode = _stmt.getText(_columnIndexOfCamelotCode)
          val _tmpGenre: String
          _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          val _tmp: String
          // getText is called without a null check on every column except sourceUri, so these
          // columns are expected to hold non-null values.
          _tmp = _stmt.getText(_columnIndexOfSubgenres)
          val _tmpSubgenres: List<String>
          _tmpSubgenres = __converters.toStringList(_tmp)
          val _tmpMood: String
          _tmpMood = _stmt.getText(_columnIndexOfMood)
          val _tmpEnergyScore: Float
          _tmpEnergyScore = _stmt.getDouble(_columnIndexOfEnergyScore).toFloat()
          val _tmpDanceability: Float
          _tmpDanceability = _stmt.getDouble(_columnIndexOfDanceability).toFloat()
          val _tmpTimeSignature: String
          _tmpTimeSignature = _stmt.getText(_columnIndexOfTimeSignature)
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfSections)
          val _tmpSections: List<SongSection>
          // The sections text is parsed back into SongSection objects here. If the stored text
          // cannot be parsed, the error surfaces from the flow.
          _tmpSections = __converters.toSectionsList(_tmp_1)
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfWaveformPoints)
          val _tmpWaveformPoints: List<Float>
          _tmpWaveformPoints = __converters.toFloatList(_tmp_2)
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfChords)
          val _tmpChords: List<String>
          _tmpChords = __converters.toStringList(_tmp_3)
          val _tmpSourceUri: String?
          if (_stmt.isNull(_columnIndexOfSourceUri)) {
            _tmpSourceUri = null
          } else {
            _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
          }
          val _tmpFileFormat: String
          _tmpFileFormat = _stmt.getText(_columnIndexOfFileFormat)
          val _tmpSampleRate: Int
          // The value is read as a Long and narrowed with toInt(); a stored value outside the Int
          // range would wrap rather than fail.
          _tmpSampleRate = _stmt.getLong(_columnIndexOfSampleRate).toInt()
          val _tmpBitrateKbps: Int
          _tmpBitrateKbps = _stmt.getLong(_columnIndexOfBitrateKbps).toInt()
          val _tmpAnalyzedTimestamp: Long
          _tmpAnalyzedTimestamp = _stmt.getLong(_columnIndexOfAnalyzedTimestamp)
          val _tmpArrangementNotes: String
          _tmpArrangementNotes = _stmt.getText(_columnIndexOfArrangementNotes)
          // Constructor arguments are positional and must follow SongAnalysisEntity's parameter
          // order; two adjacent String or Float fields swapped here would still compile.
          _item = SongAnalysisEntity(_tmpId,_tmpTitle,_tmpArtist,_tmpDurationMs,_tmpBpm,_tmpKey,_tmpCamelotCode,_tmpGenre,_tmpSubgenres,_tmpMood,_tmpEnergyScore,_tmpDanceability,_tmpTimeSignature,_tmpSections,_tmpWaveformPoints,_tmpChords,_tmpSourceUri,_tmpFileFormat,_tmpSampleRate,_tmpBitrateKbps,_tmpAnalyzedTimestamp,_tmpArrangementNotes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAnalysisById(id: Long): SongAnalysisEntity? {
    val _sql: String = "SELECT * FROM song_analyses WHERE id = ? LIMIT 1"
    // Here true marks the work as read-only and false means no transaction. A single SELECT needs
    // neither, unlike the write methods.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id fills the only placeholder, so getAnalysisById(5) runs SELECT * ... WHERE id = 5
        // LIMIT 1.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfBpm: Int = getColumnIndexOrThrow(_stmt, "bpm")
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfCamelotCode: Int = getColumnIndexOrThrow(_stmt, "camelotCode")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfSubgenres: Int = getColumnIndexOrThrow(_stmt, "subgenres")
        val _columnIndexOfMood: Int = getColumnIndexOrThrow(_stmt, "mood")
        val _columnIndexOfEnergyScore: Int = getColumnIndexOrThrow(_stmt, "energyScore")
        val _columnIndexOfDanceability: Int = getColumnIndexOrThrow(_stmt, "danceability")
        val _columnIndexOfTimeSignature: Int = getColumnIndexOrThrow(_stmt, "timeSignature")
        val _columnIndexOfSections: Int = getColumnIndexOrThrow(_stmt, "sections")
        val _columnIndexOfWaveformPoints: Int = getColumnIndexOrThrow(_stmt, "waveformPoints")
        val _columnIndexOfChords: Int = getColumnIndexOrThrow(_stmt, "chords")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
        val _columnIndexOfFileFormat: Int = getColumnIndexOrThrow(_stmt, "fileFormat")
        val _columnIndexOfSampleRate: Int = getColumnIndexOrThrow(_stmt, "sampleRate")
        val _columnIndexOfBitrateKbps: Int = getColumnIndexOrThrow(_stmt, "bitrateKbps")
        val _columnIndexOfAnalyzedTimestamp: Int = getColumnIndexOrThrow(_stmt, "analyzedTimestamp")
        val _columnIndexOfArrangementNotes: Int = getColumnIndexOrThrow(_stmt, "arrangementNotes")
        val _result: SongAnalysisEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpArtist: String
          _tmpArtist = _stmt.getText(_columnIndexOfArtist)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpBpm: Double
          _tmpBpm = _stmt.getDouble(_columnIndexOfBpm)
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpCamelotCode: String
          _tmpCamelotCode = _stmt.getText(_columnIndexOfCamelotCode)
          val _tmpGenre: String
          _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfSubgenres)
          val _tmpSubgenres: List<String>
          _tmpSubgenres = __converters.toStringList(_tmp)
          val _tmpMood: String
          _tmpMood = _stmt.getText(_columnIndexOfMood)
          val _tmpEnergyScore: Float
          _tmpEnergyScore = _stmt.getDouble(_columnIndexOfEnergyScore).toFloat()
          val _tmpDanceability: Float
          _tmpDanceability = _stmt.getDouble(_columnIndexOfDanceability).toFloat()
          val _tmpTimeSignature: String
          _tmpTimeSignature = _stmt.getText(_columnIndexOfTimeSignature)
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfSections)
          val _tmpSections: List<SongSection>
          _tmpSections = __converters.toSectionsList(_tmp_1)
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfWaveformPoints)
          val _tmpWaveformPoints: List<Float>
          _tmpWaveformPoints = __converters.toFloatList(_tmp_2)
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfChords)
          val _tmpChords: List<String>
          _tmpChords = __converters.toStringList(_tmp_3)
          val _tmpSourceUri: String?
          if (_stmt.isNull(_columnIndexOfSourceUri)) {
            _tmpSourceUri = null
          } else {
            _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
          }
          val _tmpFileFormat: String
          _tmpFileFormat = _stmt.getText(_columnIndexOfFileFormat)
          val _tmpSampleRate: Int
          _tmpSampleRate = _stmt.getLong(_columnIndexOfSampleRate).toInt()
          val _tmpBitrateKbps: Int
          _tmpBitrateKbps = _stmt.getLong(_columnIndexOfBitrateKbps).toInt()
          val _tmpAnalyzedTimestamp: Long
          _tmpAnalyzedTimestamp = _stmt.getLong(_columnIndexOfAnalyzedTimestamp)
          val _tmpArrangementNotes: String
          _tmpArrangementNotes = _stmt.getText(_columnIndexOfArrangementNotes)
          _result = SongAnalysisEntity(_tmpId,_tmpTitle,_tmpArtist,_tmpDurationMs,_tmpBpm,_tmpKey,_tmpCamelotCode,_tmpGenre,_tmpSubgenres,_tmpMood,_tmpEnergyScore,_tmpDanceability,_tmpTimeSignature,_tmpSections,_tmpWaveformPoints,_tmpChords,_tmpSourceUri,_tmpFileFormat,_tmpSampleRate,_tmpBitrateKbps,_tmpAnalyzedTimestamp,_tmpArrangementNotes)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun searchAnalyses(query: String): Flow<List<SongAnalysisEntity>> {
    // Each '%' || ? || '%' wraps the search text in wildcards, so "rock" matches a genre of "Hard
    // Rock". SQLite's LIKE ignores ASCII case by default. A % or _ typed by the user also acts as
    // a wildcard, and an empty query matches every row.
    val _sql: String = "SELECT * FROM song_analyses WHERE title LIKE '%' || ? || '%' OR artist LIKE '%' || ? || '%' OR genre LIKE '%' || ? || '%' ORDER BY analyzedTimestamp DESC"
    return createFlow(__db, false, arrayOf("song_analyses")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The same text is bound to each of the three placeholders, one for title, one for artist
        // and one for genre. A new searchable column needs both another LIKE clause and another
        // bind.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, query)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfBpm: Int = getColumnIndexOrThrow(_stmt, "bpm")
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfCamelotCode: Int = getColumnIndexOrThrow(_stmt, "camelotCode")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfSubgenres: Int = getColumnIndexOrThrow(_stmt, "subgenres")
        val _columnIndexOfMood: Int = getColumnIndexOrThrow(_stmt, "mood")
        val _columnIndexOfEnergyScore: Int = getColumnIndexOrThrow(_stmt, "energyScore")
        val _columnIndexOfDanceability: Int = getColumnIndexOrThrow(_stmt, "danceability")
        val _columnIndexOfTimeSignature: Int = getColumnIndexOrThrow(_stmt, "timeSignature")
        val _columnIndexOfSections: Int = getColumnIndexOrThrow(_stmt, "sections")
        val _columnIndexOfWaveformPoints: Int = getColumnIndexOrThrow(_stmt, "waveformPoints")
        val _columnIndexOfChords: Int = getColumnIndexOrThrow(_stmt, "chords")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
        val _columnIndexOfFileFormat: Int = getColumnIndexOrThrow(_stmt, "fileFormat")
        val _columnIndexOfSampleRate: Int = getColumnIndexOrThrow(_stmt, "sampleRate")
        val _columnIndexOfBitrateKbps: Int = getColumnIndexOrThrow(_stmt, "bitrateKbps")
        val _columnIndexOfAnalyzedTimestamp: Int = getColumnIndexOrThrow(_stmt, "analyzedTimestamp")
        val _columnIndexOfArrangementNotes: Int = getColumnIndexOrThrow(_stmt, "arrangementNotes")
        val _result: MutableList<SongAnalysisEntity> = mutableListOf()
        // Rows are mapped the same way as in getAllAnalyses; the flow emits a new list whenever
        // song_analyses changes, even if the change does not touch matching rows.
        while (_stmt.step()) {
          val _item: SongAnalysisEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpArtist: String
          _tmpArtist = _stmt.getText(_columnIndexOfArtist)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpBpm: Double
          _tmpBpm = _stmt.getDouble(_columnIndexOfBpm)
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpCamelotCode: String
          _tmpCamelotCode = _stmt.getText(_columnIndexOfCamelotCode)
          val _tmpGenre: String
          _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfSubgenres)
          val _tmpSubgenres: List<String>
          _tmpSubgenres = __converters.toStringList(_tmp)
          val _tmpMood: String
          _tmpMood = _stmt.getText(_columnIndexOfMood)
          val _tmpEnergyScore: Float
          _tmpEnergyScore = _stmt.getDouble(_columnIndexOfEnergyScore).toFloat()
          val _tmpDanceability: Float
          _tmpDanceability = _stmt.getDouble(_columnIndexOfDanceability).toFloat()
          val _tmpTimeSignature: String
          _tmpTimeSignature = _stmt.getText(_columnIndexOfTimeSignature)
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfSections)
          val _tmpSections: List<SongSection>
          _tmpSections = __converters.toSectionsList(_tmp_1)
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfWaveformPoints)
          val _tmpWaveformPoints: List<Float>
          _tmpWaveformPoints = __converters.toFloatList(_tmp_2)
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfChords)
          val _tmpChords: List<String>
          _tmpChords = __converters.toStringList(_tmp_3)
          val _tmpSourceUri: String?
          if (_stmt.isNull(_columnIndexOfSourceUri)) {
            _tmpSourceUri = null
          } else {
            _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
          }
          val _tmpFileFormat: String
          _tmpFileFormat = _stmt.getText(_columnIndexOfFileFormat)
          val _tmpSampleRate: Int
          _tmpSampleRate = _stmt.getLong(_columnIndexOfSampleRate).toInt()
          val _tmpBitrateKbps: Int
          _tmpBitrateKbps = _stmt.getLong(_columnIndexOfBitrateKbps).toInt()
          val _tmpAnalyzedTimestamp: Long
          _tmpAnalyzedTimestamp = _stmt.getLong(_columnIndexOfAnalyzedTimestamp)
          val _tmpArrangementNotes: String
          _tmpArrangementNotes = _stmt.getText(_columnIndexOfArrangementNotes)
          _item = SongAnalysisEntity(_tmpId,_tmpTitle,_tmpArtist,_tmpDurationMs,_tmpBpm,_tmpKey,_tmpCamelotCode,_tmpGenre,_tmpSubgenres,_tmpMood,_tmpEnergyScore,_tmpDanceability,_tmpTimeSignature,_tmpSections,_tmpWaveformPoints,_tmpChords,_tmpSourceUri,_tmpFileFormat,_tmpSampleRate,_tmpBitrateKbps,_tmpAnalyzedTimestamp,_tmpArrangementNotes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes by key without loading the entity first, inside a writable transaction. An id with no
   * row deletes nothing and raises no error.
   */
  public override suspend fun deleteById(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM song_analyses WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      // For a DELETE, one step() executes the statement; it produces no rows, so the return value
      // is ignored.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Returns an empty list because the only converter is constructed in this class, so nothing
     * has to be supplied to the database builder for it.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
