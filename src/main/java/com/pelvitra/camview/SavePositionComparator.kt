/*
 * Sorts by numeric first value, unparsable ones treated as 999, so "3" precedes "12" and "abc"
 * follows both.
 */
package com.pelvitra.camview

class SavePositionComparator : Comparator<Pair<String, String>> {
    override fun compare(o1: Pair<String, String>, o2: Pair<String, String>): Int {
        val a = o1.first.toIntOrNull() ?: 999
        val b = o2.first.toIntOrNull() ?: 999
        return compareValues(a, b)
    }
}
