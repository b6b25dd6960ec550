/*
 * Test fixtures that make the inputs later steps read: a short generated WAV file, a filled-in
 * SongAnalysis, a bare ID3 header carrying a BPM text frame, and a way to drop the database
 * between tests. writeToneWav and writeId3Bpm return the file they were given, so a call can be
 * used inline.
 */
package com.example

import android.database.sqlite.SQLiteDatabase
import com.example.data.local.AppDatabase
import com.example.data.model.SectionType
import com.example.data.model.SongAnalysis
import com.example.data.model.SongSection
import java.io.ByteArrayInputStream
import java.io.File
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.PI
import kotlin.math.sin

/** Writes a mono 16-bit 22050 Hz WAV of a 440 Hz tone. */
fun writeToneWav(file: File, seconds: Double): File {
    val rate = 22050f
    // For example, 2 seconds gives 44100 samples and an 88200-byte buffer, two bytes per sample.
    val n = (seconds * rate).toInt()
    val pcm = ByteArray(n * 2)
    for (i in 0 until n) {
        val v = (sin(2 * PI * 440 * i / rate) * 12000).toInt()
        // Low byte first, matching the little-endian flag (false) on the AudioFormat below.
        pcm[2 * i] = v.toByte(); pcm[2 * i + 1] = (v shr 8).toByte()
    }
    val stream = AudioInputStream(ByteArrayInputStream(pcm), AudioFormat(rate, 16, 1, true, false), n.toLong())
    AudioSystem.write(stream, AudioFileFormat.Type.WAVE, file)
    return file
}

fun analysis(title: String, artist: String, genre: String, analyzedAt: Long) = SongAnalysis(
    title = title, artist = artist, durationMs = 200_000, bpm = 120.0, key = "A Minor", camelotCode = "8A",
    genre = genre, subgenres = listOf("120 BPM", "8A"), mood = "Upbeat", energyScore = 0.5f, danceability = 0.75f,
    sections = listOf(SongSection("Intro", SectionType.INTRO, 0, 10_000, 0.3f, "Quiet start", "Am - Dm")),
    waveformPoints = listOf(0.25f, 1f), chords = listOf("Am - Dm"), sourceUri = "file:///song.wav",
    analyzedTimestamp = analyzedAt, arrangementNotes = "• Note"
)

/** Closes and deletes the app's database, so the next test starts with none. */
fun resetDatabase() {
    // INSTANCE is read by reflection; if it is null, no database was opened and there is nothing
    // to delete.
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    val db = field.get(null) as AppDatabase? ?: return
    // The path is read while the database is still open, before close().
    val path = db.openHelper.writableDatabase.path!!
    db.close()
    field.set(null, null)
    SQLiteDatabase.deleteDatabase(File(path))
}

/** Writes an ID3v2.3 header with one TBPM frame whose size byte is [frameSize], and no audio. */
fun writeId3Bpm(file: File, bpm: String, frameSize: Int = bpm.length + 1): File {
    // The frame has a 4-byte ID, 4 size bytes (only the last one set), 2 flag bytes and a zero
    // text-encoding byte. So the default size counts that byte plus the text, e.g. "128" gives 4.
    val frame = "TBPM".toByteArray() + byteArrayOf(0, 0, 0, frameSize.toByte(), 0, 0, 0) + bpm.toByteArray()
    // "ID3" is followed by version 3.0, no flags and a tag size of 64, then the frame and 40 zero
    // bytes.
    file.writeBytes("ID3".toByteArray() + byteArrayOf(3, 0, 0, 0, 0, 0, 64) + frame + ByteArray(40))
    return file
}
