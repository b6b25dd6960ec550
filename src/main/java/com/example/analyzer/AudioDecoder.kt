/*
 * Decodes the first audio track of a content URI into one mono float array. The extractor feeds
 * compressed samples into a MediaCodec decoder, and each decoded PCM frame is averaged across
 * channels and pushed into a SongScanResampler at SongScanEngine.SR. The source rate, channel
 * count and sample encoding are taken from the container first and replaced when the decoder
 * reports its real output format. Input stops at the end of the file or once sample time passes
 * MAX_SECONDS, and the decoder is then drained until its end-of-stream flag appears.
 */
package com.example.analyzer

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min

/**
 * Decodes an audio file to a mono [SongScanResampler]-backed float buffer
 * using the platform MediaExtractor + MediaCodec PCM decoder.
 */
object AudioDecoder {

    /**
     * Cap in seconds on how far into the file input is read; later samples are never fed to the
     * decoder.
     */
    private const val MAX_SECONDS = 720

    /**
     * durationSec is computed from the resampled sample count, not from the container, and trimmed
     * is true only when input was cut off while data remained.
     */
    class Decoded(val samples: FloatArray, val durationSec: Double, val trimmed: Boolean)

    /**
     * Decode [uri] to mono float PCM at 22050 Hz, stopping after [MAX_SECONDS].
     * [onProgress] (0..1) reports decode progress. The MediaExtractor/MediaCodec
     * are released in the `finally` block below, also when decoding throws.
     */
    fun decode(
        context: Context,
        uri: Uri,
        onProgress: (Float) -> Unit = {}
    ): Decoded {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(context, uri, null)

            // Find the first audio track.
            var trackIndex = -1
            var format: MediaFormat? = null
            for (index in 0 until extractor.trackCount) {
                val f = extractor.getTrackFormat(index)
                if (f.getString(MediaFormat.KEY_MIME).orEmpty().startsWith("audio/")) {
                    trackIndex = index
                    format = f
                    break
                }
            }
            // Throws IllegalArgumentException when no track has an audio MIME type; codec is still
            // null here, so the cleanup block only releases the extractor.
            require(trackIndex >= 0 && format != null) { "No audio track found in this file." }
            extractor.selectTrack(trackIndex)

            // These container values, or the defaults 44100 Hz and 2 channels, apply only until
            // INFO_OUTPUT_FORMAT_CHANGED supplies the decoder's actual values.
            var srcRate = format.getIntegerOr(MediaFormat.KEY_SAMPLE_RATE, 44_100)
            var srcChannels = format.getIntegerOr(MediaFormat.KEY_CHANNEL_COUNT, 2)
            var isFloat = false
            // A duration of 0 means unknown: progress is then never reported and the buffer size
            // guess falls back to 60 seconds.
            val totalUs = if (format.containsKey(MediaFormat.KEY_DURATION)) {
                format.getLong(MediaFormat.KEY_DURATION)
            } else 0L
            val mime = format.getString(MediaFormat.KEY_MIME)!!

            codec = MediaCodec.createDecoderByType(mime).apply {
                configure(format, null, null, 0)
                start()
            }

            val targetRate = SongScanEngine.SR
            val expectedSec = if (totalUs > 0) min(totalUs / 1_000_000.0, MAX_SECONDS.toDouble()) else 60.0
            // The size guess adds 2 seconds of slack, so at 22050 Hz a 180 s track gives (180 + 2)
            // * 22050 = 4,013,100.
            val out = SongScanResampler(targetRate, ((expectedSec + 2.0) * targetRate).toInt())

            val bufferInfo = MediaCodec.BufferInfo()
            var sawInput = false
            var sawOutput = false
            var trimmed = false
            val timeoutUs = 10_000L

            // Each pass queues at most one input buffer and drains at most one output buffer, and
            // output keeps being drained after input end-of-stream.
            while (!sawOutput) {
                if (!sawInput) {
                    val inIndex = codec.dequeueInputBuffer(timeoutUs)
                    if (inIndex >= 0) {
                        val inputBuffer: ByteBuffer = codec.getInputBuffer(inIndex)!!
                        val size = extractor.readSampleData(inputBuffer, 0)
                        // With MAX_SECONDS of 720, any sample stamped after 720,000,000 µs ends
                        // input; size >= 0 here means real data was dropped.
                        if (size < 0 || extractor.sampleTime > MAX_SECONDS.toLong() * 1_000_000L) {
                            if (size >= 0) trimmed = true
                            codec.queueInputBuffer(
                                inIndex, 0, 0, 0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM
                            )
                            sawInput = true
                        } else {
                            // The timestamp is read before advance(), which moves sampleTime on to
                            // the next sample.
                            codec.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                            if (totalUs > 0) {
                                onProgress(
                                    (extractor.sampleTime.toDouble() / totalUs).toFloat().coerceIn(0f, 1f)
                                )
                            }
                            extractor.advance()
                        }
                    }
                }

                // Other negative results, such as a timeout, match neither branch and are skipped
                // until the next pass.
                when (val outIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs)) {
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val newFormat = codec.outputFormat
                        srcRate = newFormat.getIntegerOr(MediaFormat.KEY_SAMPLE_RATE, srcRate)
                        srcChannels = newFormat.getIntegerOr(MediaFormat.KEY_CHANNEL_COUNT, srcChannels)
                        isFloat = newFormatIsFloat(newFormat)
                    }
                    else -> if (outIndex >= 0) {
                        val buffer = codec.getOutputBuffer(outIndex)
                        if (buffer != null && bufferInfo.size > 0) {
                            // Limits reading to the valid bytes the decoder reported for this
                            // buffer.
                            buffer.position(bufferInfo.offset)
                            buffer.limit(bufferInfo.offset + bufferInfo.size)
                            // ByteBuffer defaults to BIG_ENDIAN; the decoder
                            // writes PCM in native byte order.
                            val pcm = buffer.order(ByteOrder.nativeOrder())
                            // Set for every buffer so a rate taken from a format change takes
                            // effect.
                            out.setInputRate(srcRate)
                            if (isFloat) {
                                val fb = pcm.asFloatBuffer()
                                // Frames are whole groups of channel values; 4096 bytes of 16-bit
                                // stereo give 2048 shorts and 1024 frames, each the mean of left
                                // and right.
                                val frames = fb.remaining() / srcChannels
                                for (f in 0 until frames) {
                                    var sum = 0f
                                    for (c in 0 until srcChannels) sum += fb.get()
                                    out.push(sum / srcChannels)
                                }
                            } else {
                                val sb = pcm.asShortBuffer()
                                val frames = sb.remaining() / srcChannels
                                for (f in 0 until frames) {
                                    var sum = 0f
                                    // Dividing by 32768 maps the short range -32768..32767 to -1.0
                                    // up to just under 1.0.
                                    for (c in 0 until srcChannels) sum += sb.get() / 32768f
                                    out.push(sum / srcChannels)
                                }
                            }
                        }
                        // The buffer goes back to the codec even when it held no data, and the
                        // end-of-stream check follows.
                        codec.releaseOutputBuffer(outIndex, false)
                        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) sawOutput = true
                    }
                }
            }

            val samples = out.result()
            // At least one second of resampled audio is required, so exactly targetRate samples
            // still fails.
            require(samples.size > targetRate) { "This audio is too short to analyse." }
            return Decoded(samples, samples.size / targetRate.toDouble(), trimmed)
        } finally {
            // Errors from stopping or releasing the codec are swallowed so that
            // extractor.release() still runs.
            try { codec?.stop() } catch (_: Exception) {}
            try { codec?.release() } catch (_: Exception) {}
            extractor.release()
        }
    }

    private fun MediaFormat.getIntegerOr(key: String, default: Int): Int =
        if (containsKey(key)) getInteger(key) else default

    /** PCM is taken as 16-bit short unless the format says float. */
    private fun newFormatIsFloat(format: MediaFormat): Boolean =
        format.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
            format.getInteger(MediaFormat.KEY_PCM_ENCODING) == android.media.AudioFormat.ENCODING_PCM_FLOAT
}
