/*
 * Maps a target type or class text to an event kind, testing person words before vehicle and then
 * animal words, so "person_vehicle" yields PERSON; kindOf uses the result before its topic
 * fallback.
 */
package com.pelvitra.camview.events

/**
 * Input is lowercased first; the non-letter guards stop "cat" from matching inside "location".
 */
private val ANIMAL = Regex("""(^|[^a-z])(pets?|dogs?|cats?|birds?|horses?|cows?|sheep)([^a-z]|$)""")
private val CAR = Regex("""(^|[^a-z])(cars?|truck|bus|bike|bicycle)([^a-z]|$)""")

/** Kind a partir de um texto de tipo/classe de alvo; null se não reconhecido. */
internal fun targetKind(s: String?): EvKind? {
    if (s == null) return null
    val low = s.lowercase()
    return when {
        low.contains("human") || low.contains("person")
                || low.contains("people") || low.contains("pedestrian") -> EvKind.PERSON
        low.contains("vehicle") || low.contains("motor") || CAR.containsMatchIn(low) -> EvKind.VEHICLE
        low.contains("animal") || ANIMAL.containsMatchIn(low) -> EvKind.ANIMAL
        else -> null
    }
}
