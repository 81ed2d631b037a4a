/*
 * Holds one logged event, possibly with several others merged into it, and round-trips it through
 * JSON under short keys. fromJson fills defaults for missing keys, so partial records still load.
 */
package com.pelvitra.camview.events

import org.json.JSONArray
import org.json.JSONObject

/** Egy naplózott esemény, JSON-ba menthető. */
class EventEntry(
    val id: Long,
    val time: Long,
    val camId: String,
    val camName: String,
    val kind: EvKind,          // az esemény eredeti típusa
    var seen: Boolean = false,
    var thumb: String = "",
    var count: Int = 1,
    var last: Long = time,     // az összevont események közül a legutóbbi ideje
    var kindNow: EvKind = kind,// az aktuális típus, ez kerül mentésre
    val more: MutableList<String> = mutableListOf(),
    var clip: String = "",
) {
    /**
     * The primary thumb comes first, then the extras, with empty strings removed.
     */
    val thumbs: List<String> get() = (listOf(thumb) + more).filter { it.isNotEmpty() }
    /**
     * Only kindNow is written, under "kind", so after a reload kind and kindNow both hold that
     * value and the original kind is lost.
     */
    fun toJson(): JSONObject = JSONObject().put("id", id).put("t", time).put("cam", camId)
        .put("name", camName).put("kind", kindNow.name).put("seen", seen)
        .put("thumb", thumb).put("n", count).put("last", last).put("more", JSONArray().apply { more.forEach { put(it) } })
        .put("clip", clip)
    companion object {
        // A missing n gives 1, a missing last gives t, and an unknown kind name falls back to
        // MOTION.
        fun fromJson(o: JSONObject) = EventEntry(
            o.optLong("id"), o.optLong("t"), o.optString("cam"), o.optString("name"),
            runCatching { EvKind.valueOf(o.optString("kind")) }.getOrDefault(EvKind.MOTION),
            o.optBoolean("seen"), o.optString("thumb"), o.optInt("n", 1),
            o.optLong("last", o.optLong("t")),
        ).also { it.kindNow = it.kind; o.optJSONArray("more")?.let { a -> for (i in 0 until a.length()) it.more.add(a.getString(i)) }
            it.clip = o.optString("clip", "") }
    }
}
