package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.example.data.model.SongAnalysis
import com.example.data.model.SongSection

/**
 * With autoGenerate, the default id of 0 makes Room assign a new key on insert.
 */
@Entity(tableName = "song_analyses")
@TypeConverters(Converters::class)
data class SongAnalysisEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val artist: String,
    val durationMs: Long,
    val bpm: Double,
    val key: String,
    val camelotCode: String,
    val genre: String,
    val subgenres: List<String>,
    val mood: String,
    val energyScore: Float,
    val danceability: Float,
    val timeSignature: String,
    val sections: List<SongSection>,
    val waveformPoints: List<Float>,
    val chords: List<String>,
    val sourceUri: String?,
    val fileFormat: String,
    val sampleRate: Int,
    val bitrateKbps: Int,
    val analyzedTimestamp: Long,
    val arrangementNotes: String
) {
    /**
     * Builds the domain model from the stored columns, with the lists already decoded by
     * Converters.
     */
    fun toDomain(): SongAnalysis = SongAnalysis(
        id = id,
        title = title,
        artist = artist,
        durationMs = durationMs,
        bpm = bpm,
        key = key,
        camelotCode = camelotCode,
        genre = genre,
        subgenres = subgenres,
        mood = mood,
        energyScore = energyScore,
        danceability = danceability,
        timeSignature = timeSignature,
        sections = sections,
        waveformPoints = waveformPoints,
        chords = chords,
        sourceUri = sourceUri,
        fileFormat = fileFormat,
        sampleRate = sampleRate,
        bitrateKbps = bitrateKbps,
        analyzedTimestamp = analyzedTimestamp,
        arrangementNotes = arrangementNotes
    )

    companion object {
        // Keeps domain.id, so a new analysis with id 0 is inserted as a fresh row. An analysis
        // loaded from the database keeps its key, so insertAnalysis with REPLACE overwrites its
        // existing row.
        fun fromDomain(domain: SongAnalysis): SongAnalysisEntity = SongAnalysisEntity(
            id = domain.id,
            title = domain.title,
            artist = domain.artist,
            durationMs = domain.durationMs,
            bpm = domain.bpm,
            key = domain.key,
            camelotCode = domain.camelotCode,
            genre = domain.genre,
            subgenres = domain.subgenres,
            mood = domain.mood,
            energyScore = domain.energyScore,
            danceability = domain.danceability,
            timeSignature = domain.timeSignature,
            sections = domain.sections,
            waveformPoints = domain.waveformPoints,
            chords = domain.chords,
            sourceUri = domain.sourceUri,
            fileFormat = domain.fileFormat,
            sampleRate = domain.sampleRate,
            bitrateKbps = domain.bitrateKbps,
            analyzedTimestamp = domain.analyzedTimestamp,
            arrangementNotes = domain.arrangementNotes
        )
    }
}
