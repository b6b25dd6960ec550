package com.example

import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AppDatabase
import com.example.data.local.SongAnalysisEntity
import com.example.data.model.SectionType
import com.example.data.model.SongAnalysis
import com.example.data.model.SongSection
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val dao = AppDatabase.getInstance(ApplicationProvider.getApplicationContext()).songAnalysisDao()

    @After
    fun closeDatabase() = resetDatabase()

    @Test
    fun storesSearchesUpdatesAndDeletesAnalyses() = runBlocking {
        val first = analysis("Night Drive", "Neon Band", "Synthwave", analyzedAt = 1_000)
        val firstId = dao.insertAnalysis(SongAnalysisEntity.fromDomain(first))
        val secondId = dao.insertAnalysis(SongAnalysisEntity.fromDomain(analysis("Rain", "Quiet Trio", "Jazz", analyzedAt = 2_000)))

        val stored = dao.getAnalysisById(firstId)!!.toDomain()
        assertEquals(first.copy(id = firstId), stored)
        assertEquals(listOf(secondId, firstId), dao.getAllAnalyses().first().map { it.id })
        assertEquals(listOf(firstId), dao.searchAnalyses("neon").first().map { it.id })
        assertEquals(listOf(secondId), dao.searchAnalyses("jazz").first().map { it.id })

        dao.updateAnalysis(SongAnalysisEntity.fromDomain(stored.copy(bpm = 90.5)))
        assertEquals(90.5, dao.getAnalysisById(firstId)!!.bpm, 0.0)

        dao.deleteAnalysis(SongAnalysisEntity.fromDomain(stored))
        dao.deleteById(secondId)
        assertNull(dao.getAnalysisById(firstId))
        assertEquals(emptyList<SongAnalysisEntity>(), dao.getAllAnalyses().first())
    }
}

fun analysis(title: String, artist: String, genre: String, analyzedAt: Long) = SongAnalysis(
    title = title, artist = artist, durationMs = 200_000, bpm = 120.0, key = "A Minor", camelotCode = "8A",
    genre = genre, subgenres = listOf("120 BPM", "8A"), mood = "Upbeat", energyScore = 0.5f, danceability = 0.75f,
    sections = listOf(SongSection("Intro", SectionType.INTRO, 0, 10_000, 0.3f, "Quiet start", "Am - Dm")),
    waveformPoints = listOf(0.25f, 1f), chords = listOf("Am - Dm"), sourceUri = "file:///song.wav",
    analyzedTimestamp = analyzedAt, arrangementNotes = "• Note"
)

/** Closes the app's database singleton, so the next test opens one in its own files. */
fun resetDatabase() {
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
}
