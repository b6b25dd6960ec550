/*
 * Immutable value pair holding a start and an end.
 */
package com.example.analyzer

internal data class Bar(val start: Double, val end: Double)
