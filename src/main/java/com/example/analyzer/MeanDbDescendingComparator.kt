/*
 * Orders Seg lists by the mean of their db values, highest average list first.
 */
package com.example.analyzer

internal class MeanDbDescendingComparator : Comparator<List<SongScanEngine.Seg>> {
    override fun compare(a: List<SongScanEngine.Seg>, b: List<SongScanEngine.Seg>): Int {
        val bv = b.sumOf { it.db } / b.size
        val av = a.sumOf { it.db } / a.size
        return compareValues(bv, av)
    }
}
