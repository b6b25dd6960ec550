package com.example.analyzer

/**
 * Plain value holder; data class equality and copy cover all five fields.
 */
internal data class TestSongPart(val n: Int, val prog: List<String>, val gain: Double, val drums: Boolean, val hats: Boolean)
