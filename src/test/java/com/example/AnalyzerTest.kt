package com.example

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.example.analyzer.AudioBpmDetector
import com.example.analyzer.AudioDecoder
import com.example.analyzer.AudioFeatureAnalyzer
import com.example.analyzer.AudioMetadataExtractor
import com.example.analyzer.SongScanEngine
import com.example.analyzer.SongScanResampler
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyzerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private fun file(name: String) = File(context.cacheDir, name)
    private fun uri(file: File) = Uri.fromFile(file)

    @Test
    fun bpmTagInRangeWins_elseTheAudioIsEstimated_andNoAudioTrackGives120() {
        assertEquals(128.0, AudioBpmDetector.detectBpmFromAudio(context, uri(writeId3Bpm(file("tagged.mp3"), "128")), 0), 0.0)
        val song = AudioFeatureAnalyzer.writeTestSong(context)
        assertEquals(124.0, AudioBpmDetector.detectBpmFromAudio(context, uri(song), 100_600), 3.0)
        assertEquals(120.0, AudioBpmDetector.detectBpmFromAudio(context, uri(writeId3Bpm(file("fast.mp3"), "300")), 0), 0.0)
    }

    @Test
    fun id3TagWithAFrameOver15BytesOrABpmOutside40To240IsIgnored() {
        assertNull(AudioBpmDetector.readId3BpmTag(context, uri(writeId3Bpm(file("long.mp3"), "128", frameSize = 16))))
        assertNull(AudioBpmDetector.readId3BpmTag(context, uri(writeId3Bpm(file("slow.mp3"), "39"))))
    }

    @Test
    fun engineFindsTempoKeyAndStructureOfTheTestSong() {
        val result = SongScanEngine.analyze(SongScanEngine.synthTestSong())
        assertEquals(124, result.tempo.bpm)
        assertEquals("A Minor", result.key.name)
        assertEquals("8A", result.key.camelot)
        val labels = result.structure!!.sections.map { it.label }
        assertEquals("Intro", labels.first())
        assertEquals("Outro", labels.last())
        assertTrue(labels.toString(), labels.count { it == "Chorus" } >= 2)
    }

    @Test
    fun resamplerAveragesPairsAndCarriesTheFractionalStepAcrossPushes() {
        val halved = SongScanResampler(22050).apply { setInputRate(44100); listOf(0f, 1f, 2f, 3f).forEach(::push) }
        assertArrayEquals(floatArrayOf(0.5f, 2.5f), halved.result(), 0f)
        val twoThirds = SongScanResampler(2).apply { setInputRate(3); listOf(1f, 3f, 5f, 7f, 9f).forEach(::push) }
        assertArrayEquals(floatArrayOf(2f, 5f, 8f), twoThirds.result(), 0f)
    }

    @Test
    fun decoderRejectsAFileWithNoAudioTrackAndAudioUnderOneSecond() {
        val noAudio = file("text.mp3").apply { writeText("not audio") }
        assertEquals("No audio track found in this file.",
            assertThrows(IllegalArgumentException::class.java) { AudioDecoder.decode(context, uri(noAudio)) }.message)
        val short = writeToneWav(file("short.wav"), 0.5)
        assertEquals("This audio is too short to analyse.",
            assertThrows(IllegalArgumentException::class.java) { AudioDecoder.decode(context, uri(short)) }.message)
    }

    @Test
    fun metadataOfAFileWithNoTagsFallsBackToItsNameAndUnknownArtist() {
        val meta = AudioMetadataExtractor.extract(context, uri(writeToneWav(file("my_song.wav"), 2.0)))
        assertEquals(AudioMetadataExtractor.Metadata("my_song", "Unknown artist", 2_000, "WAV", 22050, 352), meta)
    }
}
