/*
 * Orders Cand values by score, highest first, by swapping compareValues arguments.
 */
package com.example.analyzer

internal class CandScoreDescendingComparator : Comparator<Cand> {
    override fun compare(a: Cand, b: Cand): Int = compareValues(b.score, a.score)
}
