/*
 * Analyses a mono float track at the fixed rate SR in one call to analyze. That call computes a
 * spectral-flux onset envelope and autocorrelates it for tempo, matches long-window chroma against
 * rotated key profiles, measures RMS and peak level, and builds per-frame treble and bass chroma.
 * The structure pass places a rigid beat grid on the low-band onset curve and picks the bar phase.
 * It decodes chords with a stay-or-switch dynamic programme over triad templates plus a no-chord
 * state, then splits bars at novelty peaks into sections that are grouped by similarity and named.
 * Each spectral stage owns its own private FFT instance with reusable buffers, and synthTestSong
 * renders a known arrangement that can be fed through the same pipeline.
 */
package com.example.analyzer

import kotlin.math.*

/**
 * Musical analysis: BPM, key, loudness, and a self-similarity based
 * intro/verse/chorus map. Runs on a mono 22050 Hz float track.
 */
object SongScanEngine {

    // Every bin-to-frequency and frame-to-seconds conversion uses this constant, and nothing
    // resamples, so the input must already be at this rate.
    const val SR = 22050
    // Index is pitch class with 0 = C, matching the MIDI mod-12 folding used when binning: MIDI 69
    // gives 69 % 12 = 9, which is "A".
    val NOTES = arrayOf("C", "C#", "D", "Eb", "E", "F", "F#", "G", "Ab", "A", "Bb", "B")

    // Krumhansl–Schmuckler key profiles.
    private val MAJ = doubleArrayOf(6.35, 2.23, 3.48, 2.33, 4.38, 4.09, 2.52, 5.19, 2.39, 3.66, 2.29, 2.88)
    // Both profiles are indexed by interval above the tonic; estimateKey rotates them to each of
    // the 12 possible tonics.
    private val MIN = doubleArrayOf(6.33, 2.68, 3.52, 5.38, 2.60, 3.53, 2.54, 4.75, 3.98, 2.69, 3.34, 3.17)
    // Indexed by tonic pitch class; camelot appends "B" to an entry from this table for major keys
    // and "A" to an entry from CAM_MIN for minor keys.
    private val CAM_MAJ = intArrayOf(8, 3, 10, 5, 12, 7, 2, 9, 4, 11, 6, 1)
    private val CAM_MIN = intArrayOf(5, 12, 7, 2, 9, 4, 11, 6, 1, 8, 3, 10)

    // ------------------------------------------------------------------
    // Chords = major/minor triads.
    // ------------------------------------------------------------------
    private class Triad(val root: Int, val minor: Boolean, val t: DoubleArray, val name: String)

    // Holds 24 templates, major then minor for each root 0..11, and the index order matters:
    // emission state k maps to TRIADS[k] and state TRIADS.size is the no-chord state. It is built
    // from NOTES, so it must stay declared after it. Root, third and fifth are weighted 1.0, 0.9
    // and 0.8 before unit normalisation; root 9 minor sets bins 9, 0 and 4 and is named "Am".
    private val TRIADS: List<Triad> = buildList {
        for (r in 0 until 12) {
            for (m in listOf(false, true)) {
                val ivs = if (m) intArrayOf(0, 3, 7) else intArrayOf(0, 4, 7)
                val tv = DoubleArray(12)
                // The modulo wraps tones past B; for root 10 major the fifth lands at (10 + 7) %
                // 12 = 5.
                ivs.forEachIndexed { i, iv -> tv[(r + iv) % 12] = when (i) { 0 -> 1.0; 1 -> 0.9; else -> 0.8 } }
                add(Triad(r, m, tv.norm(), NOTES[r] + if (m) "m" else ""))
            }
        }
    }

    // ==================================================================
    // Key
    // ==================================================================
    fun keyName(tonic: Int, minor: Boolean) = "${NOTES[tonic]} ${if (minor) "Minor" else "Major"}"
    // The tonic must be in 0..11, otherwise the table lookup throws.
    fun camelot(tonic: Int, minor: Boolean) = if (minor) "${CAM_MIN[tonic]}A" else "${CAM_MAJ[tonic]}B"

    // ==================================================================
    // Tempo: spectral flux → autocorrelation
    // ==================================================================
    private class Onsets(val o: DoubleArray, val oLow: DoubleArray, val fps: Double)
    // alt is the doubled or halved reading of bpm; confidence lies in 0..1.
    data class Tempo(val bpm: Int, val alt: Int, val confidence: Double)

    // Uses 1024-sample frames at hop 256, so fps = 22050 / 256 ≈ 86.13. It returns the
    // local-mean-subtracted full-band flux o, plus oLow, which mixes low-band flux with o.
    // Progress is reported from 0 up to 0.6.
    private fun onsetEnvelope(x: FloatArray, progress: (Float) -> Unit): Onsets {
        val n = 1024; val hop = 256
        val fft = FFT(n)
        /**
         * The trailing partial frame is dropped, and there is at least one frame so arrays are
         * never empty; a track shorter than n yields one frame that FFT.run zero-pads.
         */
        val frames = maxOf(1, (x.size - n) / hop)
        val flux = DoubleArray(frames); val fluxLow = DoubleArray(frames)
        val prev = DoubleArray(n / 2)
        /**
         * round(250 * 1024 / 22050) = round(11.61) = 12, so bins 1..12 (up to about 258 Hz) also
         * feed the low-band flux.
         */
        val lowBins = ((250.0 * n) / SR).roundToInt()
        for (t in 0 until frames) {
            // run returns the FFT's shared magnitude buffer, which the next call overwrites; it is
            // fully consumed here before then.
            val mag = fft.run(x, t * hop)
            var s = 0.0; var sl = 0.0
            for (k in 1 until n / 2) {
                // Log compression ln(1 + 100·mag) lets rises in quiet partials register alongside
                // loud ones.
                val v = ln1p(100.0 * mag[k])
                val d = v - prev[k]
                // Only increases are summed (half-wave rectification), so decays do not count as
                // onsets.
                if (d > 0) { s += d; if (k <= lowBins) sl += d }
                prev[k] = v
            }
            // prev starts at zero, so frame 0's difference would be its entire log spectrum; it is
            // forced to 0 instead.
            flux[t] = if (t == 0) 0.0 else s
            fluxLow[t] = if (t == 0) 0.0 else sl
            if (t % 2000 == 0) progress(0.6f * t / frames)
        }
        // local-average subtraction
        val w = 16
        /**
         * o[c] is flux minus a centred mean over 2w + 1 = 33 frames (about 0.38 s), clipped at 0.
         * acc holds the sum of flux[t-32..t], and each result is written for centre c = t - 16, so
         * the last 16 entries of o stay 0. Near the start cnt = t + 1 matches the shorter window
         * actually summed.
         */
        val o = DoubleArray(frames)
        var acc = 0.0
        for (t in 0 until frames) {
            acc += flux[t]
            // Removes the sample that has just left the 33-frame window.
            if (t - w * 2 - 1 >= 0) acc -= flux[t - w * 2 - 1]
            val c = t - w
            if (c >= 0) {
                val cnt = minOf(t + 1, w * 2 + 1)
                o[c] = maxOf(0.0, flux[c] - acc / cnt)
            }
        }
        /**
         * frames ≥ 1, so both averages are defined. Each curve is scaled to mean 1 so they add on
         * a comparable footing, with low-band flux weighted 1.0 and o weighted 0.3. A zero mean
         * drops that term rather than dividing by zero.
         */
        val lm = fluxLow.average(); val om = o.average()
        val oLow = DoubleArray(frames) { i ->
            (if (lm > 0) fluxLow[i] / lm else 0.0) + 0.3 * (if (om > 0) o[i] / om else 0.0)
        }
        return Onsets(o, oLow, SR.toDouble() / hop)
    }

    // Autocorrelates the mean-removed onset curve, then scores 1401 candidate tempos from 60.0 to
    // 200.0 BPM in 0.1 steps. Each score combines the lag, twice the lag and four times the lag,
    // and is weighted toward 120 BPM.
    private fun estimateTempo(o: DoubleArray, fps: Double): Tempo {
        val n = o.size
        val mean = o.average()
        val z = DoubleArray(n) { o[it] - mean }
        // Lag for one beat at 30 BPM plus 3; at 86.13 fps this is int(172.27) + 3 = 175. at()
        // returns 0 beyond this, so the 4× term adds only when 4·lag ≤ 174, which means roughly
        // 119 BPM and faster.
        val maxLag = (60.0 * fps / 30).toInt() + 3
        val ac = DoubleArray(maxLag + 1)
        for (lag in 1..maxLag) {
            var s = 0.0
            for (t in 0 until n - lag) s += z[t] * z[t + lag]
            // Dividing by the number of products keeps long lags from being penalised for having
            // fewer terms; a lag at or past n scores 0.
            ac[lag] = if (n - lag > 0) s / (n - lag) else 0.0
        }
        // Linear interpolation between integer lags, e.g. l = 43.07 gives 0.93·ac[43] +
        // 0.07·ac[44].
        fun at(l: Double): Double {
            val i0 = floor(l).toInt(); val f = l - i0
            if (i0 + 1 > maxLag) return 0.0
            return ac[i0] * (1 - f) + ac[i0 + 1] * f
        }
        val scores = DoubleArray(1401)
        var best = Double.NEGATIVE_INFINITY; var bestBpm = 120.0
        for (i in scores.indices) {
            val bpm = 60.0 + i * 0.1
            // Beat period in onset frames; 120 BPM at 86.13 fps gives about 43.07.
            val lag = 60.0 * fps / bpm
            val v = at(lag) + 0.5 * at(2 * lag) + 0.25 * at(4 * lag)
            // Gaussian in octaves around 120 with unit width: 1 at 120 and exp(-0.5) ≈ 0.607 at
            // 60. After the 0.6 + 0.4·pen blend, 60 BPM keeps 0.843 of its raw score.
            val pen = exp(-0.5 * (log2(bpm / 120.0) / 1.0).pow(2))
            scores[i] = v * (0.6 + 0.4 * pen)
            // Strict > keeps the slowest tempo on ties; best starts at -∞, so bestBpm is set on
            // the first pass.
            if (scores[i] > best) { best = scores[i]; bestBpm = bpm }
        }
        // Relative tolerance, strictly less: near(126, 120, 0.05) is false because 126 / 120 - 1
        // equals 0.05.
        fun near(a: Double, r: Double, tol: Double) = abs(a / r - 1) < tol
        var rival = 0.0
        for (i in scores.indices) {
            val bpm = 60.0 + i * 0.1
            // Candidates near the winner or its 2×, ½, 3/2 and 2/3 relatives are skipped, so rival
            // is the strongest unrelated tempo.
            if (near(bpm, bestBpm, 0.05) || near(bpm, bestBpm * 2, 0.04) ||
                near(bpm, bestBpm / 2, 0.04) || near(bpm, bestBpm * 1.5, 0.03) ||
                near(bpm, bestBpm / 1.5, 0.03)
            ) continue
            rival = max(rival, scores[i])
        }
        // best ≤ 0 gives 0, and a rival ≤ 0 gives 1. Otherwise, e.g. best 0.8 and rival 0.6 give 1
        // - 0.75 = 0.25.
        val conf = if (best <= 0) 0.0 else (1 - maxOf(0.0, rival) / best).coerceIn(0.0, 1.0)
        val bpm = bestBpm.roundToInt()
        // Below 100 the tempo is doubled, otherwise halved and rounded half up: 97 becomes 194,
        // and 125 becomes 62.5, which rounds to 63.
        val alt = if (bpm < 100) bpm * 2 else (bpm / 2.0).roundToInt()
        return Tempo(bpm, alt, conf)
    }

    // ==================================================================
    // Key estimation
    // ==================================================================
    data class Key(
        val tonic: Int, val minor: Boolean, val name: String, val camelot: String,
        val confidence: Double, val fit: Double, val runnerUp: String
    )

    // The 1e-12 term keeps a constant vector from dividing by zero; such input scores about 0.
    private fun pearson(a: DoubleArray, b: DoubleArray): Double {
        val ma = a.average(); val mb = b.average()
        var num = 0.0; var da = 0.0; var db = 0.0
        for (i in a.indices) { val x = a[i] - ma; val y = b[i] - mb; num += x * y; da += x * x; db += y * y }
        return num / sqrt(da * db + 1e-12)
    }

    // Uses 8192-sample frames at hop 4096, folding bins between 80 and 2000 Hz into pitch classes.
    // Each frame is scaled to its own maximum before accumulating, so loud passages do not
    // outweigh quiet ones. Progress runs from 0.6 to 0.9.
    private fun estimateKey(x: FloatArray, progress: (Float) -> Unit): Key {
        val n = 8192; val hop = 4096
        val fft = FFT(n)
        val frames = maxOf(1, (x.size - n) / hop)
        val binPc = IntArray(n / 2) { -1 }
        for (k in 1 until n / 2) {
            val f = k.toDouble() * SR / n
            if (f < 80 || f > 2000) continue
            // MIDI number of the bin centre: bin 100 is 269.2 Hz, giving 12·log2(0.6118) + 69 ≈
            // 60.49, which rounds to 60 and pitch class 0 (C).
            val nr = 12.0 * log2(f / 440.0) + 69.0
            // The double modulo keeps the class in 0..11 even for a negative rounded value.
            binPc[k] = ((nr.roundToInt() % 12) + 12) % 12
        }
        val chroma = DoubleArray(12)
        val c = DoubleArray(12)
        for (t in 0 until frames) {
            val mag = fft.run(x, t * hop)
            c.fill(0.0)
            for (k in 1 until n / 2) if (binPc[k] >= 0) c[binPc[k]] += mag[k]
            // Frames whose largest class is at most 1e-6, such as silence, add nothing to chroma.
            val mx = c.max()
            if (mx > 1e-6) for (i in 0 until 12) chroma[i] += c[i] / mx
            if (t % 200 == 0) progress(0.6f + 0.3f * t / frames)
        }
        val cands = ArrayList<Cand>()
        for (r in 0 until 12) {
            // Entry it takes the profile weight for interval (it - r) above tonic r; the +12 keeps
            // the index non-negative.
            val mp = DoubleArray(12) { MAJ[(it - r + 12) % 12] }
            val np = DoubleArray(12) { MIN[(it - r + 12) % 12] }
            cands.add(Cand(r, false, pearson(chroma, mp)))
            cands.add(Cand(r, true, pearson(chroma, np)))
        }
        cands.sortWith(CandScoreDescendingComparator())
        val top = cands[0]; val second = cands[1]
        // Confidence is the score gap over 0.15, clamped to 0..1, so a gap of 0.06 gives 0.4. fit
        // is the winning correlation itself.
        val conf = ((top.score - second.score) / 0.15).coerceIn(0.0, 1.0)
        return Key(top.tonic, top.minor, keyName(top.tonic, top.minor), camelot(top.tonic, top.minor),
            conf, top.score, keyName(second.tonic, second.minor))
    }

    // ==================================================================
    // Loudness
    // ==================================================================
    private class Energy(val avgDb: Double, val peakDb: Double)

    // Computes peak absolute sample and whole-track RMS in 20·log10 terms. The 1e-9 floor turns
    // silence into about -180 dB instead of -∞, and maxOf(1, size) avoids dividing by zero on
    // empty input.
    private fun energyLevels(x: FloatArray): Energy {
        var peak = 0.0; var sumSq = 0.0
        for (v in x) { val a = abs(v.toDouble()); if (a > peak) peak = a; sumSq += v.toDouble() * v }
        val rms = sqrt(sumSq / maxOf(1, x.size))
        return Energy(20 * log10(rms + 1e-9), 20 * log10(peak + 1e-9))
    }

    /** RMS dynamic shape across the track, normalised to its loudest point. */
    fun energyCurve(x: FloatArray, points: Int): FloatArray {
        val out = FloatArray(points)
        // points must be positive because it divides here. Chunks are size / points samples
        // (integer division); if size < points, per is 1 and chunks past the end are empty,
        // reading as RMS 0.
        val per = maxOf(1, x.size / points)
        for (p in 0 until points) {
            var s = 0.0
            val a = p * per; val b = minOf(x.size, a + per)
            for (i in a until b) s += x[i].toDouble() * x[i]
            out[p] = sqrt(s / maxOf(1, b - a)).toFloat()
        }
        val mx = out.maxOrNull() ?: 0f
        val d = if (mx > 0f) mx else 1f
        // Values are scaled to the loudest chunk, then clamped so that silent or empty chunks read
        // as 0.04 rather than 0.
        for (p in 0 until points) out[p] = (out[p] / d).coerceIn(0.04f, 1f)
        return out
    }

    // ==================================================================
    // Chromagram per analysis frame
    // ==================================================================
    private class ChromaFrames(
        val tre: FloatArray, val bas: FloatArray, val en: FloatArray, val frames: Int, val fps: Double
    )

    // Uses 4096-sample frames at hop 1024 (fps ≈ 21.53). Each frame stores summed, unnormalised
    // treble chroma from 110–2000 Hz, bass chroma from 40–180 Hz, and total energy. Frame t
    // occupies [t·12, t·12 + 12) of the flat arrays. Bins between 110 and 180 Hz feed both.
    // Progress runs from 0.9 to 0.95.
    private fun chromaFrames(x: FloatArray, progress: (Float) -> Unit): ChromaFrames {
        val n = 4096; val hop = 1024
        val fft = FFT(n)
        val frames = maxOf(1, (x.size - n) / hop)
        val tre = FloatArray(frames * 12); val bas = FloatArray(frames * 12)
        val en = FloatArray(frames)
        val tpc = IntArray(n / 2) { -1 }; val bpc = IntArray(n / 2) { -1 }
        for (k in 1 until n / 2) {
            val f = k.toDouble() * SR / n
            val pc = ((12.0 * log2(f / 440.0) + 69.0).roundToInt() % 12 + 12) % 12
            if (f in 110.0..2000.0) tpc[k] = pc
            if (f >= 40.0 && f < 180.0) bpc[k] = pc
        }
        for (t in 0 until frames) {
            val mag = fft.run(x, t * hop)
            var e = 0.0
            for (k in 1 until n / 2) {
                // Energy is the sum of squared magnitudes over bins 1..n/2-1; the DC bin is
                // skipped.
                val v = mag[k]; e += v * v
                if (tpc[k] >= 0) tre[t * 12 + tpc[k]] += v.toFloat()
                if (bpc[k] >= 0) bas[t * 12 + bpc[k]] += v.toFloat()
            }
            en[t] = e.toFloat()
            if (t % 400 == 0) progress(0.9f + 0.05f * t / frames)
        }
        return ChromaFrames(tre, bas, en, frames, SR.toDouble() / hop)
    }

    // Sums, rather than averages, the 12-vectors of frames floor(f0d) up to floor(f1d) - 1, always
    // taking at least one frame and stopping at the array end. For example, 10.4 to 12.9 covers
    // frames 10 and 11. Callers normalise the result, so only its direction matters.
    private fun vecAvg(arr: FloatArray, f0d: Double, f1d: Double): DoubleArray {
        val c = DoubleArray(12)
        val f0 = maxOf(0, floor(f0d).toInt())
        val f1 = maxOf(f0 + 1, floor(f1d).toInt())
        for (f in f0 until f1) {
            if (f * 12 >= arr.size) break
            for (i in 0 until 12) c[i] += arr[f * 12 + i]
        }
        return c
    }

    // Returns a unit-length copy; a zero vector stays zero because its divisor is forced to 1.
    private fun DoubleArray.norm(): DoubleArray {
        var n = 0.0; for (v in this) n += v * v; n = sqrt(n); if (n == 0.0) n = 1.0
        return DoubleArray(size) { this[it] / n }
    }

    // Returns 0 when either vector is all zeros, instead of NaN.
    private fun cosSim(a: DoubleArray, b: DoubleArray): Double {
        var s = 0.0; var na = 0.0; var nb = 0.0
        for (i in a.indices) { s += a[i] * b[i]; na += a[i] * a[i]; nb += b[i] * b[i] }
        val d = sqrt(na * nb)
        return if (d != 0.0) s / d else 0.0
    }

    // ==================================================================
    // Beat grid + DP chord alignment
    // ==================================================================
    private fun beatGrid(o: DoubleArray, fps: Double, bpm: Int, duration: Double): MutableList<Double> {
        // Beat period in onset frames; at 120 BPM and 86.13 fps, p ≈ 43.07, so phases 0, 1, … 43
        // are tried.
        val p = 60.0 * fps / bpm
        var best = -1.0; var phase = 0.0
        var ph = 0.0
        while (ph < p) {
            var s = 0.0
            var t = ph
            // Sums onset strength at every predicted beat of this phase, with neighbours up to 2
            // frames away counted at half weight.
            while (t < o.size) {
                val i = t.roundToInt()
                for (d in -2..2) {
                    val j = i + d
                    if (j in 0 until o.size && o[j] > 0) {
                        s += o[j] * if (d == 0) 1.0 else 0.5
                    }
                }
                t += p
            }
            // Strict > keeps the earliest phase on ties; every sum is ≥ 0 and best starts at -1,
            // so phase 0 is always a fallback.
            if (s > best) { best = s; phase = ph }
            ph += 1.0
        }
        val beats = ArrayList<Double>()
        val period = 60.0 / bpm
        // Phase frames are converted to seconds, and the grid then steps at a fixed period with no
        // tempo drift.
        var t = phase / fps
        while (t < duration) { beats.add(t); t += period }
        // The condition equals beats[0] > 0.85·period; a beat is then prepended at max(0, beats[0]
        // - period). With period 0.5 s and a first beat at 0.45 s, 0.0 is prepended.
        if (beats.isNotEmpty() && beats[0] - period > -0.15 * period) {
            beats.add(0, maxOf(0.0, beats[0] - period))
        }
        return beats
    }

    // ==================================================================
    // Bars, chords, segments, naming
    // ==================================================================
    private class ChordUnit(val t0: Double, val t1: Double, val tr: DoubleArray, val bas: DoubleArray, val e: Double) {
        /**
         * The dash string marks a no-chord unit; condenseLoop and the state mapping compare
         * against this exact string.
         */
        var chord: String = "–"
    }

    data class Chord(val name: String, val startSec: Double, val endSec: Double)

    // b0 is inclusive and b1 exclusive in bar indices; vec is the normalised sum of bar chroma.
    // The var fields are filled in during labelling.
    internal class Seg(val b0: Int, val b1: Int, val vec: DoubleArray, val db: Double, val chords: List<String>) {
        var start = 0.0; var end = 0.0
        var label = ""; var name = ""; var group = 0
        var loop: List<String> = emptyList(); var loopTimes = 1
    }

    data class Section(
        val name: String, val label: String, val startSec: Double, val endSec: Double,
        val firstBar: Int, val bars: Int, val db: Double,
        val loop: List<String>, val loopTimes: Int
    )

    data class Structure(
        val bars: Int, val chords: List<Chord>, val sections: List<Section>,
        val mainLoop: List<String>, val mainLoopTimes: Int, val notes: List<String>
    )

    // Drops no-chord entries, then tries windows of 4 and then 2. It counts overlapping
    // occurrences, takes the most frequent (the first seen wins a tie), and requires it to occur
    // at least twice as non-overlapping matches found left to right. For Am Dm E Am Am Dm E Am,
    // the 4-window appears at positions 0 and 4, giving that pattern with times 2. Failing both
    // sizes, it returns up to 8 entries with consecutive repeats collapsed and times 1.
    private fun condenseLoop(seq: List<String>): Pair<List<String>, Int> {
        val clean = seq.filter { it != "–" }
        for (len in intArrayOf(4, 2)) {
            val counts = LinkedHashMap<String, Int>()
            // If clean is shorter than len, the range is empty and no pattern is counted. An entry
            // such as "Am F" stays a single token.
            for (i in 0..clean.size - len) {
                val k = clean.subList(i, i + len).joinToString(" | ")
                counts[k] = (counts[k] ?: 0) + 1
            }
            val best = counts.entries.maxByOrNull { it.value }
            if (best != null && best.value >= 2) {
                var times = 0; var i = 0
                while (i + len <= clean.size) {
                    if (clean.subList(i, i + len).joinToString(" | ") == best.key) { times++; i += len } else i++
                }
                if (times >= 2) return best.key.split(" | ") to times
            }
        }
        val uniq = ArrayList<String>()
        for (s in clean) if (uniq.lastOrNull() != s) uniq.add(s)
        return uniq.take(8) to 1
    }

    // Formats as m:ss with truncated seconds; negative input clamps to 0, and 125.9 gives "2:05".
    fun fmt(s: Double): String {
        val t = maxOf(0.0, s)
        return "%d:%02d".format((t / 60).toInt(), (t % 60).toInt())
    }

    // Returns null with fewer than 16 beats or no chord units, and a Structure without sections
    // when there are fewer than 4 bars. Beat times in seconds bridge the two frame rates, since
    // onset frames run at about 86 fps and chroma frames at about 21.5.
    private fun analyzeStructure(cf: ChromaFrames, o: DoubleArray, ofps: Double, tempo: Tempo, duration: Double): Structure? {
        val bpm = tempo.bpm
        val beats = beatGrid(o, ofps, bpm, duration)
        if (beats.size < 16) return null

        // Converts seconds to a chroma-frame position, not an onset frame.
        fun fr(t: Double) = t * cf.fps
        val beatChroma = beats.mapIndexed { bix, t -> vecAvg(cf.tre, fr(t), fr(beats.getOrNull(bix + 1) ?: duration)).norm() }
        var bestOff = 0; var bestS = -1.0
        // For each of the 4 offsets, it sums chroma change (1 - cosine) into beats off, off + 4,
        // and so on. The offset with the most change at those boundaries becomes the first
        // downbeat, on the premise that harmony moves at bar lines.
        for (off in 0 until 4) {
            var s = 0.0
            var k = off
            while (k < beats.size) {
                if (k > 0) s += 1 - cosSim(beatChroma[k - 1], beatChroma[k])
                k += 4
            }
            if (s > bestS) { bestS = s; bestOff = off }
        }
        val bars = ArrayList<Bar>()
        var i = bestOff
        while (i < beats.size) {
            // A bar is kept only if it starts more than two beats before the end; it spans four
            // beats or stops at the track end.
            if (beats[i] < duration - 2 * 60.0 / bpm) {
                bars.add(Bar(beats[i], minOf(duration, beats.getOrNull(i + 4) ?: duration)))
            }
            i += 4
        }

        // A chord unit is 2 beats, or 4 above 140 BPM; at 150 BPM that gives 1.6 s versus 1 s for
        // 2 beats at 120.
        val step = if (bpm > 140) 4 else 2
        val units = ArrayList<ChordUnit>()
        var bi = bestOff
        while (bi < beats.size) {
            val t0 = beats[bi]
            val t1 = beats.getOrNull(bi + step) ?: duration
            val tr = vecAvg(cf.tre, fr(t0), fr(t1))
            val bas = vecAvg(cf.bas, fr(t0), fr(t1))
            var e = 0.0
            for (f in floor(fr(t0)).toInt() until floor(fr(t1)).toInt()) {
                if (f >= cf.frames) break
                e += cf.en[f].toDouble()
            }
            val bmx = bas.max()
            // Bass is scaled so its strongest pitch class is 1; a zero bass vector stays zero.
            val basN = DoubleArray(12) { bas[it] / (if (bmx > 0) bmx else 1.0) }
            units.add(ChordUnit(t0, t1, tr.norm(), basN, e))
            bi += step
        }
        if (units.isEmpty()) return null

        val eSorted = units.map { it.e }.sorted()
        // eRef is the 90th-percentile unit energy, e.g. index 45 of 50 sorted values; 0 is
        // replaced by 1 to keep the ratio finite.
        val eRef = eSorted[minOf((eSorted.size * 0.9).toInt(), eSorted.size - 1)].let { if (it > 0.0) it else 1.0 }
        // Each triad state scores its cosine match with the unit's treble plus 0.12 × bass
        // strength at its root, at most 1.12. The no-chord state scores 2.0 when the unit holds
        // under 0.3% of eRef, which beats every triad, and 0.45 otherwise.
        fun emit(u: ChordUnit): DoubleArray {
            val silent = u.e < 0.003 * eRef
            return DoubleArray(TRIADS.size + 1) { k ->
                if (k < TRIADS.size) cosSim(u.tr, TRIADS[k].t) + 0.12 * u.bas[TRIADS[k].root]
                else if (silent) 2.0 else 0.45
            }
        }
        // Each state either stays at no cost or switches in from the single best previous state at
        // cost pen. That is the exact maximum for a uniform switch penalty: if bestPrev is s
        // itself, the switch is always worse than staying.
        val states = TRIADS.size + 1
        val pen = 0.10
        var score = emit(units[0])
        val back = ArrayList<IntArray>()
        for (ui in 1 until units.size) {
            val em = emit(units[ui])
            var bestPrev = 0
            for (s in 1 until states) if (score[s] > score[bestPrev]) bestPrev = s
            val ns = DoubleArray(states); val bk = IntArray(states)
            for (s in 0 until states) {
                val stay = score[s]; val sw = score[bestPrev] - pen
                // Ties favour staying. back gets one entry per unit after the first, holding that
                // unit's predecessors.
                if (stay >= sw) { ns[s] = stay + em[s]; bk[s] = s } else { ns[s] = sw + em[s]; bk[s] = bestPrev }
            }
            back.add(bk); score = ns
        }
        var st = 0
        for (s in 1 until states) if (score[s] > score[st]) st = s
        val path = IntArray(units.size)
        path[units.size - 1] = st
        // back[j] was stored while scoring unit j + 1, so it maps unit j + 1's state to its
        // predecessor at j.
        for (j in units.size - 2 downTo 0) path[j] = back[j][path[j + 1]]
        for (j in units.indices) units[j].chord = if (path[j] == TRIADS.size) "–" else TRIADS[path[j]].name

        val chords = ArrayList<Chord>()
        for (u in units) {
            val last = chords.lastOrNull()
            // Adjacent units with the same name, including no-chord runs, merge into one Chord
            // that is extended to the later unit's end.
            if (last != null && last.name == u.chord) chords[chords.size - 1] = last.copy(endSec = u.t1)
            else chords.add(Chord(u.chord, u.t0, u.t1))
        }

        val nb = bars.size
        if (nb < 4) return Structure(nb, chords, emptyList(), emptyList(), 0, emptyList())
        // Each bar lists the chords of units starting within it (with 10 ms slack), repeats
        // collapsed and space-joined, e.g. "Am Dm"; a bar with no units becomes the dash.
        val barChord = bars.map { b ->
            val seq = ArrayList<String>()
            units.filter { it.t0 >= b.start - 0.01 && it.t0 < b.end - 0.01 }.forEach { u ->
                if (seq.lastOrNull() != u.chord) seq.add(u.chord)
            }
            if (seq.isEmpty()) "–" else seq.joinToString(" ")
        }
        val barVec = bars.map { vecAvg(cf.tre, fr(it.start), fr(it.end)) }
        // Mean chroma-frame energy in dB; an empty bar divides by 1 and lands at -120 dB via the
        // 1e-12 floor.
        val barDb = bars.map { b ->
            var s = 0.0; var n = 0
            for (f in floor(fr(b.start)).toInt() until floor(fr(b.end)).toInt()) {
                if (f >= cf.frames) break; s += cf.en[f]; n++
            }
            10 * log10(s / maxOf(1, n) + 1e-12)
        }

        // Sums unit-normalised bar chroma over bars [i0, i1), clipped to 0..nb, so each bar counts
        // equally regardless of loudness.
        fun win(i0: Int, i1: Int): DoubleArray {
            val c = DoubleArray(12)
            for (j in maxOf(0, i0) until minOf(nb, i1)) {
                val v = barVec[j].norm()
                for (k in 0 until 12) c[k] += v[k]
            }
            return c
        }
        fun winDb(i0: Int, i1: Int): Double {
            var s = 0.0; var n = 0
            for (j in maxOf(0, i0) until minOf(nb, i1)) { s += barDb[j]; n++ }
            return if (n > 0) s / n else 0.0
        }
        // Counts positional matches over the longer length: [A, B, C] versus [A, B, D, E] gives 2
        // / 4 = 0.5.
        fun seqSim(a: List<String>, b: List<String>): Double {
            val n = minOf(a.size, b.size)
            var m = 0
            for (k in 0 until n) if (a[k] == b[k]) m++
            return if (n > 0) m.toDouble() / maxOf(a.size, b.size) else 0.0
        }

        val W = 4
        val nov = DoubleArray(nb)
        // Bars 0, 1 and nb - 1 keep novelty 0, so they never become boundaries.
        for (i in 2 until nb - 1) {
            val w = minOf(W, minOf(i, nb - i))
            val dc = 1 - cosSim(win(i - w, i), win(i, i + w))
            val dd = abs(winDb(i - w, i) - winDb(i, i + w))
            // Scores 4 × chroma distance plus the dB jump over 4 (capped at 1.5), scaled by w / W
            // so shrunken edge windows count less, with a 1.15 boost on multiples of 4. For dc
            // 0.1, an 8 dB jump, w = 4 and i = 8: (0.4 + 1.5) × 1 × 1.15 = 2.185.
            nov[i] = (4 * dc + minOf(1.5, dd / 4)) * (w.toDouble() / W) * if (i % 4 == 0) 1.15 else 1.0
        }
        val bnds = mutableListOf(0)
        val cand = ArrayList<Int>()
        for (i in 2 until nb - 1) {
            var isMax = true
            var locMin = Double.POSITIVE_INFINITY
            for (j in (i - 4)..(i + 4)) {
                if (j !in 0 until nb) continue
                // A peak allows ties but no strictly higher neighbour within 2 bars; locMin spans
                // 4 bars each side.
                if (abs(j - i) <= 2 && j != i && nov[j] > nov[i]) isMax = false
                locMin = minOf(locMin, nov[j])
            }
            // A candidate needs novelty ≥ 0.6 and must rise at least 0.5 above the local minimum.
            if (isMax && nov[i] >= 0.6 && nov[i] - locMin >= 0.5) cand.add(i)
        }
        // Candidates are taken in the order left by NovDescendingComparator. Each is accepted only
        // if it is at least 4 bars from every accepted boundary (bar 0 included) and more than 2
        // bars from the end.
        cand.sortWith(NovDescendingComparator(nov))
        for (b in cand) {
            if (bnds.all { abs(it - b) >= 4 } && nb - b > 2) bnds.add(b)
        }
        // Sorting makes consecutive entries the start and end of each segment.
        bnds.sort()

        val segs = ArrayList<Seg>()
        for (k in bnds.indices) {
            val b0 = bnds[k]; val b1 = bnds.getOrNull(k + 1) ?: nb
            segs.add(Seg(b0, b1, win(b0, b1).norm(), winDb(b0, b1), barChord.subList(b0, b1)))
        }
        var g = 0
        // A segment joins the group of the first earlier segment it matches: cosine above 0.97,
        // level within 4 dB, and chord sequences ≥ 0.5 alike (or cosine above 0.99). Otherwise it
        // starts a new group number.
        for (si in segs.indices) {
            val s = segs[si]
            var assigned = false
            for (sj in 0 until si) {
                val q = segs[sj]
                val sim = cosSim(s.vec, q.vec)
                if (sim > 0.97 && abs(s.db - q.db) < 4 && (seqSim(s.chords, q.chords) >= 0.5 || sim > 0.99)) {
                    s.group = q.group; assigned = true; break
                }
            }
            if (!assigned) s.group = g++
        }
        val groups = LinkedHashMap<Int, MutableList<Seg>>()
        for (s in segs) groups.getOrPut(s.group) { ArrayList() }.add(s)
        val db = segs.maxOf { it.db }
        // Repeated groups are ranked by the level of their first occurrence; the loudest is named
        // Chorus and the next Verse.
        val repeated = groups.values.filter { it.size > 1 }
            .sortedByDescending { it[0].db }
        val names = HashMap<Int, String>()
        if (repeated.isNotEmpty()) names[repeated[0][0].group] = "Chorus"
        if (repeated.size > 1) names[repeated[1][0].group] = "Verse"
        var letter = 0
        for (si in segs.indices) {
            val s = segs[si]
            val occ = groups[s.group]!!
            // Chorus and Verse take priority, then Whole track for a single segment, Intro/Outro,
            // and Break/Bridge for one-off interior segments. Anything else gets the next letter,
            // "Part A", "Part B", stored in names so later members of its group share it.
            s.label = if (names[s.group] == "Chorus" || names[s.group] == "Verse") names[s.group]!!
            else if (segs.size == 1) "Whole track"
            else when {
                // Intro needs the first segment more than 3 dB below the loudest, with its group
                // containing only itself or the last segment; Outro mirrors this.
                si == 0 && s.db < db - 3 && occ.all { it === s || it === segs.last() } -> "Intro"
                si == segs.size - 1 && s.db < db - 3 && occ.all { it === s || it === segs.first() } -> "Outro"
                occ.size == 1 && si > 0 && si < segs.size - 1 -> if (s.db < db - 4) "Break" else "Bridge"
                else -> names.getOrPut(s.group) { "Part " + ('A' + letter++) }
            }
            // The first section starts at 0 s rather than at the first bar, and the last ends at
            // duration, so sections cover the whole track.
            s.start = if (si == 0) 0.0 else bars[s.b0].start
            s.end = if (s.b1 >= nb) duration else bars[s.b1].start
            val (loop, times) = condenseLoop(s.chords)
            s.loop = loop; s.loopTimes = times
        }
        val used = HashMap<String, Int>()
        for (s in segs) {
            val occ = groups[s.group]!!
            // A label shared by a repeated group gets a per-label counter: "Chorus 1", "Chorus 2".
            // merge returns the updated count. Intro and Outro stay unnumbered.
            s.name = if (occ.size > 1 && s.label !in listOf("Intro", "Outro"))
                s.label + " " + used.merge(s.label, 1, Int::plus) else s.label
        }
        // The main loop is taken over every bar's chord string across the track.
        val (ml, mlt) = condenseLoop(barChord)

        val sections = segs.map {
            // firstBar is 1-based.
            Section(it.name, it.label, it.start, it.end, it.b0 + 1, it.b1 - it.b0, it.db, it.loop, it.loopTimes)
        }
        return Structure(nb, chords, sections, ml, mlt, arrangementNotes(sections, ml to mlt, tempo, nb))
    }

    // segs is never empty here, because the boundary list always holds bar 0; first() and maxBy
    // rely on that.
    private fun arrangementNotes(
        segs: List<Section>, main: Pair<List<String>, Int>, tempo: Tempo, nb: Int
    ): List<String> {
        // Article for a spoken number ("an 8", "an 11", "an 18", otherwise "a").
        fun an(n: Int) = if (n.toString()[0] != '8' && n != 11 && n != 18) "a" else "an"
        val out = ArrayList<String>()
        val bpm = tempo.bpm
        // A four-beat bar lasts 240 / bpm seconds; at 124 BPM that is 1.9.
        out.add("At $bpm BPM one bar of four beats lasts ${"%.1f".format(240.0 / tempo.bpm)} seconds, and the song runs about $nb bars.")
        val first = segs.first()
        out.add(
            if (first.label == "Intro")
                "It opens with ${an(first.bars)} ${first.bars}-bar intro that is quieter than the rest, ending at ${fmt(first.endSec)}."
            else "It starts straight into the main material, with no quiet intro."
        )
        val loudest = segs.maxBy { it.db }
        out.add("The loudest section starts at ${fmt(loudest.startSec)}, in bar ${loudest.firstBar}.")
        val chorus = segs.filter { it.label == "Chorus" }
        if (chorus.size > 1) out.add("The section that sounds like a chorus comes back ${chorus.size} times, first at ${fmt(chorus[0].startSec)}.")
        // Looks at interior sections only and reports the first one that is more than 4 dB below
        // its predecessor and is not a Verse or Chorus.
        segs.indices.drop(1).dropLast(1).firstOrNull { i ->
            segs[i].db < segs[i - 1].db - 4 && segs[i].label !in listOf("Verse", "Chorus")
        }?.let { i -> out.add("The energy drops at ${fmt(segs[i].startSec)} for ${segs[i].bars} bars before the music builds again.") }
        if (main.second >= 2) out.add("The most repeated chord pattern is ${main.first.joinToString(", ")}, heard ${main.second} times.")
        val last = segs.last()
        out.add(if (last.label == "Outro") "It winds down with a quieter ${last.bars}-bar ending." else "It ends without a quieter outro.")
        out.add(
            if (segs.size > 1) "Altogether the song has ${segs.size} sections."
            else "No clear section changes were found, so the whole track keeps a similar sound and level."
        )
        return out
    }

    // ==================================================================
    // Entry point
    // ==================================================================
    data class Result(
        val durationSec: Double, val tempo: Tempo, val key: Key,
        val avgDb: Double, val peakDb: Double, val energyCurve: FloatArray,
        val structure: Structure?
    )

    // The call order is fixed: onsets feed tempo, and both feed the structure pass. Progress goes
    // 0–0.6 for onsets, 0.6–0.9 for key, 0.9–0.95 for chroma, then 1.
    fun analyze(x: FloatArray, curvePoints: Int = 72, progress: (Float) -> Unit = {}): Result {
        val duration = x.size.toDouble() / SR
        val on = onsetEnvelope(x, progress)
        val tempo = estimateTempo(on.o, on.fps)
        val key = estimateKey(x, progress)
        progress(0.9f)
        val energy = energyLevels(x)
        val cf = chromaFrames(x, progress)
        // Any Exception from the structure pass yields a null structure, while tempo, key and
        // loudness are still returned.
        val structure = try {
            analyzeStructure(cf, on.oLow, on.fps, tempo, duration)
        } catch (e: Exception) {
            null
        }
        progress(1f)
        return Result(duration, tempo, key, energy.avgDb, energy.peakDb, energyCurve(x, curvePoints), structure)
    }

    // Renders 52 bars at 124 BPM (1.935 s per bar, about 100.6 s in total). Each part's n, prog,
    // gain, drums and hats drive the chord pad, bass, kick and off-beat noise.
    fun synthTestSong(): FloatArray {
        val bpm = 124.0
        val beat = 60.0 / bpm; val bar = 4 * beat
        val plan = listOf(
            TestSongPart(4, listOf("Am", "Dm", "E", "Am"), 0.30, false, false),
            TestSongPart(8, listOf("Am", "Dm", "E", "Am"), 0.60, true, false),
            TestSongPart(8, listOf("F", "G", "C", "E"), 1.00, true, true),
            TestSongPart(8, listOf("Am", "Dm", "E", "Am"), 0.60, true, false),
            TestSongPart(8, listOf("F", "G", "C", "E"), 1.00, true, true),
            TestSongPart(4, listOf("Dm", "Dm", "E", "E"), 0.35, false, false),
            TestSongPart(8, listOf("F", "G", "C", "E"), 1.00, true, true),
            TestSongPart(4, listOf("Am", "Dm", "E", "Am"), 0.25, false, false)
        )
        val triad = mapOf("Am" to intArrayOf(57, 60, 64), "Dm" to intArrayOf(62, 65, 69),
            "E" to intArrayOf(64, 68, 71), "F" to intArrayOf(65, 69, 72),
            "G" to intArrayOf(67, 71, 74), "C" to intArrayOf(60, 64, 67))
        // Lower MIDI notes used as the bass root when drums is set.
        val root = mapOf("Am" to 45, "Dm" to 50, "E" to 40, "F" to 41, "G" to 43, "C" to 48)
        fun hz(m: Int) = 440.0 * 2.0.pow((m - 69) / 12.0)
        val len = ceil(plan.sumOf { it.n } * bar * SR).toInt()
        val y = FloatArray(len)
        // Deterministic Park–Miller noise for the hi-hats.
        var seed = 7L
        fun rnd(): Double {
            seed = seed * 16807 % 2147483647
            return seed / 2147483647.0 * 2 - 1
        }
        var b = 0
        for (p in plan) for (j in 0 until p.n) {
            // Bar j of a part plays chord j % 4 of its progression.
            val ch = p.prog[j % 4]
            val b0 = floor(b * bar * SR).toInt()
            val b1 = floor((b + 1) * bar * SR).toInt()
            for (i in b0 until minOf(b1, len)) {
                val t = (i - b0).toDouble() / SR
                // Linear ramps reach 1 after 0.05 s at both the start and the end of each bar,
                // avoiding clicks at chord changes.
                val env = minOf(1.0, t * 20) * minOf(1.0, (b1 - i).toDouble() / SR * 20)
                var s = 0.0
                for (m in triad.getValue(ch)) {
                    val f = hz(m)
                    s += sin(TAU * f * t) * 0.6 + sin(TAU * 2 * f * t) * 0.25
                    // Adds a partial at 2.001·f, just off the second harmonic, so the two beat
                    // slowly.
                    if (p.hats) s += sin(Math.PI * f * t * 4 * 1.0005) * 0.25
                }
                var v = p.gain * 0.060 * s * env
                if (p.drums) {
                    val fb = hz(root.getValue(ch))
                    v += p.gain * 0.18 * (sin(TAU * fb * t) + sin(TAU * 2 * fb * t) * 0.3) * env
                }
                y[i] += v.toFloat()
            }
            // Each beat gets a 7717-sample decaying sine whose frequency glides from 150 Hz toward
            // 50 Hz. With hats set, a 1102-sample burst of decaying seeded noise is placed half a
            // beat later.
            if (p.drums) for (q in 0 until 4) {
                val k0 = floor((b * 4 + q) * beat * SR).toInt()
                for (i in 0 until 7717) {
                    if (k0 + i >= len) break
                    val t = i.toDouble() / SR
                    y[k0 + i] += (exp(-t * 9) * (p.gain * 0.55 * sin(TAU * (50 + 100 * exp(-t * 25)) * t))).toFloat()
                }
                if (p.hats) {
                    val h0 = floor((b * 4 + q + 0.5) * beat * SR).toInt()
                    for (i in 0 until 1102) {
                        if (h0 + i >= len) break
                        y[h0 + i] += (exp(-i.toDouble() / SR * 70) * (rnd() * 0.12)).toFloat()
                    }
                }
            }
            b++
        }
        var mx = 0f; for (v in y) mx = maxOf(mx, abs(v))
        // Peak-normalises to 0.89; all-silent output is left untouched.
        if (mx > 0f) for (i in y.indices) y[i] *= 0.89f / mx
        return y
    }

    // ==================================================================
    // FFT
    // ==================================================================
    private class FFT(val n: Int) {
        /**
         * Twiddle tables hold half a turn; n must be a power of two, because numberOfTrailingZeros
         * serves as log2 in the bit reversal.
         */
        private val cosT = DoubleArray(n / 2) { cos(TAU * it / n) }
        private val sinT = DoubleArray(n / 2) { sin(TAU * it / n) }
        /**
         * Bit-reversed index of i, so that in-place butterflies produce bins in natural order.
         */
        private val rev = IntArray(n) { i ->
            var r = 0; var x = i; val levels = Integer.numberOfTrailingZeros(n)
            repeat(levels) { r = (r shl 1) or (x and 1); x = x shr 1 }
            r
        }
        /**
         * Hann window over the n samples.
         */
        private val win = DoubleArray(n) { 0.5 - 0.5 * cos(TAU * it / n) }
        /**
         * These buffers are reused on every call, so one instance must not run concurrently; each
         * analysis stage creates its own.
         */
        private val re = DoubleArray(n); private val im = DoubleArray(n)
        val mag = DoubleArray(n / 2)

        fun run(x: FloatArray, off: Int): DoubleArray {
            for (i in 0 until n) {
                // Samples past the end of x are zero-padded, and windowed input is stored at
                // bit-reversed positions.
                re[rev[i]] = (if (off + i < x.size) x[off + i].toDouble() else 0.0) * win[i]
                im[rev[i]] = 0.0
            }
            var size = 2
            while (size <= n) {
                // For block size s, twiddle k is angle 2π·k/s, which sits at table index k·n/s.
                val half = size shr 1; val step = n / size
                var i = 0
                while (i < n) {
                    var k = 0
                    for (j in i until i + half) {
                        val l = j + half
                        // Multiplies by e^(-iθ), which gives the forward transform's sign.
                        val tre = re[l] * cosT[k] + im[l] * sinT[k]
                        val tim = -re[l] * sinT[k] + im[l] * cosT[k]
                        re[l] = re[j] - tre; im[l] = im[j] - tim
                        re[j] += tre; im[j] += tim
                        k += step
                    }
                    i += size
                }
                size = size shl 1
            }
            // Bins 0..n/2-1 are kept unscaled; the Nyquist bin is left out.
            for (i in 0 until n / 2) mag[i] = hypot(re[i], im[i])
            return mag
        }
    }

    // Declared last but read only inside functions and FFT instances created at call time, after
    // the object has finished initialising.
    private val TAU = 2 * Math.PI
}
