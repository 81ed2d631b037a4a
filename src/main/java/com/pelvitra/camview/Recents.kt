/*
 * Keeps a short history of TV and camera ids as one JSON array string in private shared
 * preferences. add reads the list through all, drops any earlier copy of the same entry, puts the
 * new one first, trims each kind separately and writes the result back; clear removes the stored
 * key.
 */
package com.pelvitra.camview

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Most-recent channels, persisted locally.
 * Separate lists for TV (limit 6) and cameras (limit 6), newest first, de-duplicated.
 */
object Recents {
    private const val MAX_EACH = 6

    class Item(val tv: Boolean, val id: String, val at: Long)

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("recents", Context.MODE_PRIVATE)

    /**
     * Any parse failure gives an empty list, and entries with an empty id are skipped.
     */
    fun all(ctx: Context): List<Item> = runCatching {
        val arr = JSONArray(prefs(ctx).getString("list", "[]"))
        (0 until arr.length()).map { arr.getJSONObject(it) }
            .map { Item(it.optBoolean("tv"), it.optString("id"), it.optLong("at")) }
            .filter { it.id.isNotEmpty() }
            .sortedByDescending { it.at }
    }.getOrDefault(emptyList())

    /** Records `id` as the newest entry, keeping at most [MAX_EACH] per media type. */
    fun add(ctx: Context, tv: Boolean, id: String) {
        if (id.isEmpty()) return
        val now = listOf(Item(tv, id, System.currentTimeMillis()))
        // The same id recorded under the other kind is kept.
        val rest = all(ctx).filterNot { it.tv == tv && it.id == id }
        val merged = now + rest
        // With seven TV entries, the oldest TV entry is dropped and camera entries stay untouched.
        val tvList = merged.filter { it.tv }.take(MAX_EACH)
        val camList = merged.filter { !it.tv }.take(MAX_EACH)
        val arr = JSONArray()
        (tvList + camList).sortedByDescending { it.at }.forEach {
            arr.put(JSONObject().put("tv", it.tv).put("id", it.id).put("at", it.at))
        }
        prefs(ctx).edit().putString("list", arr.toString()).apply()
    }

    /** Wipes recents. */
    fun clear(ctx: Context) {
        prefs(ctx).edit().remove("list").apply()
    }
}
