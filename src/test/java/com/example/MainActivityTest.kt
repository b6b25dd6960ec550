package com.example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.example.data.local.AppDatabase
import com.example.ui.MainViewModel
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h2600dp-mdpi")
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val viewModel get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]
    private val player get() = viewModel.audioPlayer
    private val dao get() = AppDatabase.getInstance(compose.activity).songAnalysisDao()

    @Before
    fun waitForTestSong() { waitFor { !viewModel.isAnalyzing.value && viewModel.currentAnalysis.value != null } }

    @After
    fun closeDatabase() = resetDatabase()

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(120_000) { condition() }
    private fun tag(tag: String): SemanticsNodeInteraction = compose.onNodeWithTag(tag)
    private fun tap(tag: String) = tag(tag).performScrollTo().performClick()
    private fun exists(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun historySize() = runBlocking { dao.getAllAnalyses().first().size }

    /** Loads the preset through its Load button and waits until it plays. */
    private fun loadPreset() {
        tap("preset_load_button_songscan_test_song")
        waitFor { !viewModel.isAnalyzing.value && player.isPlaying.value }
    }

    private fun analyzeLink(url: String) {
        tag("url_field").performTextInput(url)
        tap("analyze_url_button")
        waitFor { !viewModel.isAnalyzing.value }
    }

    @Test
    fun startAnalysesAndStoresTestSongWithoutPlaying() {
        tag("bpm_value").assertTextEquals("124.0 BPM")
        assertTrue(shows("Key: A Minor (8A)"))
        assertFalse(player.isPlaying.value)
        assertEquals(listOf("SongScan test song"), runBlocking { dao.getAllAnalyses().first().map { it.title } })

        // A second start shows the stored test song and stores no copy of it.
        val second = MainViewModel(compose.activity.application)
        waitFor { idle(50); second.currentAnalysis.value != null }
        assertEquals(viewModel.currentAnalysis.value!!.id, second.currentAnalysis.value!!.id)
        assertEquals(1, historySize())
    }

    @Test
    fun presetLoadAnalysesAndPlays() {
        loadPreset()
        assertEquals(2, historySize())
        assertEquals(viewModel.currentAnalysis.value!!.durationMs, player.durationMs.value)
        tag("play_pause_button").assertTextEquals("Pause")
    }

    @Test
    fun pickedFileIsAnalysedStoredAndPlayed_andAFileWithNoAudioShowsTheError() {
        val shadow = shadowOf(compose.activity)
        fun pick(file: File) {
            tap("pick_file_button")
            val request = shadow.nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            assertEquals("audio/*", request.intent.type)
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            waitFor { !viewModel.isAnalyzing.value }
        }

        pick(writeToneWav(File(compose.activity.cacheDir, "tone_song.wav"), 3.0))
        assertTrue(shows("tone_song") && shows("Unknown artist · 0:03"))
        assertTrue(player.isPlaying.value)
        assertEquals(2, historySize())

        pick(File(compose.activity.cacheDir, "notes.mp3").apply { writeText("not audio") })
        tag("error_message").assertTextEquals("Failed to analyze audio: No audio track found in this file.")
        tap("dismiss_error_button")
        assertFalse(exists("error_message"))
        assertEquals(2, historySize())
    }

    @Test
    fun linkIsDownloadedAnalysedAndPlayed_andA404ShowsTheError() {
        val song = writeToneWav(File(compose.activity.cacheDir, "served.wav"), 2.0).readBytes()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val found = exchange.requestURI.path == "/song.wav"
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) song.size.toLong() else -1)
            if (found) exchange.responseBody.write(song)
            exchange.close()
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            analyzeLink("$base/song.wav")
            assertTrue(viewModel.currentAnalysis.value!!.title.startsWith("imported_song_"))
            assertEquals(2_000L, viewModel.currentAnalysis.value!!.durationMs)
            assertTrue(player.isPlaying.value)
            assertEquals(2, historySize())

            analyzeLink("$base/missing.wav")
            tag("error_message").assertTextEquals("Could not load audio from URL: HTTP error code 404")
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun analysisShowsEveryDetail() {
        listOf(
            "SongScan test song", "Demo Ensemble · 1:40", "Key: A Minor (8A)", "Mood: Upbeat, minor key",
            "Genre: Steady beat", "Subgenres: 124 BPM, 8A, Steady beat, Wide dynamics", "Time signature: 4/4",
            "Bars: 51", "Format: WAV · 22050 Hz · 352 kbps",
            "Energy: ", "Danceability: ", "Chords: Am - Dm - E - Am", "The most repeated chord pattern"
        ).forEach { assertTrue(it, shows(it)) }
        listOf("intro", "verse_1", "chorus_1", "verse_2", "chorus_2", "break", "chorus_3", "outro")
            .forEach { assertTrue(it, exists("section_card_$it")) }
    }

    @Test
    fun bpmIsSetHalvedDoubledAndClampedAndTheStoredRowFollows() {
        fun storedBpm() = runBlocking { dao.getAllAnalyses().first().single().bpm }
        fun setBpm(text: String) {
            tag("bpm_field").performTextInput(text)
            tap("bpm_set_button")
        }
        setBpm("130.26")
        tag("bpm_value").assertTextEquals("130.3 BPM")
        tap("bpm_halve_button")
        tag("bpm_value").assertTextEquals("65.2 BPM")
        tap("bpm_double_button")
        tag("bpm_value").assertTextEquals("130.4 BPM")
        waitFor { storedBpm() == 130.4 }
        tap("bpm_double_button")
        tag("bpm_value").assertTextEquals("240.0 BPM")
        waitFor { storedBpm() == 240.0 }
    }

    @Test
    fun waveformTapSeeksThePlayer() {
        loadPreset()
        tag("waveform_visualizer").performTouchInput { click(center) }
        idle(200)
        val position = player.currentPositionMs.value
        assertTrue("position $position", position in 49_000L..51_500L)
        compose.onNodeWithText("0:50 / 1:40", substring = true).assertExists()
    }

    @Test
    fun sectionsJumpAndLoop() {
        // The test song shown at the start has no player yet, so a jump or a loop plays nothing.
        tap("jump_button_Chorus 2")
        tag("play_pause_button").assertTextEquals("Play")
        tap("loop_button_Break")
        tag("play_pause_button").assertTextEquals("Play")
        tap("loop_button_Break")

        loadPreset()
        tap("jump_button_Chorus 2")
        idle(200)
        val chorusStart = viewModel.currentAnalysis.value!!.sections.first { it.name == "Chorus 2" }.startMs
        assertTrue(player.currentPositionMs.value in chorusStart..chorusStart + 500)

        tap("loop_button_Break")
        compose.onNodeWithText("LOOP ACTIVE").assertExists()
        assertEquals("Break", player.loopingSection.value!!.name)
        tap("loop_button_Break")
        assertNull(player.loopingSection.value)
        assertFalse(exists("clear_loop_button"))

        tap("loop_button_Intro")
        tap("clear_loop_button")
        assertNull(player.loopingSection.value)
        compose.onNodeWithText("LOOP ACTIVE").assertDoesNotExist()
    }

    @Test
    fun playPauseAndALoopedSectionJumpsBackAtItsEnd() {
        loadPreset()
        tap("play_pause_button")
        assertFalse(player.isPlaying.value)
        tag("play_pause_button").assertTextEquals("Play")
        tap("play_pause_button")
        assertTrue(player.isPlaying.value)

        tap("loop_button_Intro")
        val intro = player.loopingSection.value!!
        idle(intro.endMs + 1_000)
        tap("clear_loop_button")
        idle(150)
        val position = player.currentPositionMs.value
        assertTrue("position $position", position < intro.endMs)
        assertTrue(player.isPlaying.value)
    }

    @Test
    fun historySelectsPlaysAndDeletes() {
        waitFor { viewModel.analysisHistory.value.isNotEmpty() }
        val stored = viewModel.analysisHistory.value.single()
        tap("history_item_${stored.id}")
        assertTrue(player.isPlaying.value)
        assertEquals(stored, viewModel.currentAnalysis.value)

        tap("delete_history_button_${stored.id}")
        waitFor { viewModel.currentAnalysis.value == null && !exists("history_item_${stored.id}") }
        assertEquals(0, historySize())
        assertFalse(exists("bpm_value"))
    }
}
