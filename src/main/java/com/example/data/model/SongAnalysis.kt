/*
 * Holds one analyzed track's results and derives a minutes:seconds length and a whole-bar count
 * from its duration and BPM.
 */
package com.example.data.model

// ── Data Class: SongAnalysis ──────────────────────────────────────────────────
data class SongAnalysis(
    val id: Long = 0,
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
    val timeSignature: String = "4/4",
    val sections: List<SongSection>,
    val waveformPoints: List<Float>,
    val chords: List<String>,
    val sourceUri: String? = null,
    val fileFormat: String = "MP3",
    val sampleRate: Int = 44100,
    val bitrateKbps: Int = 320,
    val analyzedTimestamp: Long = System.currentTimeMillis(),
    val arrangementNotes: String = ""
) {
    val durationFormatted: String
        get() {
            // Integer division drops leftover milliseconds, so 125999 ms becomes 125 s and formats
            // as 2:05.
            val totalSec = (durationMs / 1000).toInt()
            val min = totalSec / 60
            val sec = totalSec % 60
            return "%d:%02d".format(min, sec)
        }

    val totalBars: Int
        get() {
            // Four beats per bar; falls back to 2 s per bar when BPM is unknown
            val secPerBar = if (bpm > 0) 240.0 / bpm else 2.0
            // Example: 120 BPM gives 2 s per bar, so 180000 ms is 90 bars; any result under one
            // bar, including zero duration, becomes 1.
            return (durationMs / 1000.0 / secPerBar).toInt().coerceAtLeast(1)
        }
}
