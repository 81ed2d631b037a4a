package com.pelvitra.camview.cap

import com.pelvitra.camview.Brand
import com.pelvitra.camview.Camera

/**
 * Limite le débit d'images des caméras en écrivant leurs réglages
 * d'encodage, et garde de quoi les restaurer.
 */
class StreamTuner(
    private val editCameras: ((List<Camera>) -> Unit) -> Unit,
) {
    /** Réglages relevés sur une caméra. */
    data class Item(val cam: Camera, val fps: Int, val gop: Int, val maxRate: Int?, val rtsp: String)

    /** Réglages à écrire sur un flux. */
    data class W(val fps: Int?, val enable2: Boolean?)

    /** Réglages d'origine gardés pour une restauration. */
    data class Saved(
        val camId: String, val fps: Int, val gop: Int,
        val maxRate: Int?, val enable2: Boolean?,
    )

    /** Valeurs « clé=valeur » d'une réponse, une par ligne ; les lignes sans clé sont ignorées. */
    fun kv(body: String): Map<String, String> =
        body.lineSequence().mapNotNull {
            val i = it.indexOf('=')
            /**
             * The key must be non-empty, so lines with no '=' or starting with '=' are dropped.
             * Only the first '=' splits: "a=b=c" gives "a" → "b=c". If a key repeats, the last one
             * wins.
             */
            if (i <= 0) null else it.substring(0, i).trim() to it.substring(i + 1).trim()
        }.toMap()

    /** Caméras Dahua en dernier. */
    fun codecSplit(cams: List<Camera>): List<Camera> =
        cams.sortedBy { if (it.brand == Brand.DAHUA) 1 else 0 }

    /** Active ou coupe le second flux des caméras [camIds]. */
    fun setSub2(camIds: Collection<String>, on: Boolean) {
        editCameras { list -> list.filter { it.id in camIds }.forEach { it.sub2 = on } }
    }

    /** Fps à écrire pour chaque flux : le sien si [keep], sinon [f]. */
    fun write(ws: List<W>, f: Int, keep: Boolean): List<Int?> {
        // With keep, each stream keeps its own value, null included. Otherwise every stream gets
        // f.
        val fpsOf: (W) -> Int? = if (keep) { { it.fps } } else { { f } }
        return ws.map(fpsOf)
    }

    /**
     * Oublie la sauvegarde d'une caméra quand le second flux est activé,
     * ou quand elle correspond déjà aux réglages relevés avant écriture.
     */
    fun apply(items: List<Item>, before: Map<String, Item>, w: W, saved: MutableList<Saved>, log: (String) -> Unit = {}) {
        items.forEach {
            val a = before[it.cam.id]
            // With enable2 true the entry is dropped whatever before holds. Otherwise both fps and
            // gop must match, so a camera missing from before keeps its entry.
            saved.removeAll { s ->
                s.camId == it.cam.id && (w.enable2 == true || a != null && a.fps == s.fps && a.gop == s.gop)
            }
            log("${it.cam.id} : ${w.fps} i/s")
        }
    }

    /** Réglages à écrire pour [item] sous la limite [fpsCap]. */
    fun adapt(item: Item, fpsCap: Int, log: (String) -> Unit = {}): W {
        // Only lowers the rate: 25 with a cap of 15 gives 15, and 10 stays 10.
        val fps = minOf(item.fps, fpsCap)
        log("${item.cam.id} : ${item.fps} → $fps i/s")
        return W(fps, null)
    }

    /** Débit maximal lu dans une réponse « clé=valeur ». */
    fun maxRate(body: String, key: String, log: (String) -> Unit = {}): Int? {
        // A missing key and a non-numeric value both give null.
        val rate = kv(body)[key]?.toIntOrNull()
        if (rate == null) log("$key illisible")
        return rate
    }

    /** Réglages à réécrire pour revenir à [saved]. */
    fun restore(saved: Saved, log: (String) -> Unit = {}): W {
        log("${saved.camId} : retour à ${saved.fps} i/s")
        return W(saved.fps, saved.enable2)
    }
}
