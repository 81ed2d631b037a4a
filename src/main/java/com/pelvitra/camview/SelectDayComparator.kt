/*
 * Sorts items by time with the newest first, because other's time is compared before item's.
 */
package com.pelvitra.camview

import java.util.Comparator

// Plus récent d'abord.

internal class SelectDayComparator : Comparator<PlaybackActivity.Item> {

    override fun compare(item: PlaybackActivity.Item, other: PlaybackActivity.Item): Int {
        return compareValues(other.time, item.time)
    }
}
