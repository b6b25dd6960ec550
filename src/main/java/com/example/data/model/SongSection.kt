/*
 * Holds one timed section of a song with its energy and description, and renders its start and end
 * as minute:second text.
 */
package com.example.data.model

data class SongSection(
    val name: String,
    val type: SectionType,
    val startMs: Long,
    val endMs: Long,
    val energy: Float,
    val description: String,
    val chordProgression: String = ""
) {
    /**
     * Clamped to zero, so an end before the start yields 0 rather than a negative length.
     */
    val durationMs: Long get() = (endMs - startMs).coerceAtLeast(0)

    fun formatRange(): String {
        val start = formatTime(startMs)
        val end = formatTime(endMs)
        return "$start - $end"
    }

    companion object {
        fun formatTime(ms: Long): String {
            val totalSeconds = (ms / 1000).toInt()
            val mins = totalSeconds / 60
            val secs = totalSeconds % 60
            return "%d:%02d".format(mins, secs)
        }
    }
}
