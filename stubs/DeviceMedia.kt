/*
 * Device stand-in (test class path only, registered in src/test/resources/robolectric.properties).
 * Robolectric's media classes know no file unless told; these shadows answer for the real file
 * behind a Uri or path, read with the JDK's javax.sound.sampled (WAV, AIFF). MediaExtractor sees
 * one audio/raw 16-bit little-endian PCM track that Robolectric's passthrough MediaCodec decodes,
 * MediaPlayer gets the file's duration, and MediaMetadataRetriever its duration, MIME type,
 * bitrate and sample rate. A file it can't read has no track and fails to load in the player.
 */
package com.example.stubs

import android.content.Context
import android.media.AudioFormat as PcmEncoding
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteOrder
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** A file's audio as 16-bit little-endian PCM, with what its header says. */
internal class AudioFile(
    val pcm: ByteArray, val rate: Int, val channels: Int, val mime: String, val bitrate: Int,
    val title: String?, val artist: String?
) {
    val durationUs: Long get() = pcm.size / (2L * channels) * 1_000_000L / rate

    companion object {
        fun read(open: () -> InputStream?): AudioFile? = try {
            val bytes = open()!!.use { it.readBytes() }
            val fileFormat = AudioSystem.getAudioFileFormat(ByteArrayInputStream(bytes))
            val source = AudioSystem.getAudioInputStream(ByteArrayInputStream(bytes))
            val f = source.format
            val pcm = AudioSystem.getAudioInputStream(AudioFormat(f.sampleRate, 16, f.channels, true, false), source)
                .use { it.readBytes() }
            AudioFile(
                pcm, f.sampleRate.toInt(), f.channels,
                if (fileFormat.type == AudioFileFormat.Type.WAVE) "audio/x-wav" else "audio/x-aiff",
                (f.sampleRate * f.sampleSizeInBits * f.channels).toInt(),
                fileFormat.getProperty("title") as String?, fileFormat.getProperty("author") as String?
            )
        } catch (e: Exception) {
            null
        }

        fun read(context: Context, uri: Uri) = read { context.contentResolver.openInputStream(uri) }
        fun read(path: String) = read { FileInputStream(path) }
    }
}

@Implements(MediaExtractor::class)
class DeviceMediaExtractor : ShadowMediaExtractor() {
    @Implementation
    override fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) {
        ShadowMediaExtractor.reset()
        // Larger buffers than the passthrough codec's default 512 bytes; the output is in the
        // device's native byte order, as a device's decoder gives it.
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16) { input, output ->
            output.order(ByteOrder.nativeOrder()).put(input)
        })
        AudioFile.read(context, uri)?.let { file ->
            val format = MediaFormat.createAudioFormat("audio/raw", file.rate, file.channels)
            format.setInteger(MediaFormat.KEY_PCM_ENCODING, PcmEncoding.ENCODING_PCM_16BIT)
            format.setLong(MediaFormat.KEY_DURATION, file.durationUs)
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, uri, headers), format, file.pcm)
        }
        super.setDataSource(context, uri, headers)
    }
}

@Implements(MediaPlayer::class)
class DeviceMediaPlayer : ShadowMediaPlayer() {
    @Implementation
    override fun setDataSource(context: Context, uri: Uri) {
        describe(DataSource.toDataSource(context, uri), AudioFile.read(context, uri))
        super.setDataSource(context, uri)
    }

    @Implementation
    override fun setDataSource(path: String) {
        describe(DataSource.toDataSource(path), AudioFile.read(path))
        super.setDataSource(path)
    }

    private fun describe(source: DataSource, file: AudioFile?) {
        if (file == null) addException(source, IOException("Prepare failed.: status=0x1"))
        else addMediaInfo(source, MediaInfo((file.durationUs / 1000).toInt(), 0))
    }
}

@Implements(MediaMetadataRetriever::class)
class DeviceMediaMetadataRetriever : ShadowMediaMetadataRetriever() {
    @Implementation
    override fun setDataSource(context: Context, uri: Uri) {
        val source = DataSource.toDataSource(context, uri)
        AudioFile.read(context, uri)?.let { file ->
            addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, (file.durationUs / 1000).toString())
            addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, file.mime)
            addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, file.bitrate.toString())
            addMetadata(source, MediaMetadataRetriever.METADATA_KEY_SAMPLERATE, file.rate.toString())
            file.title?.let { addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, it) }
            file.artist?.let { addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, it) }
        }
        super.setDataSource(context, uri)
    }
}
