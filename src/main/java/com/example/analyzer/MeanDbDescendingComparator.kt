package com.example.analyzer

internal class MeanDbDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Orders segment lists by mean db, with the highest mean first.
        val bv = (b as List<SongScanEngine.Seg>).sumOf { it.db } / b.size
        val av = (a as List<SongScanEngine.Seg>).sumOf { it.db } / a.size
        return compareValues(bv, av)
    }
}
