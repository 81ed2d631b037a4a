/*
 * Builds and caches a sorted list of launchable apps and renders cached banner tiles for them.
 * Package-manager work runs on one background thread, and results are posted to the main thread.
 * load queries leanback and regular launcher activities, drops duplicates and this app itself,
 * sorts the rest by rank then label, and stores the list in cache. image looks in an LRU bitmap
 * cache keyed by package and width before rendering a tile. invalidate clears both caches so the
 * next calls query again.
 */
package com.pelvitra.camview

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.util.concurrent.Executors

/** Cached, sorted list of launchable apps + app banners. */
object AppList {

    class App(val pkg: String, val label: String)

    /**
     * Volatile so a list written on the pool thread is seen by callers on other threads.
     */
    @Volatile
    var cache: List<App>? = null
        private set

    /**
     * A single thread means list loads and tile renders run one at a time, in the order they were
     * submitted.
     */
    private val pool = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    // Preferred ranking: popular streaming first, utilities/installer/browsers last.
    // (Matched against lowercased pkg and label; earlier = higher priority.)
    private val FIRST = listOf(
        "youtube.tv", "youtube.googletv", "netflix", "tivimate", "amazon.avod", "amazon.amazonvideo",
        "primevideo", "disney", "shahid", "mbc", "bein", "starz", "youtube.tvkids", "youtube.tvmusic",
        "youtube.music", "spotify", "deezer", "anghami", "iqiyi", "viu", "weyyak", "dazn", "twitch",
        "plex", "kodi", "videolan", "vlc", "mxtech", "smarters", "iptv"
    )
    private val LAST  = listOf(
        "com.android.vending", "play.games", "file", "rtk", "explorer", "settings", "exoplayer",
        "packageinstaller", "documentsui", "gallery", "browser", "chrome", "download", "bluetooth",
        "miracast", "cast.receiver", "mediashell", "factory"
    )

    /**
     * Lower ranks sort first: a FIRST index gives 0 to 29, an unmatched app gives 1000, and the
     * store or utility group gives 2000 plus its LAST index. A label such as "My Files" whose
     * package matches nothing in LAST still gets 2000.
     */
    private fun rank(a: App): Int {
        val p = a.pkg.lowercase(); val n = a.label.lowercase()
        // the Store, utilities and file managers go after all other apps
        if (p == "com.android.vending" || LAST.any { p.contains(it) } ||
            n.contains("file") || n.contains("fichier")) {
            val i = LAST.indexOfFirst { p.contains(it) }
            return 2000 + (if (i < 0) 0 else i)
        }
        // Spaces are removed from the label, so "Prime Video" becomes "primevideo" and matches
        // index 6.
        val i = FIRST.indexOfFirst { p.contains(it) || n.replace(" ", "").contains(it) }
        if (i >= 0) return i
        // Any other label starting with youtube ties with the top FIRST entry.
        if (n.startsWith("youtube")) return 0
        return 1000
    }

    /**
     * Apps with equal rank are ordered by their lowercased label.
     */
    fun sort(l: MutableList<App>) =
        l.sortWith(compareBy<App> { rank(it) }.thenBy { it.label.lowercase() })

    /**
     * Capacity is in bytes because sizeOf returns byteCount, so a 320x180 ARGB_8888 tile (230,400
     * bytes) lets about 72 tiles fit.
     */
    private val images = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    fun invalidate() { cache = null; images.evictAll() }

    fun load(ctx: Context, done: (List<App>) -> Unit) {
        // A cached list is handed back right away on the caller's thread.
        cache?.let { done(it); return }
        val app = ctx.applicationContext
        pool.execute {
            val pm = app.packageManager
            val seen = HashSet<String>()
            val list = ArrayList<App>()
            // Leanback is queried first, and seen keeps only the first hit, so a package listed in
            // both categories appears once. A failed query counts as empty.
            for (cat in arrayOf(Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER)) {
                val q = try { pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(cat), 0) }
                        catch (_: Exception) { emptyList<ResolveInfo>() }
                for (ri in q) {
                    val pkg = ri.activityInfo.packageName
                    if (pkg == app.packageName || !seen.add(pkg)) continue
                    val label = try { ri.loadLabel(pm).toString() } catch (_: Exception) { pkg }
                    list.add(App(pkg, label))
                }
            }
            sort(list)
            cache = list
            // The list posted to done is the same object now stored in cache.
            main.post { done(list) }
        }
    }

    /** Rendered banner tile bitmap for [pkg], cached by package and width. [ready] is posted on main only when a bitmap was made. */
    fun image(ctx: Context, pkg: String, w: Int, h: Int, ready: (Bitmap) -> Unit) {
        // Height is not part of the key.
        val key = "$pkg:$w"
        images.get(key)?.let { ready(it); return }
        val app = ctx.applicationContext
        pool.execute {
            // Any error or null result drops the request, and ready is not called.
            val bmp = try { render(app, pkg, w, h) } catch (_: Throwable) { null } ?: return@execute
            images.put(key, bmp)
            main.post { ready(bmp) }
        }
    }

    private fun render(ctx: Context, pkg: String, w: Int, h: Int): Bitmap? {
        val pm = ctx.packageManager
        val appInfo = pm.getApplicationInfo(pkg, 0)
        val launch = pm.getLeanbackLaunchIntentForPackage(pkg) ?: pm.getLaunchIntentForPackage(pkg)
        val act = launch?.component?.let { try { pm.getActivityInfo(it, 0) } catch (_: Exception) { null } }
        // The launch activity's banner is preferred over the application-level banner.
        val banner = act?.loadBanner(pm) ?: appInfo.loadBanner(pm)
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        if (banner != null) {
            // A dark fill shows through any transparent parts of the banner.
            c.drawColor(0xFF2C2C2E.toInt())
            banner.setBounds(0, 0, w, h); banner.draw(c)
            return out
        }
        // No banner: big icon over a darkened average color of the icon.
        val icon = (act?.loadIcon(pm) ?: appInfo.loadIcon(pm)) ?: return null
        // The icon square is 56% of the height: h=180 gives s=100, step 4, so 25x25 pixels are
        // sampled.
        val s = (h * 0.56f).toInt()
        val ib = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        icon.setBounds(0, 0, s, s); icon.draw(Canvas(ib))
        var r = 0L; var g = 0L; var b = 0L; var n = 0L
        val step = maxOf(1, s / 24)
        for (y in 0 until s step step) for (x in 0 until s step step) {
            val px = ib.getPixel(x, y)
            if (Color.alpha(px) >= 200) { r += Color.red(px); g += Color.green(px); b += Color.blue(px); n++ }
        }
        // Only pixels with alpha of at least 200 are averaged, and the average is darkened to 45%.
        // If no pixel qualifies, the banner's grey is used.
        val bgc = if (n == 0L) 0xFF2C2C2E.toInt()
                  else Color.rgb((r / n * 0.45).toInt(), (g / n * 0.45).toInt(), (b / n * 0.45).toInt())
        c.drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), 0f, 0f, Paint().apply { color = bgc })
        c.drawBitmap(ib, (w - s) / 2f, (h - s) / 2f, Paint(Paint.FILTER_BITMAP_FLAG))
        // The temporary icon bitmap is freed once it has been drawn into out.
        ib.recycle()
        return out
    }
}
