/*
 * Estimates a track's tempo in beats per minute from an Android content Uri, and returns 120.0
 * whenever no better estimate is found. It first scans the start of the file for an ID3 BPM frame
 * and returns that value if it is plausible. Otherwise MediaExtractor feeds the first audio track
 * to a MediaCodec decoder, and the decoded 16-bit samples become a list of RMS energy frames.
 * computeHarmonicCombBpm turns those frames into onset strength, autocorrelates it and scores
 * candidate tempos. releaseAll must run on every exit once the extractor or codec exists.
 */
package com.example.analyzer

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.Log
import kotlin.math.roundToInt
import kotlin.math.sqrt

object AudioBpmDetector {
    private const val TAG = "AudioBpmDetector"

    fun detectBpmFromAudio(context: Context, uri: Uri, totalDurationMs: Long): Double {
        // Tier 1: ID3 binary tag scanner.
        // Uses the BPM embedded in the music metadata when present.
        val id3Bpm = readId3BpmTag(context, uri)
        // The tag reader accepts 40 to 240, but only 50 to 220 is trusted here, so a tag of 45
        // falls through to decoding.
        if (id3Bpm != null && id3Bpm >= 50.0 && id3Bpm <= 220.0) {
            Log.d(TAG, "Found embedded ID3 TBPM tag: $id3Bpm")
            // Rounds to one decimal place, for example 128.04 becomes 1280.4, then 1280, then
            // 128.0.
            return (id3Bpm * 10.0).roundToInt() / 10.0
        }

        // Tier 2: decode the audio and estimate BPM with a harmonic comb filter over the autocorrelation.
        var extractor: MediaExtractor? = null
        var codec: MediaCodec? = null

        try {
            extractor = MediaExtractor()
            extractor.setDataSource(context, uri, null)

            var trackIndex = -1
            var format: MediaFormat? = null
            // Only the first track whose MIME type starts with "audio/" is used, and later audio
            // tracks are ignored.
            for (i in 0 until extractor.trackCount) {
                val f = extractor.getTrackFormat(i)
                val mime = f.getString(MediaFormat.KEY_MIME) ?: ""
                if (mime.startsWith("audio/")) {
                    trackIndex = i
                    format = f
                    break
                }
            }

            if (trackIndex == -1 || format == null) {
                try { extractor.release() } catch (_: Exception) {}
                return 120.0
            }

            extractor.selectTrack(trackIndex)
            val mimeType = format.getString(MediaFormat.KEY_MIME) ?: ""
            codec = MediaCodec.createDecoderByType(mimeType)
            codec.configure(format, null, null, 0)
            codec.start()

            // Tracks longer than 25 s start 20% in, so a 180000 ms track seeks to 36000000 µs.
            // Seeking to the closest sync sample may land a little earlier or later.
            val seekTimeUs = if (totalDurationMs > 25000) {
                (totalDurationMs * 0.20 * 1000).toLong()
            } else {
                0L
            }

            extractor.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC)

            // These are defaults from the container format, and an INFO_OUTPUT_FORMAT_CHANGED
            // event below can replace them.
            var sampleRate = if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            } else 44100
            var channels = if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            } else 2

            // About 200 Hz energy frames (RMS over hops of at least 128 samples)
            val hopSize = maxOf(sampleRate / 200, 128)

            // Hop sums carry over between output buffers, so a hop can span two decoded buffers. A
            // partial hop left at the end is discarded.
            val energyList = mutableListOf<Float>()
            var hopSumPowerSam = 0.0
            var hopSampleCount = 0
            // The count is per channel frame, so at 44100 Hz the cap is 970200 samples, about 22 s
            // of audio, which gives roughly 4400 energy frames.
            val maxAnalyzeSec = 22
            val maxSamplesToAnalyze = sampleRate * maxAnalyzeSec
            var analyzedSamplesCount = 0

            val info = MediaCodec.BufferInfo()
            var sawInputEOS = false
            var loopsCount = 0
            // Each iteration can wait up to 5 ms for input and 5 ms for output, so this bounds the
            // loop even when the decoder stalls.
            val maxDecodeLoops = 3000 // safety cap on decode iterations

            while (analyzedSamplesCount < maxSamplesToAnalyze && !sawInputEOS && loopsCount < maxDecodeLoops) {
                loopsCount++
                
                // 1. Feed data to extractor/codec
                val inputBufferIndex = codec.dequeueInputBuffer(5000L)
                if (inputBufferIndex >= 0) {
                    val inputBuffer = codec.getInputBuffer(inputBufferIndex)
                    if (inputBuffer != null) {
                        val sampleSize = extractor.readSampleData(inputBuffer, 0)
                        // A negative size means the extractor has no more samples. The empty
                        // buffer flagged END_OF_STREAM tells the decoder that input is finished,
                        // and it also ends the outer loop.
                        if (sampleSize < 0) {
                            codec.queueInputBuffer(inputBufferIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            sawInputEOS = true
                        } else {
                            val presentationTimeUs = extractor.sampleTime
                            codec.queueInputBuffer(inputBufferIndex, 0, sampleSize, presentationTimeUs, 0)
                            extractor.advance()
                        }
                    }
                }

                // 2. Read decoded samples
                val outputBufferIndex = codec.dequeueOutputBuffer(info, 5000L)
                // This event carries no buffer to release. Only the rate and channel count are
                // refreshed.
                if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val newFormat = codec.outputFormat
                    if (newFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                        sampleRate = newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    }
                    if (newFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        channels = newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    }
                } else if (outputBufferIndex >= 0) {
                    val outputBuffer = codec.getOutputBuffer(outputBufferIndex)
                    if (outputBuffer != null && info.size > 0) {
                        // Restricting position and limit to the valid region keeps bytes outside
                        // the decoded data out of the short view.
                        outputBuffer.position(info.offset)
                        outputBuffer.limit(info.offset + info.size)

                        val shorts = outputBuffer.asShortBuffer()
                        val shortsRemaining = shorts.remaining()
                        // Stepping by the channel count reads only the first channel of each
                        // interleaved frame, so stereo input is analysed as its left samples.
                        val step = maxOf(channels, 1)

                        var idx = 0
                        while (idx < shortsRemaining && analyzedSamplesCount < maxSamplesToAnalyze) {
                            val sample = shorts.get(idx).toDouble()
                            hopSumPowerSam += sample * sample
                            hopSampleCount++
                            analyzedSamplesCount++

                            if (hopSampleCount >= hopSize) {
                                val rms = sqrt(hopSumPowerSam / hopSampleCount).toFloat()
                                energyList.add(rms)
                                hopSumPowerSam = 0.0
                                hopSampleCount = 0
                            }
                            idx += step
                        }
                    }
                    // Every dequeued output buffer must go back to the codec, or it runs out of
                    // buffers. False means nothing is rendered.
                    codec.releaseOutputBuffer(outputBufferIndex, false)
                }
            }

            var finalBpm = 120.0

            // More than 300 frames, about 1.5 s at 200 frames per second, are needed before the
            // tempo estimate is attempted.
            if (energyList.size > 300) {
                val frameRate = sampleRate.toDouble() / hopSize.toDouble()
                val calculated = computeHarmonicCombBpm(energyList, frameRate)
                // Values outside 55 to 215 leave the 120.0 default in place.
                if (calculated in 55.0..215.0) {
                    finalBpm = calculated
                }
            }

            releaseAll(codec, extractor)
            return finalBpm

        } catch (e: Exception) {
            Log.e(TAG, "Audio decoding BPM error", e)
            releaseAll(codec, extractor)
            return 120.0
        } catch (e: Throwable) {
            releaseAll(codec, extractor)
            throw e
        }
    }

    /**
     * Each call is guarded on its own, so a failing stop() still lets both release() calls run.
     * Null arguments are skipped.
     */
    private fun releaseAll(codec: MediaCodec?, extractor: MediaExtractor?) {
        try { codec?.stop() } catch (_: Exception) {}
        try { codec?.release() } catch (_: Exception) {}
        try { extractor?.release() } catch (_: Exception) {}
    }

    /**
     * Returns null when the stream cannot be opened, the signature is absent, no usable frame is
     * found, or any exception occurs.
     */
    internal fun readId3BpmTag(context: Context, uri: Uri): Double? {
        return try {
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                val header = ByteArray(10)
                val read = inputStream.read(header)
                // Needs the full 10-byte header and a matching 3-byte signature, then scans only
                // what one read of up to 64 KiB returns after the header.
                if (read == 10 && header[0].toInt() == 0x49 && header[1].toInt() == 0x44 && header[2].toInt() == 0x33) {
                    val buf = ByteArray(65536)
                    val bytesRead = inputStream.read(buf)
                    if (bytesRead > 10) {
                        for (i in 0 until bytesRead - 8) {
                            if (buf[i].toInt() == 0x54 && buf[i+1].toInt() == 0x42 && buf[i+2].toInt() == 0x50 && buf[i+3].toInt() == 0x4D) {
                                // Only the last byte of the frame's four-byte size field is read,
                                // and sizes of 1 to 15 bytes are accepted.
                                val frameSize = buf[i+7].toInt() and 0xFF
                                if (frameSize in 1..15) {
                                    // The payload starts 10 bytes after the frame id, past the id,
                                    // size and flag bytes, and is cut off at the end of the bytes
                                    // read.
                                    val tbpmData = buf.copyOfRange(i + 10, minOf(i + 10 + frameSize, bytesRead))
                                    val raw = String(tbpmData, Charsets.ISO_8859_1)
                                    // Dropping everything but digits and dots removes a leading
                                    // encoding byte or padding, so a payload holding "128" parses
                                    // as 128.0.
                                    val filtered = raw.filter { it.isDigit() || it == '.' }
                                    val bpmVal = filtered.toDoubleOrNull()
                                    // The first matching frame with a value from 40 to 240 wins.
                                    // Out-of-range values keep the scan going.
                                    if (bpmVal != null && bpmVal in 40.0..240.0) {
                                        return@use bpmVal
                                    }
                                }
                            }
                        }
                    }
                }
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Harmonic Comb Filter Autocorrelation.
     *
     * Computes onset strength from positive frame-to-frame energy changes (half-wave rectified),
     * subtracts the local mean, calculates AC lags, and performs harmonic train scanning
     * (Beat + 0.65 * Double Beat + 0.35 * Half Beat) to reduce metric-level
     * ties and octave ambiguity.
     */
    private fun computeHarmonicCombBpm(energy: List<Float>, frameRate: Double): Double {
        val n = energy.size
        // diff[0] stays 0, and only rising energy counts as onset strength, because falling energy
        // is clamped to zero.
        val diff = DoubleArray(n)
        for (i in 1 until n) {
            val d = (energy[i] - energy[i - 1]).toDouble()
            diff[i] = if (d > 0) d else 0.0
        }

        // Local mean noise floor filter
        val windowHalfSize = maxOf(3, (frameRate * 0.12).toInt())
        // At 200 frames per second the half window is 24 frames. The end index is exclusive, so
        // the window covers i-24 to i+23.
        val filtered = DoubleArray(n)
        for (i in 0 until n) {
            val startIdx = maxOf(0, i - windowHalfSize)
            val endIdx = minOf(n, i + windowHalfSize)
            var sum = 0.0
            for (j in startIdx until endIdx) {
                sum += diff[j]
            }
            val localMean = sum / (endIdx - startIdx)
            filtered[i] = maxOf(0.0, diff[i] - localMean)
        }

        // Autocorrelation lags reach down to 60 BPM; the scan covers 65 to 185 BPM
        val minValidBpm = 65.0
        val maxValidBpm = 185.0
        // The largest lag equals one second of frames, about 200 at 44100 Hz, which corresponds to
        // 60 BPM.
        val largestLag = (frameRate * 60.0 / 60.0).roundToInt()
        // Capping at n/2 keeps at least half the frames overlapping for every lag.
        val actualMaxLag = minOf(largestLag, n / 2)

        // Non-normalized Autocorrelation calculation
        val acf = DoubleArray(actualMaxLag + 1)
        for (lag in 1..actualMaxLag) {
            var sum = 0.0
            val overlap = n - lag
            for (i in 0 until overlap) {
                sum += filtered[i] * filtered[i + lag]
            }
            // Dividing by the overlap stops long lags from losing score just because fewer
            // products are summed.
            acf[lag] = sum / overlap // divided by overlap length
        }

        // Harmonic Comb Train Weight Scanner (0.5 BPM resolution)
        var bestBpm = 120.0
        // Starting at -1 lets the first valid candidate win even with a zero score. If no lag is
        // valid, 120.0 is returned.
        var bestWeight = -1.0

        var currentBpm = minValidBpm
        while (currentBpm <= maxValidBpm) {
            // At 200 frames per second, 120 BPM gives lag 100, with a double-beat lag of 200 and a
            // half-beat lag of 50.
            val lag0 = (frameRate * 60.0 / currentBpm).roundToInt()
            // Candidates whose lag reaches the cap are skipped, which happens at the slow end when
            // the list is short.
            if (lag0 < 1 || lag0 >= actualMaxLag) {
                currentBpm += 0.5
                continue
            }

            val val0 = acf[lag0]
            val lag2 = lag0 * 2
            // Below about 120 BPM at 200 frames per second the double lag exceeds the cap and
            // contributes nothing.
            val val2 = if (lag2 <= actualMaxLag) acf[lag2] else 0.0
            val lagHalf = lag0 / 2
            val valHalf = if (lagHalf in 1..actualMaxLag) acf[lagHalf] else 0.0

            // Harmonic Score Composition: Full beat + 0.65x Double Beat + 0.35x Half Beat
            var score = val0 + (0.65 * val2) + (0.35 * valHalf)

            // Prior weight: prefer common tempos (90 to 135 BPM).
            val prior = if (currentBpm in 90.0..135.0) 1.10 else 1.0
            // This 10% boost makes 90 to 135 BPM win against an octave alternative whose raw score
            // is less than 10% higher.
            score *= prior

            // A strict comparison means ties keep the slower tempo, because the scan runs upward.
            if (score > bestWeight) {
                bestWeight = score
                bestBpm = currentBpm
            }
            currentBpm += 0.5
        }

        return (bestBpm * 10.0).roundToInt() / 10.0
    }
}
