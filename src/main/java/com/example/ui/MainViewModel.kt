/*
 * Holds the screen state for song analysis. Audio comes from a content URI, from a link downloaded
 * into the cache, or from a generated test song. Each is run through AudioFeatureAnalyzer,
 * inserted through the DAO, published as the current analysis and optionally played. Step text and
 * progress are pushed into StateFlows by the analyzer's onProgress callback, and the isAnalyzing
 * flag is always reset in a finally block. History mirrors the DAO flow. BPM edits change the
 * in-memory analysis first and are then written back in the background, using the row id obtained
 * at insert time.
 */
package com.example.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.analyzer.AudioFeatureAnalyzer
import com.example.data.local.AppDatabase
import com.example.data.local.SongAnalysisDao
import com.example.data.local.SongAnalysisEntity
import com.example.data.model.SongAnalysis
import com.example.player.AudioPlayerManager
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import okhttp3.OkHttpClient
import okhttp3.Request

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val database = AppDatabase.getInstance(application)
    private val dao: SongAnalysisDao = database.songAnalysisDao()
    /**
     * Public so the UI can drive playback directly; it is released in onCleared, so it must not be
     * used after the ViewModel is cleared.
     */
    val audioPlayer = AudioPlayerManager(application)

    /**
     * Null until init resolves a preset or the user picks something; reset to null when the shown
     * item is deleted.
     */
    private val _currentAnalysis = MutableStateFlow<SongAnalysis?>(null)
    val currentAnalysis: StateFlow<SongAnalysis?> = _currentAnalysis.asStateFlow()

    private val _isAnalyzing = MutableStateFlow(false)
    val isAnalyzing: StateFlow<Boolean> = _isAnalyzing.asStateFlow()

    private val _analysisStep = MutableStateFlow("Ready")
    val analysisStep: StateFlow<String> = _analysisStep.asStateFlow()

    /**
     * Holds the fixed starting fractions set below (0.05, 0.1, 0.25, 0.45, 0.65) and whatever
     * values the analyzer reports through onProgress.
     */
    private val _analysisProgress = MutableStateFlow(0f)
    val analysisProgress: StateFlow<Float> = _analysisProgress.asStateFlow()

    /**
     * Set by the three analysis paths on failure; cleared by clearError and at the start of URI
     * and URL analysis, but not by loadPresetDemo.
     */
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * WhileSubscribed(5000) keeps the DAO query running for five seconds after the last collector
     * leaves, so a brief loss of subscribers does not restart it; emptyList is shown until the
     * first emission.
     */
    val analysisHistory: StateFlow<List<SongAnalysis>> = dao.getAllAnalyses()
        .map { list -> list.map { it.toDomain() } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    init {
        // Load the first preset demo without playing it, or show its stored analysis if history
        // has one
        viewModelScope.launch {
            // Matching by title and artist means a relaunch reuses the stored row instead of
            // regenerating, analysing and inserting the preset again.
            val presets = AudioFeatureAnalyzer.getPresetDemos()
            if (presets.isNotEmpty()) {
                val preset = presets.first()
                // first() takes a single snapshot of the history and stops collecting, so this
                // check runs once.
                val stored = withContext(Dispatchers.IO) { dao.getAllAnalyses().first() }
                    .firstOrNull { it.title == preset.title && it.artist == preset.artist }
                if (stored != null) _currentAnalysis.value = stored.toDomain()
                else loadPresetDemo(preset, autoPlay = false)
            }
        }
    }

    /**
     * The row is inserted and playback starts only after the analysis succeeds; on failure the
     * previous analysis stays shown.
     */
    fun analyzeAudioUri(uri: Uri) {
        viewModelScope.launch {
            _isAnalyzing.value = true
            _errorMessage.value = null
            _analysisProgress.value = 0.05f
            _analysisStep.value = "Analyzing audio file..."

            try {
                val result = AudioFeatureAnalyzer.analyzeAudio(
                    context = getApplication(),
                    uri = uri,
                    onProgress = { step, prog ->
                        _analysisStep.value = step
                        _analysisProgress.value = prog
                    }
                )

                val entity = SongAnalysisEntity.fromDomain(result)
                val id = withContext(Dispatchers.IO) { dao.insertAnalysis(entity) }
                // The copy carries the database id, which updateBpm needs to update the right row
                // and deleteHistoryItem needs to compare against.
                val finalResult = result.copy(id = id)
                _currentAnalysis.value = finalResult
                audioPlayer.loadAndPlay(uri)
            } catch (e: Exception) {
                _errorMessage.value = "Failed to analyze audio: ${e.localizedMessage ?: "Unknown error"}"
            } finally {
                // Only the flag is reset; step text and progress keep their last values.
                _isAnalyzing.value = false
            }
        }
    }

    fun analyzeAudioUrl(url: String) {
        viewModelScope.launch {
            _isAnalyzing.value = true
            _errorMessage.value = null
            _analysisProgress.value = 0.1f
            _analysisStep.value = "Downloading audio from link..."

            try {
                // Download file using OkHttp in IO dispatcher
                val tempFile = withContext(Dispatchers.IO) {
                    // A new client is built for each download, with a 30 second connect timeout
                    // and a 60 second read timeout.
                    val client = OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .followRedirects(true)
                        .build()

                    val request = Request.Builder()
                        .url(url.trim())
                        .build()

                    // use closes the response even when the status check or the copy throws.
                    client.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) {
                            throw IOException("HTTP error code ${response.code}")
                        }

                        val body = response.body ?: throw IOException("Empty audio response body")
                        val extension = when {
                            url.contains(".wav", ignoreCase = true) -> "wav"
                            url.contains(".m4a", ignoreCase = true) -> "m4a"
                            url.contains(".flac", ignoreCase = true) -> "flac"
                            else -> "mp3"
                        }

                        // The millisecond timestamp keeps repeated imports from overwriting each
                        // other; nothing here deletes these cache files.
                        val outFile = File(getApplication<Application>().cacheDir, "imported_song_${System.currentTimeMillis()}.$extension")
                        outFile.outputStream().use { outStream ->
                            body.byteStream().copyTo(outStream)
                        }
                        outFile
                    }
                }

                _analysisStep.value = "Running acoustic analysis..."
                _analysisProgress.value = 0.45f

                // Analyze the downloaded audio
                val uri = Uri.fromFile(tempFile)
                val result = AudioFeatureAnalyzer.analyzeAudio(
                    context = getApplication(),
                    uri = uri,
                    onProgress = { step, prog ->
                        _analysisStep.value = step
                        _analysisProgress.value = prog
                    }
                )

                val entity = SongAnalysisEntity.fromDomain(result)
                val id = withContext(Dispatchers.IO) { dao.insertAnalysis(entity) }
                val finalResult = result.copy(id = id)
                _currentAnalysis.value = finalResult
                // Plays the downloaded local copy rather than streaming the link again.
                audioPlayer.loadAndPlayFile(tempFile)
            } catch (e: Exception) {
                _errorMessage.value = "Could not load audio from URL: ${e.localizedMessage ?: "Check link and try again"}"
            } finally {
                _isAnalyzing.value = false
            }
        }
    }

    /**
     * The audio always comes from writeTestSong, which receives no preset, so presets differ only
     * in the title and artist set below.
     */
    fun loadPresetDemo(preset: AudioFeatureAnalyzer.PresetTrack, autoPlay: Boolean = true) {
        viewModelScope.launch {
            _isAnalyzing.value = true
            _analysisStep.value = "Preparing the test song..."
            _analysisProgress.value = 0.25f

            try {
                // Write the test song wav file in IO dispatcher
                val wavFile = withContext(Dispatchers.IO) {
                    AudioFeatureAnalyzer.writeTestSong(getApplication())
                }

                _analysisStep.value = "Running acoustic analysis..."
                _analysisProgress.value = 0.65f

                val uri = Uri.fromFile(wavFile)
                val result = AudioFeatureAnalyzer.analyzeAudio(
                    context = getApplication(),
                    uri = uri,
                    onProgress = { step, prog ->
                        _analysisStep.value = step
                        _analysisProgress.value = prog
                    }
                )

                // Override title and artist with preset metadata
                val updatedResult = result.copy(
                    title = preset.title,
                    artist = preset.artist
                )

                val entity = SongAnalysisEntity.fromDomain(updatedResult)
                val id = withContext(Dispatchers.IO) { dao.insertAnalysis(entity) }
                // The model is rebuilt from the entity, so what is shown matches what was stored,
                // plus the new row id.
                val finalModel = entity.toDomain().copy(id = id)
                _currentAnalysis.value = finalModel

                // Only init passes autoPlay = false, so launch shows the preset without sound.
                if (autoPlay) {
                    audioPlayer.loadAndPlayFile(wavFile)
                }
            } catch (e: Exception) {
                _errorMessage.value = "Failed to load preset: ${e.localizedMessage}"
            } finally {
                _isAnalyzing.value = false
            }
        }
    }

    /**
     * Does nothing when no analysis is shown. For example, 121.46 becomes 1214.6, rounds to 1215
     * and ends up as 121.5; 300 clamps to 240 and 30 clamps to 40.
     */
    fun updateBpm(newBpm: Double) {
        val current = _currentAnalysis.value ?: return
        // Round to one decimal place, then clamp to the supported range
        val clamped = ((newBpm * 10.0).roundToInt() / 10.0).coerceIn(40.0, 240.0)
        val updated = current.copy(bpm = clamped)
        _currentAnalysis.value = updated

        // Persist the change in the database
        viewModelScope.launch(Dispatchers.IO) {
            dao.updateAnalysis(SongAnalysisEntity.fromDomain(updated))
        }
    }

    fun halveBpm() {
        val current = _currentAnalysis.value ?: return
        // Because of the clamp, halving 60 gives 40, not 30.
        updateBpm(current.bpm / 2.0)
    }

    fun doubleBpm() {
        val current = _currentAnalysis.value ?: return
        // Because of the clamp, doubling 150 gives 240, not 300.
        updateBpm(current.bpm * 2.0)
    }

    /**
     * Shows the stored item without reanalysing it. Any exception from parsing or from the player
     * is swallowed, and the analysis still changes.
     */
    fun selectHistoryItem(item: SongAnalysis) {
        _currentAnalysis.value = item
        // Load the source into the audio player if one is stored
        val srcUri = item.sourceUri
        if (!srcUri.isNullOrBlank()) {
            try {
                val p = Uri.parse(srcUri)
                audioPlayer.loadAndPlay(p)
            } catch (e: Exception) {
                // Ignore playback failures
            }
        }
    }

    fun deleteHistoryItem(item: SongAnalysis) {
        // Runs on IO; setting a MutableStateFlow value is allowed from any thread. The history
        // list updates through the DAO flow rather than here.
        viewModelScope.launch(Dispatchers.IO) {
            dao.deleteById(item.id)
            if (_currentAnalysis.value?.id == item.id) {
                _currentAnalysis.value = null
            }
        }
    }

    fun clearError() {
        _errorMessage.value = null
    }

    override fun onCleared() {
        super.onCleared()
        // Frees the player when the ViewModel's scope ends; jobs still running in viewModelScope
        // are cancelled at the same time.
        audioPlayer.release()
    }
}
