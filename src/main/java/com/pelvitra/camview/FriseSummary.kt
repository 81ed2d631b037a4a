package com.pelvitra.camview

import com.pelvitra.camview.events.EvKind
import com.pelvitra.camview.events.EventEntry

// Résumé d'un type d'événement : son nom traduit et son nombre d'occurrences.

internal class FriseSummary(
    private val since: Long
) : Function1<Map.Entry<EvKind, List<EventEntry>>, CharSequence> {

    override fun invoke(entry: Map.Entry<EvKind, List<EventEntry>>): CharSequence {
        // Occurrences at or after since add their count, and older ones add 1 each. Example:
        // recent count 3 plus old count 5 gives ×4.
        val total = entry.value.fold(0) { sum, occasion ->
            sum + if (occasion.time >= since) occasion.count else 1
        }

        return "${L.t(entry.key.fr)} ×$total"
    }
}
