/*
 * Measures how the app's storage splits into event clips, captures, alert images, TV channel data,
 * caches and a remainder, and can delete the event clips. compute sums each area with size, takes
 * the remainder from an overall total, then stores the Result in last and returns it. mb formats
 * byte counts for display.
 */
package com.pelvitra.camview

import android.content.Context
import com.pelvitra.camview.events.EventLog
import java.io.File

/** Occupation du stockage de l'appli, répartie par usage. */
object StorageUse {
    class Part(val name: String, val color: Int, val bytes: Long)
    class Result(val parts: List<Part>, val total: Long, val clipCount: Int, val freeBytes: Long)

    const val C_CLIPS = -1899237
    const val C_PHOTOS = -24822
    const val C_EVENTS = -16087809
    const val C_TV = -13577896
    const val C_CACHE = -4236558
    const val C_OTHER = -7434605

    /** Dernier calcul. */
    @Volatile var last: Result? = null
        /**
         * Only compute writes it, so it stays null until the first compute call.
         */
        private set

    /** Taille d'un fichier ou d'un dossier (parcours par pile, liens symboliques ignorés). */
    fun size(f: File?): Long {
        if (f == null || !f.exists()) return 0
        if (f.isFile) return f.length()
        var total = 0L
        // Walks the tree depth-first with an explicit stack instead of recursion.
        val stack = ArrayDeque<File>(); stack.add(f)
        while (stack.isNotEmpty()) {
            val dir = stack.removeLast()
            val children = try {
                dir.listFiles()
            } catch (e: Exception) {
                null   // accès refusé : on ignore
            } ?: continue
            for (c in children) {
                // lien symbolique (ou chemin illisible) : non compté
                val link = try { c.canonicalPath != c.absolutePath } catch (e: Exception) { true }
                if (link) continue
                if (c.isDirectory) stack.add(c) else total += c.length()
            }
        }
        return total
    }

    fun compute(ctx: Context): Result {
        val app = ctx.applicationContext
        val filesDir = app.filesDir
        val dataDir = File(app.applicationInfo.dataDir)
        val clips = File(filesDir, "clips")
        val clipBytes = size(clips)
        // Counts only .mp4 files directly inside clips, while clipBytes includes every file under
        // it recursively.
        val clipN = clips.listFiles()?.count { it.name.endsWith(".mp4") } ?: 0
        val photos = size(File(filesDir, "captures"))
        val events = size(File(filesDir, "events")) + size(File(filesDir, "events.json"))
        val tv = (File(dataDir, "databases")
                .listFiles()?.filter { it.name.startsWith("tv.db") }?.sumOf { it.length() } ?: 0L) +
                size(File(filesDir, "channels.json")) +
                size(File(filesDir, "playlist.m3u"))
        val cache = size(app.cacheDir) + size(app.codeCacheDir)
        // total : données privées + fichiers externes de l'appli + cache externe
        val ext = app.getExternalFilesDir(null)
        // Uses the parent of the external files folder, or the external cache folder when that is
        // null; if both are null that term is 0.
        val total = size(dataDir) +
            size(ext?.parentFile ?: app.externalCacheDir)
        // le reste du total, hors usages déjà comptés
        val other = maxOf(0L, total - clipBytes - photos - events - tv - cache)
        val parts = listOf(
            Part("Vidéos des événements", C_CLIPS, clipBytes),
            Part("Photos (captures)", C_PHOTOS, photos),
            Part("Images des alertes", C_EVENTS, events),
            Part("Liste des chaînes TV", C_TV, tv),
            Part("Images en cache", C_CACHE, cache),
            Part("Journal et divers", C_OTHER, other)
        )
        val freeBytes = try { filesDir.usableSpace } catch (e: Exception) { 0L }
        val r = Result(parts, total, clipN, freeBytes)
        last = r; return r
    }

    /** Efface les vidéos d'événement de la box (filesDir/clips) et les retire
     *  du journal des événements. */
    fun clearBoxClips(ctx: Context): Pair<Int, Long> {
        val dir = File(ctx.applicationContext.filesDir, "clips")
        var n = 0; var freed = 0L; val names = HashSet<String>()
        dir.listFiles()?.forEach { if (it.isFile) {
            // The length is read before deleting, since a deleted file reports 0. Only successful
            // deletes add to the count, the freed bytes and the names handed to
            // EventLog.dropClips.
            val sz = it.length()
            if (it.delete()) { n++; freed += sz; names.add(it.name) }
        } }
        EventLog.dropClips(ctx, names)
        Diag.log("Place : $n vidéo(s) des événements effacée(s) de la box (${freed / 1_048_576} Mo libérés)")
        return n to freed
    }

    fun mb(b: Long): String = when {
        // Divides by 1024³ and keeps one decimal, so 1610612736 bytes gives 1.5. The megabyte and
        // kilobyte branches truncate to whole numbers.
        b >= 1024L * 1024 * 1024 -> "%.1f %s".format(b / 1.073741824e9, L.t("Go"))
        b >= 1024L * 1024 -> "${b / (1024 * 1024)} ${L.t("Mo")}"
        else -> "${maxOf(0L, b / 1024)} ${L.t("Ko")}"
    }
}
