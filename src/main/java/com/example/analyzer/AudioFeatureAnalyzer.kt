/*
 * Turns an audio file into a SongAnalysis by running metadata extraction, decoding and the scan
 * engine in that order, then mapping the engine's raw figures to labels, notes and sections.
 * Progress is reported through one callback whose value rises from 0.05 to 1 across these stages.
 * The object also writes a synthetic test song to the cache as a WAV file and lists a single demo
 * preset.
 */
package com.example.analyzer

import android.content.Context
import android.net.Uri
import com.example.data.model.SectionType
import com.example.data.model.SongAnalysis
import com.example.data.model.SongSection
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Building song analysis
 * -------------------------------------------------
 * - [AudioMetadataExtractor] reads the song details (title, artist, length, format)
 * - [AudioDecoder]        turns the file into raw samples
 * - [SongScanEngine]      finds the BPM, the key, the chords and the sections
 * - [AudioBpmDetector]    reads the file's own BPM tag
 */
object AudioFeatureAnalyzer {

    /**
     * Runs on Dispatchers.Default, and each stage's own 0 to 1 fraction is squeezed into a slice
     * of the overall bar: decoding covers 0.10 to 0.45 and scanning covers 0.45 to 0.95. For
     * example, decoding at f = 0.5 reports 0.275.
     */
    suspend fun analyzeAudio(
        context: Context,
        uri: Uri,
        onProgress: (String, Float) -> Unit = { _, _ -> }
    ): SongAnalysis = withContext(Dispatchers.Default) {
        onProgress("Reading song details...", 0.05f)
        val meta = AudioMetadataExtractor.extract(context, uri)

        onProgress("Decoding audio...", 0.10f)
        val decoded = AudioDecoder.decode(
            context, uri
        ) { f -> onProgress("Decoding audio...", 0.10f + f * 0.35f) }

        onProgress("Finding the beat, key, chords and sections...", 0.45f)
        val r = SongScanEngine.analyze(
            decoded.samples, 72
        ) { f -> onProgress("Finding the beat, key, chords and sections...", 0.45f + f * 0.50f) }

        // The file's own BPM tag is only used when the analyser could
        // not find a beat on its own, and it has to look sensible.
        val tagged = if (r.tempo.confidence < 0.45)
            // The tag is only read when the detected beat is weak, below 0.45 confidence.
            AudioBpmDetector.readId3BpmTag(context, uri) else null
        // A tag is kept only inside 50 to 220 BPM. A tag of 128 with confidence 0.3 gives 128,
        // while a tag of 300 falls back to the engine's tempo.
        val bpm = if (tagged != null && tagged in 50.0..220.0) tagged else r.tempo.bpm.toDouble()

        // Metadata duration wins when positive. Otherwise the decoded length is used, so 200.5 s
        // becomes 200500 ms.
        val durationMs = meta.durationMs.takeIf { it > 0 }
            ?: (decoded.durationSec * 1000.0).toLong()

        val sections = buildSections(r, durationMs)

        // The mood line comes from tempo and mode.
        val colour = buildString {
            // For example, 124 BPM in a minor key gives "Upbeat, minor key".
            append(when { bpm < 90 -> "Slow"; bpm < 115 -> "Mid-tempo"; bpm < 135 -> "Upbeat"; else -> "Fast" })
            append(", ")
            append(if (r.key.minor) "minor" else "major")
            append(" key")
        }
        // The 0.45 cut here is the same threshold that triggers the tag fallback and the
        // rough-tempo note.
        val beatWord = if (r.tempo.confidence >= 0.70) "Steady beat" else if (r.tempo.confidence >= 0.45) "Clear beat" else "Loose or no steady beat"
        // Crest is peak minus average loudness in dB. A peak of -1 and an average of -12 give 11,
        // which reads as moderate.
        val crest = r.peakDb - r.avgDb
        val dynamics = when {
            crest > 14 -> "Wide dynamics"; crest < 9 -> "Loud, compressed master"; else -> "Moderate dynamics"
        }
        val flags = listOf(
            "${bpm.toInt()} BPM",
            r.key.camelot,
            beatWord,
            dynamics
        )
        val energy = r.energyCurve.average().toFloat().coerceIn(0f, 1f)

        // The main loop comes first, then each section's loop. Repeats are dropped before keeping
        // at most six.
        val chords = buildList {
            r.structure?.let { st ->
                if (st.mainLoop.isNotEmpty()) add(st.mainLoop.joinToString(" - "))
                st.sections.forEach { s ->
                    if (s.loop.isNotEmpty()) add(s.loop.joinToString(" - "))
                }
            }
        }.distinct().take(6)

        val notes = buildList {
            if (decoded.trimmed) add("Only the first 12 minutes were analysed.")
            if (r.tempo.confidence < 0.45)
                add("No steady beat was found, so the tempo, sections and chords are rough.")
            // The tag note is added whenever the chosen tempo equals the tag value.
            if (tagged != null && bpm == tagged)
                add("The tempo comes from the BPM tag stored in the file.")
            r.structure?.notes?.let { addAll(it) }
            if (r.key.confidence < 0.50)
                add("The key is a close call. Runner-up: ${r.key.runnerUp}.")
        }

        onProgress("Done", 1f)
        // Several fields carry derived values rather than their literal meaning: genre holds the
        // beat wording, subgenres holds the flags, danceability holds tempo confidence, and the
        // time signature is always 4/4. Notes are joined one per line with a bullet prefix.
        SongAnalysis(
            title = meta.title,
            artist = meta.artist,
            durationMs = durationMs,
            bpm = bpm,
            key = r.key.name,
            camelotCode = r.key.camelot,
            mood = colour,
            subgenres = flags,
            genre = beatWord,
            energyScore = energy,
            danceability = r.tempo.confidence.toFloat(),
            timeSignature = "4/4",
            sections = sections,
            waveformPoints = r.energyCurve.toList(),
            chords = chords,
            sourceUri = uri.toString(),
            fileFormat = meta.format,
            sampleRate = meta.sampleRate,
            bitrateKbps = meta.bitrateKbps,
            analyzedTimestamp = System.currentTimeMillis(),
            arrangementNotes = notes.joinToString("\n") { "\u2022 $it" }
        )
    }

    /** Map the engine's sections onto the app's section model */
    private fun buildSections(r: SongScanEngine.Result, durationMs: Long): List<SongSection> {
        val st = r.structure
        if (st != null && st.sections.isNotEmpty()) {
            // Turn loudness into a 0-1 figure.
            val lo = st.sections.minOf { it.db }
            val hi = st.sections.maxOf { it.db }
            return st.sections.map { s ->
                val e = if (hi - lo < 0.5) 0.7f
                else ((s.db - lo) * 0.85 / (hi - lo) + 0.15).toFloat()
                val level = when {
                    e > 0.75f -> "High"; e > 0.40f -> "Medium"; else -> "Low"
                }
                // Any label outside these six becomes PART.
                val type = when (s.label) {
                    "Intro" -> SectionType.INTRO
                    "Verse" -> SectionType.VERSE
                    "Chorus" -> SectionType.CHORUS
                    "Bridge" -> SectionType.BRIDGE
                    "Break" -> SectionType.BREAK
                    "Outro" -> SectionType.OUTRO
                    else -> SectionType.PART
                }
                // The end is clamped to the track duration. A section with firstBar 9 and 8 bars
                // reads "Bars 9 to 16". The best-guess sentence appears only for named types, and
                // an "(xN)" suffix is added when the loop repeats more than once.
                SongSection(
                    name = s.name,
                    type = type,
                    startMs = (s.startSec * 1000).toLong(),
                    endMs = (s.endSec * 1000).toLong().coerceAtMost(durationMs),
                    energy = e.coerceIn(0.05f, 1f),
                    description = "Bars ${s.firstBar} to ${s.firstBar + s.bars - 1} (${s.bars} bars). " +
                            "$level energy." +
                            (if (type == SectionType.PART)
                                "" else " The name is a best guess from what repeats and how loud it is."),
                    chordProgression = if (s.loop.isEmpty()) ""
                    else s.loop.joinToString(" - ") +
                            (if (s.loopTimes > 1) " (x${s.loopTimes})" else "")
                )
            }
        }
        // No sections were found, so the whole track becomes one.
        return listOf(
            SongSection(
                "Whole track", SectionType.PART, 0, durationMs,
                0.6f, "No clear section changes were found."
            )
        )
    }

    // ---- test song and demo presets ----------------------------------

    fun writeTestSong(context: Context): File {
        val out = File(context.cacheDir, "songscan_test_song.wav")
        // Any existing file longer than the 44-byte header is reused as is.
        if (out.exists() && out.length() > 44) return out
        val x = SongScanEngine.synthTestSong() // 22050 Hz mono
        val sr = SongScanEngine.SR
        // Each sample is stored as 16-bit mono, so every sample takes 2 bytes.
        val dataLen = x.size * 2
        FileOutputStream(out).use { fos ->
            val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            // The RIFF size counts everything after its own 8-byte field: the remaining 36 header
            // bytes plus the data.
            h.put("RIFF".toByteArray()); h.putInt(36 + dataLen); h.put("WAVE".toByteArray())
            // The fmt chunk is 16 bytes long, with format 1 for PCM and 1 channel.
            h.put("fmt ".toByteArray()); h.putInt(16); h.putShort(1); h.putShort(1)
            // The byte rate is sr * 2 and the block align is 2, because one 16-bit mono sample
            // makes a frame.
            h.putInt(sr); h.putInt(sr * 2); h.putShort(2); h.putShort(16)
            h.put("data".toByteArray()); h.putInt(dataLen)
            fos.write(h.array())
            val bb = ByteBuffer.allocate(dataLen).order(ByteOrder.LITTLE_ENDIAN)
            // Samples are clamped to -1..1 and then scaled to signed 16-bit.
            for (v in x) bb.putShort((v.coerceIn(-1f, 1f) * 32767f).toInt().toShort())
            fos.write(bb.array())
        }
        return out
    }

    /** Demo presets. */
    data class PresetTrack(
        val id: String,
        val title: String,
        val artist: String,
        val durationMs: Long,
        val bpm: Double,
        val key: String,
        val baseFreq: Double,
        val genre: String,
        val description: String
    )

    /**
     * The single preset's id matches the name of the cached test song file without its extension.
     */
    fun getPresetDemos(): List<PresetTrack> = listOf(
        PresetTrack(
            id = "songscan_test_song",
            title = "SongScan test song",
            artist = "Demo Ensemble",
            durationMs = 100_600,
            bpm = 124.0,
            key = "A Minor",
            baseFreq = 220.0,
            genre = "Test song",
            description = "Made at 124 BPM in A minor with an intro, two verses, three choruses, a break and an outro."
        )
    )
}
