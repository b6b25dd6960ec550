package com.example.analyzer

internal class NovDescendingComparator<T>(private val nov: DoubleArray) : Comparator<T> {
    /**
     * Elements are Int indices into nov, sorted by their nov value with the highest first.
     */
    override fun compare(a: T, b: T): Int = compareValues(nov[b as Int], nov[a as Int])
}
