/*
 * Orders triples by a given comparator first, falling back to the third element only when that
 * comparator reports a tie.
 */
package com.pelvitra.camview

class VerticalInMosaicThenByThird<T>(private val first: Comparator<Triple<*, *, *>>) : Comparator<Triple<*, *, *>> {
    override fun compare(left: Triple<*, *, *>, right: Triple<*, *, *>): Int {
        // A non-zero result from the first comparator is returned at once.
        first.compare(left, right).let { if (it != 0) return it }
        // With seconds as keys, (x, 1, 5) against (y, 1, 3) ties first, then 5 against 3 gives a
        // positive result.
        return compareValues(left.third as Comparable<*>?, right.third as Comparable<*>?)
    }
}
