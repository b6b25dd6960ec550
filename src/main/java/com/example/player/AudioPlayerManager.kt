/*
 * Wraps a single MediaPlayer that plays audio from a content URI or a file, and exposes playback
 * state as StateFlows. A main-looper Handler runs a self-rescheduling poll from construction until
 * release(). The poll publishes the position and keeps an A-B loop over one SongSection. Loading
 * tears down the previous player first, and the player field is set only once preparation and
 * start succeed. Call release() when done, since the poll otherwise keeps rescheduling.
 */
package com.example.player

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.data.model.SongSection
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AudioPlayerManager(private val context: Context) {
    
    private var mediaPlayer: MediaPlayer? = null
    private val handler = Handler(Looper.getMainLooper())

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    private val _currentPositionMs = MutableStateFlow(0L)
    val currentPositionMs: StateFlow<Long> = _currentPositionMs.asStateFlow()

    private val _durationMs = MutableStateFlow(0L)
    val durationMs: StateFlow<Long> = _durationMs.asStateFlow()

    private val _loopingSection = MutableStateFlow<SongSection?>(null)
    val loopingSection: StateFlow<SongSection?> = _loopingSection.asStateFlow()

    /**
     * Runs every 100 ms on the main thread. While playing, it copies the position into the flow
     * and, when a loop is set, jumps back once the loop's end is reached. For a loop of
     * 30000–45000 ms, a reading of 45050 seeks to 30000.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            mediaPlayer?.let { player ->
                if (player.isPlaying) {
                    val pos = player.currentPosition.toLong()
                    _currentPositionMs.value = pos

                    // Handle looping
                    val loop = _loopingSection.value
                    if (loop != null && pos >= loop.endMs) {
                        player.seekTo(loop.startMs.toInt())
                        _currentPositionMs.value = loop.startMs
                    }
                }
            }
            // Reposts even when there is no player or playback is paused, so polling continues
            // until release() removes it.
            handler.postDelayed(this, 100)
        }
    }

    init {
        handler.post(progressRunnable)
    }

    fun loadAndPlay(uri: Uri, startMs: Long = 0L) {
        // Stops and frees any current player and marks playback stopped before the new source is
        // prepared.
        releasePlayer()
        val player = MediaPlayer()
        try {
            player.setDataSource(context, uri)
            player.prepare()
            _durationMs.value = player.duration.toLong()
            
            if (startMs > 0L) {
                player.seekTo(startMs.toInt())
                _currentPositionMs.value = startMs
            }
            
            // At the natural end, state resets to stopped at position 0. The player itself is
            // kept, so togglePlayPause can start it again.
            player.setOnCompletionListener {
                _isPlaying.value = false
                _currentPositionMs.value = 0L
            }
            
            player.start()
            // Assigned only after start succeeds, so a failed load leaves mediaPlayer null and the
            // other controls do nothing.
            mediaPlayer = player
            _isPlaying.value = true
        } catch (e: Exception) {
            // The half-built player is freed here because it was never stored in mediaPlayer.
            player.release()
            Log.e("AudioPlayerManager", "Failed to load audio from URI $uri", e)
        }
    }

    fun loadAndPlayFile(file: File, startMs: Long = 0L) {
        releasePlayer()
        val player = MediaPlayer()
        try {
            player.setDataSource(file.absolutePath)
            player.prepare()
            _durationMs.value = player.duration.toLong()
            
            if (startMs > 0L) {
                player.seekTo(startMs.toInt())
                _currentPositionMs.value = startMs
            }
            
            player.setOnCompletionListener {
                _isPlaying.value = false
                _currentPositionMs.value = 0L
            }
            
            player.start()
            mediaPlayer = player
            _isPlaying.value = true
        } catch (e: Exception) {
            player.release()
            Log.e("AudioPlayerManager", "Failed to load audio from file $file", e)
        }
    }

    fun togglePlayPause() {
        val player = mediaPlayer ?: return
        if (player.isPlaying) {
            player.pause()
            _isPlaying.value = false
        } else {
            player.start()
            _isPlaying.value = true
        }
    }

    fun seekTo(positionMs: Long) {
        mediaPlayer?.let { player ->
            player.seekTo(positionMs.toInt())
            _currentPositionMs.value = positionMs
        }
    }

    fun jumpToSection(section: SongSection, loop: Boolean = false) {
        seekTo(section.startMs)
        // Without loop, any existing loop is left as is rather than cleared.
        if (loop) {
            _loopingSection.value = section
        }
        if (!_isPlaying.value) {
            mediaPlayer?.let { it.start(); _isPlaying.value = true }
        }
    }

    fun toggleLoopSection(section: SongSection) {
        // Uses data-class equality, so a section with identical fields counts as the looped one
        // and toggles it off.
        if (_loopingSection.value == section) {
            _loopingSection.value = null
        } else {
            _loopingSection.value = section
            seekTo(section.startMs)
            if (!_isPlaying.value) {
                mediaPlayer?.let { it.start(); _isPlaying.value = true }
            }
        }
    }

    fun clearLoop() {
        _loopingSection.value = null
    }

    fun release() {
        handler.removeCallbacks(progressRunnable)
        releasePlayer()
    }

    /**
     * Exceptions from stop or release are swallowed, so the field and the playing flag are always
     * reset.
     */
    private fun releasePlayer() {
        try {
            mediaPlayer?.stop()
            mediaPlayer?.release()
        } catch (e: Exception) {
            // Ignore
        }
        mediaPlayer = null
        _isPlaying.value = false
    }
}
