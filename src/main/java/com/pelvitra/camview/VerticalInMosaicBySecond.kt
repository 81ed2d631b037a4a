/*
 * Orders triples by their second element only, using compareValues, so a null second sorts before
 * any non-null value.
 */
package com.pelvitra.camview

class VerticalInMosaicBySecond<T> : Comparator<Triple<*, *, *>> {
    override fun compare(left: Triple<*, *, *>, right: Triple<*, *, *>): Int {
        // Each second element must be null or Comparable, or the cast throws.
        return compareValues(left.second as Comparable<*>?, right.second as Comparable<*>?)
    }
}
