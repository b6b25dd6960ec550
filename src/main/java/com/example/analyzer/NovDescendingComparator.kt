/*
 * Orders indices by their value in the nov array, largest first.
 */
package com.example.analyzer

internal class NovDescendingComparator(private val nov: DoubleArray) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int = compareValues(nov[b], nov[a])
}
