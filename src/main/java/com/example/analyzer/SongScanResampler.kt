/*
 * Downsamples a float stream by averaging each run of inputs into one output value, keeping
 * position and sum across push calls.
 */
package com.example.analyzer

import kotlin.math.max

/** 块间连续的线性降采样（保留累加器状态，避免每块边界暴击）。*/
class SongScanResampler(private val outRate: Int, initialCapacity: Int = outRate * 60) {
    private var data = FloatArray(max(initialCapacity, outRate))
    private var size = 0
    private var ratio = 1.0
    private var pos = 0.0
    private var acc = 0.0
    private var count = 0

    fun setInputRate(inRate: Int) { ratio = inRate.toDouble() / outRate }

    fun push(v: Float) {
        acc += v; count++; pos += 1.0
        // With ratio 2.0 (44100 in, 22050 out), every second push emits the mean of two samples,
        // and any leftover pos carries over.
        if (pos >= ratio) {
            pos -= ratio
            if (size == data.size) data = data.copyOf(data.size + data.size / 2)
            data[size++] = (acc / count).toFloat()
            acc = 0.0; count = 0
        }
    }

    fun result(): FloatArray = if (size == data.size) data else data.copyOf(size)
}
