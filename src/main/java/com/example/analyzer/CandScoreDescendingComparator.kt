package com.example.analyzer

internal class CandScoreDescendingComparator<T> : Comparator<T> {
    /**
     * b is compared before a, so higher scores sort first.
     */
    override fun compare(a: T, b: T): Int = compareValues((b as Cand).score, (a as Cand).score)
}
