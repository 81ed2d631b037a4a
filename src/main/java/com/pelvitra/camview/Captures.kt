package com.pelvitra.camview

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Captures : images JPEG rangées dans filesDir/captures, limitées aux 300
 * plus récentes.
 */
object Captures {
    private const val MAX = 300

    fun dir(ctx: Context): File =
        File(ctx.filesDir, "captures").apply { mkdirs() }

    /** Captures triées du plus récent au plus ancien. */
    fun list(ctx: Context): List<File> =
        (dir(ctx).listFiles { f -> f.name.endsWith(".jpg") } ?: emptyArray())
            .sortedByDescending { it.name }

    /** Enregistre une capture ; renvoie le fichier créé (null si échec). */
    fun save(ctx: Context, camName: String, bmp: Bitmap): File? = try {
        // The timestamp prefix makes names sort chronologically, which list() and the pruning
        // below rely on. Locale.US keeps the digits ASCII so byName() and title() accept the name.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // Each run of disallowed characters becomes one "_", e.g. "Cam #1 (hall)" gives
        // "Cam_1_hall". An empty result falls back to "camera".
        val clean = camName.replace(Regex("[^A-Za-z0-9._-]+"), "_").trim('_').take(40)
            .ifEmpty { "camera" }
        val f = File(dir(ctx), "${stamp}_$clean.jpg")
        FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The new file is already on disk, so it counts among the 300 kept; older captures beyond
        // that are deleted.
        list(ctx).drop(MAX).forEach { it.delete() }
        f
    } catch (e: Exception) { Diag.log("Capture : échec (${e.message})"); null }

    /** Fichier par nom seul (whitelist anti path-traversal) — null si absent/invalide. */
    fun byName(ctx: Context, name: String): File? =
        if (name.matches(Regex("[A-Za-z0-9._-]+\\.jpg"))) File(dir(ctx), name).takeIf { it.exists() } else null

    /** Date + nom lisibles depuis « yyyyMMdd_HHmmss_Cam.jpg ». */
    fun title(f: File): String {
        // Names not in the save() format are shown unchanged.
        val m = Regex("(\\d{8})_(\\d{6})_(.*)\\.jpg").find(f.name) ?: return f.name
        val (d, t, cam) = m.destructured
        return "${d.substring(6, 8)}/${d.substring(4, 6)}/${d.substring(0, 4)} " +
            "${t.substring(0, 2)}:${t.substring(2, 4)}:${t.substring(4, 6)} — ${cam.replace('_', ' ')}"
    }
}
