package com.pelvitra.camview.events

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray

/**
 * Journal persisté des détections (id-clé Long → robuste aux changements de liste
 * live↔archive). Persistance dans filesDir (privé), réécrite après chaque modification.
 */
object EventLog {
    private var cache: MutableList<EventEntry>? = null
    private var lastId = 0L
    private const val MAX = 300           // borne douce par défaut
    private const val HARD_MAX = 2000     // borne dure (clips actifs prioritaires)
    /** Déclenchement sur la même caméra dans la fenêtre → fusionné (compte++). */
    const val GROUP_MS = 120_000L

    /** Déclenché après chaque écriture. */
    @Volatile var onChange: (() -> Unit)? = null

    /**
     * A copy, so callers can iterate without holding the lock.
     */
    fun all(ctx: Context): List<EventEntry> = synchronized(this) { ArrayList(list(ctx)) }
    private fun file(ctx: Context) = File(ctx.filesDir, "events.json")
    fun thumbDir(ctx: Context) = File(ctx.filesDir, "events").also { it.mkdirs() }

    @Synchronized private fun list(ctx: Context): MutableList<EventEntry> {
        cache?.let { return it }
        val out = ArrayList<EventEntry>()
        try {
            val f = file(ctx)
            if (f.exists()) {
                val arr = JSONArray(f.readText())
                for (i in 0 until arr.length()) out.add(EventEntry.fromJson(arr.getJSONObject(i)))
            }
        } catch (_: Exception) {}
        cache = out
        return out
    }

    @Synchronized private fun persist(ctx: Context) {
        val l = list(ctx)
        val arr = JSONArray()
        for (e in l) arr.put(e.toJson())
        try {
            val tmp = File(ctx.filesDir, "events.json.tmp")
            // Writing to a temp file and then renaming means an interrupted write never leaves a
            // truncated events.json.
            tmp.writeText(arr.toString()); tmp.renameTo(file(ctx))
        } catch (_: Exception) {}
        // Called under the lock, and even when the write failed.
        onChange?.invoke()
    }

    /**
     * Déclenche un événement avec fusion temporelle : si la dernière entrée de la
     * même caméra a été mise à jour il y a moins de [GROUP_MS], le compteur est
     * incrémenté au lieu de créer une nouvelle entrée.
     * Retourne l'entrée + vrai si elle a été créée (à miniaturiser), faux si fusionnée.
     */
    @Synchronized fun record(ctx: Context, camId: String, camName: String, kind: EvKind): Pair<EventEntry, Boolean> {
        // One timestamp drives both the merge window and the hour test below.
        val now = System.currentTimeMillis()
        // Fusionne tout déclenchement (tous types confondus) dans la fenêtre
        // [GROUP_MS], sur la même caméra ET la même heure civile. On ne fusionne
        // jamais un « hors-ligne ». L'heure civile évite qu'un regroupement
        // chevauche deux heures.
        val last = list(ctx).firstOrNull { it.camId == camId }
        if (last != null && kind != EvKind.OFFLINE && last.kindNow != EvKind.OFFLINE
                && now - last.last < GROUP_MS
                && last.time / 3_600_000L == now / 3_600_000L) {
            last.count++; last.last = now
            // The kind is only upgraded to a smart one and never downgraded.
            if (kind.smart && !last.kindNow.smart) last.kindNow = kind
            // Une nouvelle activité repasse l'entrée en non lue.
            last.seen = false
            persist(ctx)
            return last to false
        }
        return add(ctx, camId, camName, kind) to true
    }

    @Synchronized fun add(ctx: Context, camId: String, camName: String, kind: EvKind): EventEntry {
        val l = list(ctx)
        // Identifiant = horodatage, garanti STRICTEMENT croissant même si plusieurs
        // caméras sonnent dans la même milliseconde : sinon deux entrées partageraient
        // la même clé (journal et fichiers de miniatures).
        var id = System.currentTimeMillis()
        // Example: lastId 1000, clock 1000 gives id 1001. The id can run ahead of the clock, so
        // the entry time is read separately below.
        if (id <= lastId) id = lastId + 1
        lastId = id
        val e = EventEntry(id, System.currentTimeMillis(), camId, camName, kind)
        l.add(0, e)
        // Élagage : on vise MAX, on tolère jusqu'à HARD_MAX. Jusqu'à HARD_MAX, on retire
        // l'entrée SANS clip la plus ancienne (les clips sont gardés) ; au-delà, on
        // retire la plus ancienne, clip ou non.
        while (l.size > MAX) {
            // Index 0 is the newest, so indexOfLast finds the oldest entry without a clip. If
            // every entry has a clip and size is at most HARD_MAX, idx is -1 and the list stays
            // above MAX.
            val idx = if (l.size <= HARD_MAX) l.indexOfLast { it.clip.isEmpty() } else l.size - 1
            if (idx < 0) break
            val old = l.removeAt(idx)
            old.thumbs.forEach { File(thumbDir(ctx), it).delete() }
            // Supprime aussi le clip associé
            if (old.clip.isNotEmpty()) Clips.delete(ctx, old.clip)
        }
        persist(ctx); return e
    }

    /** Lie un clip à son événement, ou supprime le clip si l'entrée a déjà été élaguée. */
    @Synchronized fun setClip(ctx: Context, id: Long, name: String) {
        val e = list(ctx).firstOrNull { it.id == id }
        // A clip that arrives after its entry was pruned is removed so it is not left orphaned.
        if (e == null) { Clips.delete(ctx, name); return }
        e.clip = name; persist(ctx)
    }

    /** Vide le champ clip des entrées dont le clip a disparu. Un seul passage + une écriture. */
    @Synchronized fun dropClips(ctx: Context, names: Set<String>) {
        if (names.isEmpty()) return
        var dirty = false
        for (e in list(ctx)) if (e.clip.isNotEmpty() && e.clip in names) { e.clip = ""; dirty = true }
        if (dirty) persist(ctx)
    }

    /** Compteur "non lus". */
    @Synchronized fun unseen(ctx: Context): Int = list(ctx).count { !it.seen }
    /** Marque tout (ou un seul) comme lu. */
    @Synchronized fun markSeen(ctx: Context, id: Long? = null) {
        var dirty = false
        for (e in list(ctx)) if (!e.seen && (id == null || e.id == id)) { e.seen = true; dirty = true }
        if (dirty) persist(ctx)
    }

    @Synchronized fun hasThumb(ctx: Context, id: Long): Boolean =
        list(ctx).firstOrNull { it.id == id }?.let { it.thumb.isNotEmpty() && it.more.size >= 2 } ?: false

    /** Mini image hors du lock (mise à l'échelle / compress = lents), puis lien brièvement. */
    fun setThumb(ctx: Context, id: Long, bmp: Bitmap) {
        val e = synchronized(this) { list(ctx).firstOrNull { it.id == id } } ?: return
        // thumb plus two in more caps an entry at 3 thumbnails.
        if (e.thumb.isNotEmpty() && e.more.size >= 2) return   // jusqu'à 3 miniatures
        val small = if (bmp.width > 480) {
            // Keeps the aspect ratio, e.g. 1920x1080 becomes 480x270.
            Bitmap.createScaledBitmap(bmp, 480, bmp.height * 480 / bmp.width, true)
        } else bmp
        val thumbName = try {
            var n = e.thumbs.size
            // createNewFile claims the name atomically, so two concurrent calls never share a file.
            while (!File(thumbDir(ctx), "$id-$n.jpg").createNewFile()) n++
            "$id-$n.jpg"
        } catch (_: Exception) { return }
        try {
            FileOutputStream(File(thumbDir(ctx), thumbName)).use { small.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        } catch (_: Exception) { return }
        synchronized(this) {
            // Re-checked under the lock, since another call may have filled the slots while this
            // file was being written.
            if (e.thumb.isEmpty()) e.thumb = thumbName else if (e.more.size < 2) e.more.add(thumbName)
            else File(thumbDir(ctx), thumbName).delete()
            persist(ctx)
        }
    }

    /** JPEG plein format → décode sous-échantillonné (on ne matérialise jamais un
     *  bitmap plein format) puis va au même chemin que les images flux. */
    fun setThumbJpeg(ctx: Context, id: Long, jpeg: ByteArray) {
        val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, probe)
        if (probe.outWidth <= 0) return
        var sample = 1
        // Largest power of two keeping width at least 480. Example: 1920 gives 4 (width 480), 4000
        // gives 8 (width 500). setThumb then scales down to 480.
        while (probe.outWidth / (sample * 2) >= 480) sample *= 2
        val bmp = BitmapFactory.decodeByteArray(
            jpeg, 0, jpeg.size, BitmapFactory.Options().apply { inSampleSize = sample }
        ) ?: return
        setThumb(ctx, id, bmp)
    }

    @Synchronized fun clear(ctx: Context) {
        // Clip names come from the entries, so clips are deleted before the list is cleared.
        for (e in list(ctx)) if (e.clip.isNotEmpty()) Clips.delete(ctx, e.clip)
        list(ctx).clear()
        // Removes every file in the folder, including ones no entry references.
        thumbDir(ctx).listFiles()?.forEach { it.delete() }
        persist(ctx)
    }
}
