/*
 * Turns the app's configuration into one JSON document and back. export writes the stored cameras,
 * the shareable global settings and an optional TV block; a full backup also adds every FULL_PREFS
 * preference group, with each value tagged by type. import_ parses that document and rewrites the
 * tagged groups only when replacing. It then merges or replaces the camera list, giving clashing
 * ids fresh ones, and reloads languages and Veille. restore passes a decrypted backup to
 * AskAndRestoreCallback, which picks replace or add.
 */
package com.pelvitra.camview

import android.app.Activity
import android.content.Context
import com.pelvitra.camview.events.Veille
import com.pelvitra.camview.web.WebError
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** Sauvegarde / restauration des réglages de l'appli (caméras + paramètres
 *  globaux + préférences), en un JSON unique. */
object ConfigIO {
    /** Groupes de préférences inclus uniquement dans une sauvegarde COMPLÈTE. */
    val FULL_PREFS = listOf(
        "camview_settings",
        "camview_alerts",
        "veille",
        "home",
        "hdmi",
        "ptz",
        "ptz_pos",
        "camview_tv",
    )

    /**
     * Each entry becomes {"t": tag, "v": value}; for example an Int 5 gives {"t":"i","v":5}.
     * Floats are widened to double, string sets become JSON arrays, and values of any other type
     * are dropped.
     */
    private fun prefsJson(ctx: Context, name: String): JSONObject {
        val o = JSONObject()
        for ((k, v) in ctx.getSharedPreferences(name, Context.MODE_PRIVATE).all) {
            val e = when (v) {
                is Boolean -> JSONObject().put("t", "b").put("v", v)
                is Int -> JSONObject().put("t", "i").put("v", v)
                is Long -> JSONObject().put("t", "l").put("v", v)
                is Float -> JSONObject().put("t", "f").put("v", v.toDouble())
                is String -> JSONObject().put("t", "s").put("v", v)
                is Set<*> -> JSONObject().put("t", "S").put("v", JSONArray(v.map { it.toString() }))
                else -> null
            } ?: continue
            o.put(k, e)
        }
        return o
    }

    private fun restorePrefs(ctx: Context, name: String, o: JSONObject): Int {
        // The editor applies clear() before the puts at commit, so the group ends up holding
        // exactly the restored keys, and any key missing from the backup is removed.
        val ed = ctx.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear()
        var n = 0
        for (k in o.keys()) {
            val e = o.optJSONObject(k) ?: continue
            when (e.optString("t")) {
                "b" -> ed.putBoolean(k, e.optBoolean("v"))
                "i" -> ed.putInt(k, e.optInt("v"))
                "l" -> ed.putLong(k, e.optLong("v"))
                "f" -> ed.putFloat(k, e.optDouble("v").toFloat())
                "s" -> ed.putString(k, e.optString("v"))
                "S" -> {
                    val a = e.optJSONArray("v")
                    // A missing array restores an empty set, and duplicate strings collapse
                    // through toSet.
                    val set = if (a != null) (0 until a.length()).map { a.getString(it) }.toSet() else emptySet<String>()
                    ed.putStringSet(k, set)
                }
                else -> continue
            }
            n++
        }
        // commit() writes synchronously, so the rewritten groups are stored before import_ reloads
        // languages and Veille.
        ed.commit()
        return n
    }

    fun export(ctx: Context, full: Boolean = false): String {
        val arr = JSONArray()
        CameraStore.load(ctx).forEach { arr.put(it.toJson()) }
        val root = JSONObject()
            .put("app", "GraviCam")
            .put("format", 1)
            .put("cameras", arr)
            .put("settings", AppSettings.load(ctx).toShareJson())
        // If the TV backup fails, only the "tv" key is left out and the export still succeeds.
        try { TvSetup.backupJson(ctx)?.let { root.put("tv", it) } } catch (_: Exception) {}
        // Sauvegarde COMPLÈTE : tous les groupes de FULL_PREFS.
        if (full) {
            val p = JSONObject()
            for (name in FULL_PREFS) p.put(name, prefsJson(ctx, name))
            root.put("prefs", p)
        }
        return root.toString()
    }

    /** Nombre de préférences remises par le dernier import. */
    @Volatile
    var lastPrefsRestored = 0

    /**
     * Throws WebError 400 when the text is not JSON or has no cameras array. With add, the
     * incoming cameras are appended to the stored ones; otherwise they replace them.
     */
    fun import_(ctx: Context, json: String, add: Boolean): String {
        val root = try { JSONObject(json) } catch (_: Exception) { throw WebError(400, "Fichier JSON invalide") }
        val arr = root.optJSONArray("cameras") ?: throw WebError(400, "Ce fichier ne contient pas de caméras")
        val incoming = (0 until arr.length()).map { Camera.fromJson(arr.getJSONObject(it)) }
        val cameras = if (add) CameraStore.load(ctx).toMutableList() else mutableListOf()
        val ids = cameras.map { it.id }.toMutableSet()
        // Sauvegarde COMPLÈTE (prefs), en remplacement seulement : chaque groupe
        // de préférences est réécrit depuis la sauvegarde.
        lastPrefsRestored = 0
        // Preference groups are restored only when replacing. In add mode any prefs block is
        // ignored, and groups absent from the backup keep their current values.
        val prefs = if (add) null else root.optJSONObject("prefs")
        if (prefs != null) {
            for (name in FULL_PREFS) {
                val o = prefs.optJSONObject(name) ?: continue
                lastPrefsRestored += restorePrefs(ctx, name, o)
            }
            // Les préférences TV ont été réécrites : prévenir la config TV.
            try { TvSetup.afterRestore(ctx) } catch (_: Exception) {}
            Diag.log("Sauvegarde : $lastPrefsRestored réglage(s) remis (${FULL_PREFS.count { prefs.has(it) }} groupes : TV, favoris, alertes, Veille, accueil, HDMI, PTZ…)")
        }
        // An incoming id that is already taken, by a stored camera or by an earlier one in the
        // same file, gets a new random UUID. For example, adding a backup of camera A while A
        // exists gives two cameras.
        incoming.forEach { var cam = it; if (cam.id in ids) cam = cam.copy(id = UUID.randomUUID().toString()); ids += cam.id; cameras += cam }
        // Enregistrer les caméras, puis relire langues et Veille si des
        // préférences ont été remises.
        CameraStore.save(ctx, cameras)
        if (prefs != null) {
            try { L.load(ctx) } catch (_: Exception) {}
            try { Veille.reload(ctx) } catch (_: Exception) {}
        }
        // Réglages globaux — seulement en remplacement et hors sauvegarde complète.
        if (!add && prefs == null) root.optJSONObject("settings")?.let { o ->
            val s = AppSettings.load(ctx)
            s.applyShareJson(o)
            s.save(ctx)
        }
        // Config TV : remplacement seulement, comme les réglages.
        if (!add) root.optJSONObject("tv")?.let { try { TvSetup.restoreJson(ctx, it) } catch (_: Exception) {} }
        // The count is the number of cameras read from the file, not the final list size;
        // replacing with 3 gives "3 caméra(s) importée(s)".
        return "${incoming.size} caméra(s) ${if (add) "ajoutée(s)" else "importée(s)"}" +
            if (prefs != null) " · tous les réglages remis" else ""
    }

    /** Sauvegarde déchiffrée (Backup) : remplacer ou ajouter, puis import_. */
    fun restore(a: Activity, json: String, onDone: (() -> Unit)?) =
        AskAndRestoreCallback({ json }, a, "", null, onDone).choose(json)
}
