/*
 * Orders elements by comparing their lastOctet() values with compareValues.
 */
package com.pelvitra.camview

import java.util.Comparator

/** Tri numérique par dernier octet IPv4. */
class FoundLastOctetComparator<T> : Comparator<T> {
    /**
     * Both arguments are cast to ScanActivity.Found, so any other element type throws
     * ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues(
            (a as ScanActivity.Found).lastOctet(),
            (b as ScanActivity.Found).lastOctet()
        )
}
