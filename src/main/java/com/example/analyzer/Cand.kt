/*
 * Immutable record of a tonic number, minor flag and score.
 */
package com.example.analyzer

internal data class Cand(val tonic: Int, val minor: Boolean, val score: Double)
