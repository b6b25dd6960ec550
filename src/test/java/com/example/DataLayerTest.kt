package com.example

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AppDatabase
import com.example.data.local.Converters
import com.example.data.local.SongAnalysisEntity
import com.example.data.model.SectionType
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
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val dao = AppDatabase.getInstance(context).songAnalysisDao()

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

    @Test
    fun convertersRoundTripListsAndRecoverFromBadData() {
        val converters = Converters()
        val sections = analysis("Song", "Band", "Pop", analyzedAt = 0).sections
        assertEquals(sections, converters.toSectionsList(converters.fromSectionsList(sections)))
        assertEquals(listOf(0.25f, 1f), converters.toFloatList(converters.fromFloatList(listOf(0.25f, 1f))))
        assertEquals(listOf("a", "b c"), converters.toStringList(converters.fromStringList(listOf("a", "b c"))))
        assertEquals(SectionType.VERSE, converters.toSectionsList("""[{"name":"Drop","type":"DROP"}]""").single().type)
        assertEquals(listOf("A"), converters.toSectionsList("""[{"name":"A","type":"INTRO"},5]""").map { it.name })
    }
}
