package com.pelvitra.camview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.util.LruCache
import android.widget.ImageView
import com.pelvitra.camview.events.Http
import java.util.concurrent.Executors

/**
 * Chargement d'images : cache mémoire (LRU) et cache disque, décodage en tâche de fond,
 * et génération de QR codes.
 */
object Img {

    // Mémoire : les images décodées, bornées à 12 Mo ou au huitième du tas.
    private val mem = object : LruCache<String, Bitmap>(
        (Runtime.getRuntime().maxMemory() / 8).toInt().coerceAtMost(12 * 1024 * 1024)
    ) { override fun sizeOf(key: String, value: Bitmap) = value.byteCount }
    // Trois fils pour les lectures, écritures et décodages.
    private val pool = Executors.newFixedThreadPool(3)

    fun forget(key: String) { mem.remove(key) }

    /** Oublie l'image (mémoire et disque) pour qu'un ré-affichage ne resserve pas l'ancienne. */
    fun forget(ctx: Context, key: String) {
        mem.remove(key)
        // The disk file name comes only from key.hashCode() in hex. store, cached and load build
        // the same name, so all four must stay in step.
        runCatching { java.io.File(java.io.File(ctx.cacheDir, "img"), Integer.toHexString(key.hashCode()) + ".img").delete() }
    }

    /** Libère la mémoire (appelé quand l'OS réclame la RAM). */
    fun trimMemory(all: Boolean) { if (all) mem.evictAll() else mem.trimToSize(mem.maxSize() / 2) }

    /** Borne le cache disque : supprime les plus anciens fichiers d'abord, en tâche de fond. */
    fun trimDisk(ctx: Context, maxBytes: Long = 40L * 1024 * 1024) = pool.execute {
        runCatching {
            val files = java.io.File(ctx.cacheDir, "img").listFiles()?.sortedBy { it.lastModified() } ?: return@execute
            var total = files.sumOf { it.length() }
            // Files are deleted oldest first until the total fits. Example: 50 MiB of files
            // against the 40 MiB default loses its oldest files until at most 40 MiB remain.
            for (f in files) { if (total <= maxBytes) break; total -= f.length(); f.delete() }
        }
    }

    /** Stocke une image déjà décodée : mémoire + disque. */
    fun store(ctx: Context, key: String, bmp: Bitmap) {
        // On borne la largeur à 640 px avant de garder.
        val b = if (bmp.width > 640) Bitmap.createScaledBitmap(bmp, 640, bmp.height * 640 / bmp.width, true) else bmp
        // Bitmaps wider than 640 px are kept scaled to 640 with the ratio preserved, so 1280×720
        // becomes 640×360.
        mem.put(key, b)
        pool.execute {
            runCatching {
                val dir = java.io.File(ctx.cacheDir, "img").apply { mkdirs() }
                java.io.File(dir, Integer.toHexString(key.hashCode()) + ".img").outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 80, it) }
            }
        }
    }

    /** Pose l'image en cache sur l'ImageView, en tâche de fond, si elle y est. Sans rien faire sinon. */
    fun cached(iv: ImageView, key: String, maxPx: Int) {
        iv.tag = key
        mem.get(key)?.let { iv.setImageBitmap(it); return }
        val file = java.io.File(java.io.File(iv.context.cacheDir, "img"), Integer.toHexString(key.hashCode()) + ".img")
        if (!file.exists()) return
        pool.execute {
            val bmp = runCatching { decode(file.readBytes(), maxPx) }.getOrNull() ?: return@execute
            mem.put(key, bmp)
            // The view may have been rebound to another key meanwhile, so the tag check drops the
            // stale bitmap.
            iv.post { if (iv.tag == key) iv.setImageBitmap(bmp) }
        }
    }
    /**
     * Charge une image dans l'ImageView, en tâche de fond.
     * `diskCache` : l'image est gardée sur disque et resservie sans nouvel appel à `fetch`.
     * `onDone(bitmap != null)` est appelé sur le thread UI.
     */
    fun load(iv: ImageView, key: String, maxPx: Int,
             diskCache: Boolean = false,
             onDone: ((Boolean) -> Unit)? = null,
             fetch: () -> ByteArray?) {
        iv.tag = key
        mem.get(key)?.let { iv.setImageBitmap(it); onDone?.invoke(true); return }   // déjà en mémoire : aucune relecture ni redécodage
        val file = java.io.File(iv.context.cacheDir, "img")
        pool.execute {
            val bmp = runCatching {
                val f = java.io.File(file, Integer.toHexString(key.hashCode()) + ".img")
                // With diskCache and an existing file, fetch is never called. Otherwise the
                // fetched bytes are written to disk before decoding.
                val raw = if (diskCache && f.exists()) f.readBytes() else fetch()?.also {
                    if (diskCache) { file.mkdirs(); f.writeBytes(it) }
                }
                raw?.let { decode(it, maxPx) }
            }.getOrNull()
            // On garde le décodé (sous-échantillonné à la taille d'affichage) en mémoire.
            if (bmp != null) mem.put(key, bmp)
            iv.post {
                if (iv.tag == key) {
                    bmp?.let { iv.setImageBitmap(it) }
                    // onDone is skipped when the view was rebound. It runs with false when fetch
                    // or decode failed.
                    onDone?.invoke(bmp != null)
                }
            }
        }
    }

    /** Image depuis une URL http(s), mise en cache sur disque. */
    fun url(iv: ImageView, url: String, maxPx: Int) {
        // Blank or non-http URLs also clear the tag, so a pending load for the previous key won't
        // set its image.
        if (url.isBlank() || !url.startsWith("http", true)) { iv.tag = null; iv.setImageDrawable(null); return }
        iv.setImageDrawable(null)  // pas d'ancienne image résidente pendant le chargement
        load(iv, url, maxPx, diskCache = true) {
            // 2 shl 20 is 2,097,152.
            Http.get(url, "", "", 2 shl 20, "VLC/3.0.20 LibVLC/3.0.20")
        }
    }

    /** QR noir sur blanc, avec zone de silence. */
    fun qr(text: String, sizePx: Int): Bitmap? = try {
        val modules = Qr.encode(text)
        val quiet = 4                                        // zone de silence imposée par le standard
        val mods = modules.size + 2 * quiet
        // The module size is an integer. Example: 25 modules plus 8 quiet gives 33, and 300 px
        // yields scale 9 and side 297. When sizePx is below the module count, scale stays 1 and
        // the bitmap comes out larger than asked.
        val scale = maxOf(1, sizePx / mods)
        val side = mods * scale
        val bmp = Bitmap.createBitmap(side, side, Bitmap.Config.RGB_565)
        bmp.eraseColor(android.graphics.Color.WHITE)
        val cv = Canvas(bmp)
        val dark = Paint().apply { color = android.graphics.Color.BLACK }
        for (y in modules.indices) for (x in modules.indices)
            if (modules[y][x]) cv.drawRect(((x + quiet) * scale).toFloat(), ((y + quiet) * scale).toFloat(),
                ((x + quiet + 1) * scale).toFloat(), ((y + quiet + 1) * scale).toFloat(), dark)
        bmp
    } catch (e: Exception) { null }

    /** QR avec l'icône de l'application au centre. */
    fun qrLogo(ctx: Context, text: String, sizePx: Int): Bitmap? {
        val qr = qr(text, sizePx) ?: return null
        // The ARGB_8888 copy lets the icon keep its alpha and colours over the RGB_565 code.
        val bmp = qr.copy(Bitmap.Config.ARGB_8888, true)
        val cv = Canvas(bmp)
        val side = bmp.width.toFloat()
        val logo = side * 0.2f
        val pad = side * 0.025f
        val cx = side / 2f
        // Écusson blanc à angles arrondis derrière l'icône.
        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.WHITE }
        // Example at side 297: logo is 59.4 px, truncated to 59, so r = 29.5 + 7.4 ≈ 36.9.
        val r = (logo.toInt()) / 2f + pad
        cv.drawRoundRect(cx - r, cx - r, cx + r, cx + r, pad * 2, pad * 2, bg)
        val icon = try { ctx.packageManager.getApplicationIcon(ctx.packageName) } catch (_: Exception) { null }
        if (icon != null) {
            val half = logo.toInt() / 2f
            icon.setBounds((cx - half).toInt(), (cx - half).toInt(), (half + cx).toInt(), (half + cx).toInt())
            icon.draw(cv)
        }
        return bmp
    }

    fun decode(bytes: ByteArray, maxPx: Int): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        // The bounds-only pass fills outWidth and outHeight without allocating pixels. A
        // non-positive width means the bytes could not be read as an image.
        if (opts.outWidth <= 0) return null
        var s = 1
        // Halve until the next halving would drop the longer side below maxPx. Example: 4000 px
        // wide with maxPx 1000 moves s to 2, then to 4 (1000 px), and stops before 8 (500 px).
        while (maxOf(opts.outWidth, opts.outHeight) / (s * 2) >= maxPx) s *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = s })
    }
}
