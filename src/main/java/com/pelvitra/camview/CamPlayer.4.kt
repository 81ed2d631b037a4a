package com.pelvitra.camview

import android.os.Handler
import android.view.View
import android.widget.TextView
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class CamPlayer(
    internal val main: Handler,
    internal val view: VideoTextureView,
    private val status: TextView?,
    internal var label: String
) : VideoTextureView.SurfaceListener, PlayerGuard.Releasable {

    @Volatile private var pacePts = 0L
    @Volatile private var paceWall = 0L

    internal var released = false
    private var url: String? = null

    /**
     * Label first, then the masked url; "?" when neither gives a name.
     */
    internal fun who(): String = label.takeIf { it.isNotBlank() } ?: url?.let { Camera.masked(it) ?: "?" } ?: "?"

    private fun showStatus(msg: String?) {
        // An abandoned worker must no longer touch the UI.
        if (Thread.currentThread() is Worker && (Thread.currentThread() as Worker).isAbandoned()) return
        main.post {
            // The player may be released between posting and running.
            if (released) return@post
            status ?: return@post
            if (msg == null) { status.visibility = View.GONE }
            else { status.text = msg; status.visibility = View.VISIBLE }
        }
    }

    // Pace video at its REAL rate.
    private fun dueNs(ptsUs: Long): Long {
        val nowWall = System.nanoTime()
        // The first frame sets the anchor and is due immediately.
        if (paceWall == 0L) { paceWall = nowWall; pacePts = ptsUs }
        // Timestamps are in microseconds and the clock in nanoseconds: a frame 33_333 µs after the
        // anchor is due 33_333_000 ns after the anchor wall time.
        val due = paceWall + (ptsUs - pacePts) * 1_000L
        // Re-anchors when a frame is due more than 2 s ahead or more than 1 s late, so a timestamp
        // jump or a long stall shows the frame at once instead of waiting or rushing to catch up.
        return if (due - nowWall > 2_000_000_000L || nowWall - due > 1_000_000_000L) {
            paceWall = nowWall; pacePts = ptsUs; nowWall
        } else due
    }

    // Hands the decoded size to the view on the main thread.
    private fun setVideoSize(w: Int, h: Int): Boolean {
        // False when the main looper no longer accepts messages.
        return main.post { view.setVideoSize(w, h) }
    }

    companion object {
        @JvmStatic var onHostLimit: ((String, Int) -> Unit)? = null
        @Volatile private var probeRuns = 0
        @Volatile private var probeThread: Thread? = null
        @Volatile private var softPeak = 0
        @Volatile private var stallSince = 0L
        @JvmStatic var testProbe: (() -> Boolean)? = null
        private val STUCK = CopyOnWriteArrayList<WeakReference<Thread>>()
        private val HOST_LIVE = ConcurrentHashMap<String, AtomicInteger>()
        private val HOST_LIMIT_LOGGED = ConcurrentHashMap<String, Int>()
        private val STALL_THREADS = CopyOnWriteArrayList<WeakReference<Thread>>()
        @JvmStatic var testStallThreshold = 2
        private val ALL = ArrayList<WeakReference<CamPlayer>>()

        internal fun hostLive(h: String, d: Int) {
            if (h.isNotEmpty()) HOST_LIVE.getOrPut(h) { AtomicInteger(0) }.addAndGet(d)
        }

        @JvmStatic
        fun hostLiveCount(h: String): Int = HOST_LIVE[h]?.get() ?: 0

        // Logs a recorder's stream limit once per live count and notifies the listener.
        private fun noteHostLimit(h: String, code: Int) {
            if (h.isEmpty()) return
            val live = hostLiveCount(h)
            // A refusal while nothing runs on this host is not treated as a stream limit.
            if (live <= 0) return
            // A repeated refusal at the same live count is not logged again; a different count
            // logs again.
            if (HOST_LIMIT_LOGGED[h] == live) return
            HOST_LIMIT_LOGGED[h] = live
            Diag.log(
                "Enregistreur " + h + " : limite de flux simultan\u00e9s atteinte \u00e0 " + live + ' ' +
                    (if (code > 0) "(refus RTSP $code)"
                    else "(connexion refus\u00e9e alors que $live flux tournent)") +
                    " \u2014 les cam\u00e9ras en trop attendent ; le plan d'affichage en tient compte"
            )
            onHostLimit?.invoke(h, live)
        }

        @JvmStatic
        fun stuckDecoderThreads(): Int {
            // Dead or collected threads are dropped before counting.
            STUCK.removeAll { it.get()?.isAlive != true }
            return STUCK.size
        }

        @JvmStatic
        fun stackSummary(t: Thread): String {
            var s = "(pile indisponible)"
            try {
                val stack = t.stackTrace
                s = if (stack.isEmpty()) "(pile vide)"
                else stack.take(12).joinToString(" \u2190 ") {
                    "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}"
                }
            } catch (e: Throwable) {
                // keep the fallback text
            }
            return s
        }

        @JvmStatic
        fun stalled(): Boolean = stallSince != 0L

        @JvmStatic
        fun stallSinceMs(): Long = stallSince

        private fun stallThreads(): Int {
            STALL_THREADS.removeAll { it.get()?.isAlive != true }
            return STALL_THREADS.size
        }

        // Enough decoder opens hanging at once means the box's video system is stuck.
        private fun noteStall(t: Thread) {
            STALL_THREADS.add(WeakReference(t))
            // After a stall is declared, more hung threads are still recorded but neither log nor
            // start another probe.
            if (stallSince != 0L) return
            val stuck = stallThreads()
            if (stuck < testStallThreshold) return
            stallSince = System.currentTimeMillis()
            Diag.log(
                "SYST\u00c8ME VID\u00c9O DE LA BOX BLOQU\u00c9 : " + stuck +
                    " ouvertures de d\u00e9codeur sans r\u00e9ponse en m\u00eame temps (mat\u00e9riel et logiciel) \u2014 l'application n'ouvre plus de d\u00e9codeur et sonde la box toutes les 15 s ; si l'image ne revient pas, red\u00e9marrez la box"
            )
            startProbe()
        }

        // Probes the decoder periodically until it answers, then restarts every live player.
        private fun startProbe() {
            // Only one probe thread runs at a time.
            if (probeThread?.isAlive == true) return
            probeRuns = 0
            val thread = Thread({
                while (stallSince != 0L) {
                    try {
                        Thread.sleep(if (testProbe != null) 200L else 15_000L)
                    } catch (e: InterruptedException) {
                        return@Thread
                    }
                    // The stall may have cleared during the sleep.
                    if (stallSince == 0L) break
                    probeRuns = probeRuns + 1
                    val probe = testProbe
                    if (if (probe != null) probe() else probeOnce()) {
                        Diag.log(
                            "Syst\u00e8me vid\u00e9o de la box : r\u00e9pond de nouveau apr\u00e8s " +
                                (System.currentTimeMillis() - stallSince) / 1000 + " s (sonde n\u00b0" +
                                probeRuns + ") \u2014 les cam\u00e9ras repartent"
                        )
                        // Clearing the stall before the restarts lets the restarted players open
                        // decoders again.
                        stallSince = 0L
                        STALL_THREADS.clear()
                        // Copies under the lock so the posts below run without holding it.
                        val players = synchronized(ALL) { ALL.mapNotNull { it.get() } }
                        for (player in players) {
                            player.main.post {
                                // Runs on the main thread; players released meanwhile or without a
                                // url are skipped.
                                if (!player.released && player.url != null) player.restart()
                            }
                        }
                        continue
                    }
                    // Logs on probe 1 and then every 4th probe; at 15 s per probe that is once a
                    // minute.
                    if (probeRuns != 1 && probeRuns % 4 != 0) continue
                    Diag.log(
                        "Syst\u00e8me vid\u00e9o de la box : toujours sans r\u00e9ponse (sonde n\u00b0" +
                            probeRuns + ", " + (System.currentTimeMillis() - stallSince) / 1000 +
                            " s) \u2014 red\u00e9marrez la box"
                    )
                }
            }, "codec-probe")
            // A daemon thread never keeps the process alive.
            thread.isDaemon = true
            thread.start()
            probeThread = thread
        }
    }
}
