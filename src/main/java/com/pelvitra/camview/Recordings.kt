package com.pelvitra.camview

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.pelvitra.camview.events.EventEngine
import com.pelvitra.camview.events.Http
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone

/**
 * Recording search on the recorder (ISAPI /ISAPI/ContentMgmt/search): which
 * stretches of a day actually exist, cached per camera and day.
 *
 * The request carries <searchID>, <trackList>, <timeSpanList>, <maxResults>,
 * <searchResultPostion> and a metadataList with "//recordType.meta.std-cgi.com",
 * and is POSTed once per page. Each match is read from its playbackURI, or from
 * its timeSpan when the URI gives no usable times.
 */
object Recordings {

    /** A recorded segment, start and end in ms since the epoch. */
    class Seg(val start: Long, val end: Long)

    /** Injectable transport (tests): a null answer falls back to HTTP. */
    @Volatile var testFetch: ((Camera, String) -> String?)? = null

    private class Entry(val at: Long, val segs: List<Seg>?)
    private val cache = HashMap<String, Entry>()
    private val running = HashSet<String>()
    private val waiting = HashMap<String, ArrayList<(List<Seg>?) -> Unit>>()
    private val main by lazy { Handler(Looper.getMainLooper()) }

    /** Keys already written to the diagnostics log (each is logged once). */
    private val logged: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /** Cache lifetime: short for the current day, longer for past days. */
    private const val TTL_TODAY_MS = 60_000L
    private const val TTL_PAST_MS = 30 * 60_000L

    fun supported(cam: Camera) = cam.brand == Brand.HIKVISION

    private fun key(cam: Camera, day: Long) = "${cam.id}@$day"

    /** Already known, without network. */
    fun cached(cam: Camera, day: Long): List<Seg>? =
        synchronized(cache) { cache[key(cam, day)]?.segs }

    fun clear() { synchronized(cache) { cache.clear() } }

    /** What the recorder has for this day, delivered on the main thread.
     *  Unsupported camera or failed search → null.
     *  Several callers while a search is running → a single HTTP search. */
    fun load(ctx: Context, cam: Camera, day: Long, done: (List<Seg>?) -> Unit) {
        // An unsupported camera gets its null right away, on the calling thread, not through the
        // main-thread post.
        if (!supported(cam)) { done(null); return }
        val k = key(cam, day)
        val now = System.currentTimeMillis()
        // Taking day as the start of a day, this is true when it began less than 24 h ago. That
        // day gets the 60 s lifetime, and older days get 30 min.
        val sameDay = day + 24 * 3600_000L > now
        synchronized(cache) {
            cache[k]?.let {
                val ttl = if (sameDay) TTL_TODAY_MS else TTL_PAST_MS
                // The return leaves load itself, so a fresh entry never registers a waiter or
                // starts a search. A stored null (failed search) is also served until it expires.
                if (now - it.at < ttl) { main.post { done(it.segs) }; return }
            }
            // The callback is queued before the running check, so a caller arriving during a
            // search is answered by that search's result.
            waiting.getOrPut(k) { ArrayList() }.add(done)
            // Only the first caller for a key starts the thread. Later callers just wait in the
            // queue.
            if (!running.add(k)) return   // already in flight — the others will get it
        }
        // Read here, before the thread starts, so ctx is not used from the worker.
        val utc = PlaybackTime.utc(ctx, cam)
        Thread {
            val segs = try { fetch(cam, day, utc) } catch (e: Throwable) {
                // This key has no day, so a failing camera is logged once for all days.
                if (logged.add("${cam.id}|err")) {
                    Diag.log(
                        "Enregistrements : ${cam.name} ne donne pas sa liste " +
                        "(${e.javaClass.simpleName}: ${e.message}) → heures affichées sans vérification")
                }
                null   // search failed: no list
            }
            // Log the result once per camera and day.
            segs?.let { s ->
                if (logged.add(k)) {
                    Diag.log("Enregistrements : ${cam.name}, " +
                        "${SimpleDateFormat("dd/MM", Locale.US).format(Date(day))} — " +
                        "${s.size} morceau(x), ${s.sumOf { it.end - it.start } / 60_000} min en tout" +
                        (if (s.isEmpty()) "" else " · de " +
                            SimpleDateFormat("HH:mm", Locale.US).format(Date(s.first().start)) +
                            " à " +
                            SimpleDateFormat("HH:mm", Locale.US).format(Date(s.last().end))) +
                        " (heure lue en " + (if (utc) "UTC" else "heure locale") + ")")
                }
            }
            val list: List<Seg>? = segs
            // Storing the entry, clearing running and taking the waiters under one lock means a
            // later caller either joins this batch or finds the cache filled.
            val listeners = synchronized(cache) {
                cache[k] = Entry(System.currentTimeMillis(), list)
                running.remove(k)
                waiting.remove(k) ?: ArrayList()
            }
            // Each listener is wrapped, so one that throws does not keep the others from being
            // called.
            main.post { listeners.forEach { runCatching { it(list) } } }
        }.apply { name = "recordings"; isDaemon = true }.start()
    }

    // ---- ISAPI ---------------------------------------------------------------

    private fun fmt(utc: Boolean): SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            // The 'Z' in the pattern is literal. With utc false, local wall-clock time is written
            // with a Z suffix.
            timeZone = if (utc) TimeZone.getTimeZone("UTC") else TimeZone.getDefault()
        }

    /** Results per search request; further pages are asked for with
     *  <searchResultPostion> (number of results to skip). */
    private const val PAGE = 50

    /** The body of the search. trackID = channel followed by 01. */
    fun request(cam: Camera, from: Long, to: Long, pos: Int, utc: Boolean): String {
        val f = fmt(utc)
        // Channel 3 gives "301". Channel 0 or below is raised to 1 and gives "101".
        val trackID = "${cam.channel.coerceAtLeast(1)}01"
        return """<?xml version="1.0" encoding="utf-8"?>""" +
            "<CMSearchDescription><searchID>C0A80140-0000-0000-0000-00000000C4E1</searchID>" +
            "<trackList><trackID>$trackID</trackID></trackList>" +
            "<timeSpanList><timeSpan><startTime>${f.format(Date(from))}</startTime><endTime>${f.format(Date(to - 1000))}</endTime></timeSpan></timeSpanList>" +
            "<maxResults>$PAGE</maxResults><searchResultPostion>$pos</searchResultPostion>" +
            "<metadataList><metadataDescriptor>//recordType.meta.std-cgi.com</metadataDescriptor></metadataList>" +
            "</CMSearchDescription>"
    }

    /** The list of segments in a response: `<searchMatchItem>` both forms. */
    fun parse(xml: String, utc: Boolean): List<Seg> {
        val f = fmt(utc)
        // The playbackURI carries starttime=/endtime= as YYYYMMDDTHHMMSSZ, read
        // in the same time zone as the search; the timeSpan is used when the
        // URI gives nothing usable.
        val u = SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).apply { timeZone = f.timeZone }
        val out = ArrayList<Seg>()
        Regex("<searchMatchItem>(.*?)</searchMatchItem>", RegexOption.DOT_MATCHES_ALL)
            .findAll(xml).forEach { item ->
                val body = item.groupValues[1]
                val uri = Regex("<playbackURI>(.*?)</playbackURI>", RegexOption.DOT_MATCHES_ALL)
                    .find(body)?.groupValues?.get(1) ?: ""
                val s = parseU(uri, u, "starttime")
                val e = parseU(uri, u, "endtime")
                // The URI times win when both parse and end after start. Otherwise the timeSpan of
                // the same item is tried.
                if (s != null && e != null && e > s) { out.add(Seg(s, e)); return@forEach }
                val span = Regex("<timeSpan>(.*?)</timeSpan>", RegexOption.DOT_MATCHES_ALL)
                    .find(body)?.groupValues?.get(1) ?: return@forEach
                val s2 = parseT(span, f, "startTime") ?: return@forEach
                val e2 = parseT(span, f, "endTime") ?: return@forEach
                if (e2 > s2) out.add(Seg(s2, e2))
            }
        return out
    }

    /** Reads starttime=/endtime= from the playback URI; null when absent or unreadable. */
    private fun parseU(uri: String, u: SimpleDateFormat, name: String): Long? =
        Regex("$name=([0-9]{8}T[0-9]{6})Z", RegexOption.IGNORE_CASE).find(uri)
            ?.groupValues?.get(1)?.let {
                try { u.parse(it)!!.time } catch (e: Exception) { null }
            }

    private fun parseT(span: String, f: SimpleDateFormat, name: String): Long? {
        // Exactly the 19 characters of yyyy-MM-ddTHH:mm:ss are captured. The Z is added back
        // because the format requires it literally.
        val raw = Regex("<$name>\\s*([0-9T:\\-]{19})Z?\\s*</$name>")
            .find(span)?.groupValues?.get(1) ?: return null
        return try { f.parse("${raw}Z")!!.time } catch (e: Exception) { null }
    }

    /** Sort, clip to [from, to), join segments separated by less than GAP (3 s). */
    private const val GAP = 3_000L

    fun merge(segs: List<Seg>, from: Long, to: Long): List<Seg> {
        val out = ArrayList<Seg>()
        for (s in segs.sortedBy { it.start }) {
            val a = maxOf(s.start, from)
            val b = minOf(s.end, to)
            if (b <= a) continue
            val last = out.lastOrNull()
            // Sorting by start makes a >= last.start. A gap under 3 s, or an overlap, extends the
            // last segment. For example, 10:00:00–10:05:00 and 10:05:02–10:10:00 become
            // 10:00:00–10:10:00.
            if (last != null && a - last.end < GAP) {
                // A segment lying inside the last one changes nothing.
                if (b > last.end) out[out.lastIndex] = Seg(last.start, b)
            } else out.add(Seg(a, b))
        }
        return out
    }

    /** The search reaches 14 h beyond each side of the day; the result is then
     *  clipped to the day itself. */
    private const val PAD = 14 * 3600_000L

    private fun fetch(cam: Camera, day: Long, utc: Boolean): List<Seg> {
        val endDay = day + PAGE_DAY
        val from = day - PAD
        // The window runs from day − 14 h to day + 38 h, 52 h in all.
        val to = endDay + PAD
        val all = ArrayList<Seg>()
        var pos = 0
        var pages = 0
        // At most 40 pages of 50, so 2000 matches, are read.
        while (pages++ < 40) {
            val xml = testFetch?.invoke(cam, request(cam, from, to, pos, utc))
                ?: Http.send("POST",
                    "http://${EventEngine.hostOf(cam)}:${cam.httpPort}/ISAPI/ContentMgmt/search",
                    cam.username, cam.password, request(cam, from, to, pos, utc))
            val page = parse(xml, utc)
            all.addAll(page)
            // Next page only while the recorder answers MORE; the position
            // advances by <numOfMatches>, or by the page size when it is absent.
            val more = Regex("<responseStatusStrg>\\s*MORE\\s*</responseStatusStrg>").containsMatchIn(xml)
            val nb = Regex("<numOfMatches>\\s*(\\d+)\\s*</numOfMatches>").find(xml)
                ?.groupValues?.get(1)?.toIntOrNull() ?: page.size
            // A count of zero stops the loop, because the position would not advance.
            if (!more || nb <= 0) break
            pos += nb
        }
        return merge(all, day, day + PAGE_DAY)
    }

    private const val PAGE_DAY = 24 * 3600_000L

    // ---- playback ------------------------------------------------------------

    fun at(segs: List<Seg>, t: Long): Seg? =
        segs.firstOrNull { t >= it.start && t < it.end }

    /** Where to start playback near [t]: [t] itself when it falls inside a
     *  segment; otherwise, going forward (dir >= 0), the start of the next
     *  segment; going backward, near the end of the last segment before [t]. */
    fun snap(segs: List<Seg>, t: Long, dir: Int = 1): Long? {
        if (at(segs, t) != null) return t
        if (dir >= 0) return segs.firstOrNull { it.start > t }?.start
        // Backward: last segment ending at or before t, started 60 s before
        // its end (or at its start when it is shorter).
        return segs.lastOrNull { it.end <= t }?.let { maxOf(it.start, it.end - 60_000L) }
    }

    /** Time reached from [start] after [elapsedMs] of playback, counting only
     *  recorded time (the gaps between segments are skipped). */
    fun position(segs: List<Seg>, start: Long, elapsedMs: Long): Long {
        var left = elapsedMs
        var at = start
        val i0 = segs.indexOfFirst { start >= it.start && start < it.end }
        // Outside any segment, time simply runs on with no skipping.
        if (i0 < 0) return start + elapsedMs
        for (i in i0 until segs.size) {
            val s = segs[i]
            val avail = s.end - at
            // On the last segment, playback may run past its end.
            if (left < avail || i == segs.size - 1) return at + left
            left -= avail
            // Segments [0 s, 10 s) and [20 s, 30 s), start 5 s, 8 s elapsed: 5 s are used in the
            // first, then 3 s into the second, giving 23 s.
            at = segs[i + 1].start
        }
        return at
    }

    /** Minutes recorded within [from, to), rounded up. */
    fun minutesIn(segs: List<Seg>, from: Long, to: Long): Int {
        var ms = 0L
        for (s in segs) ms += (minOf(s.end, to) - maxOf(s.start, from)).coerceAtLeast(0)
        // Rounded up: 61 s counts as 2 min, and 0 ms as 0.
        return ((ms + 59_999) / 60_000).toInt()
    }
}
