package com.pelvitra.camview

import kotlin.collections.IndexedValue
import kotlin.comparisons.compareValues

/** Trie les sauvegardes trouvées de la plus récente à la plus ancienne. */
class FoundNewestFirst : Comparator<IndexedValue<Backup.Found>> {
    /**
     * The arguments are swapped so that times sort in descending order; equal times compare as 0.
     */
    override fun compare(o: IndexedValue<Backup.Found>, o1: IndexedValue<Backup.Found>): Int
    = compareValues(o1.value.time, o.value.time)
}
