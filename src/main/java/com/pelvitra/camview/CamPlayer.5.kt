package com.pelvitra.camview

import android.media.MediaCodec
import android.os.Build
import android.os.SystemClock
import com.pelvitra.camview.profile.Learned
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.JvmStatic

class CamPlayer : PlayerGuard.Releasable, VideoTextureView.SurfaceListener {

    private var worker: Worker? = null

    companion object {
        var SOFT_ENABLED = true

        private val ALL = ArrayList<WeakReference<CamPlayer>>()

        @JvmStatic fun externalHw(delta: Int) {
            EXT_HW.addAndGet(delta)
            if (delta < 0) {
                // The list is copied under the lock so retryHwSoon runs without holding it.
                val all = synchronized(ALL) { ALL.mapNotNull { it.get() } }
                all.forEach { it.retryHwSoon() }
            }
        }

        @Volatile private var extMime = ""

        @JvmStatic fun externalHwMime(mime: String?) { extMime = mime ?: "" }

        private fun extForMime(mime: String): Int =
            if (mime.isNotEmpty() && mime == extMime) EXT_HW.get() else 0

        @JvmStatic fun externalHwCount(): Int = EXT_HW.get()

        @JvmStatic fun decoderSummary(): String {
            fun nm(s: String): String = when {
                s.contains("hevc") -> "H.265"
                s.contains("avc") -> "H.264"
                s.isEmpty() -> "?"
                else -> s.substringAfter('/')
            }
            val parts = HW_BY_MIME.filterValues { it.get() > 0 }.entries
                .joinToString(" + ") { (m, c) -> "${nm(m)}×${c.get()}" }.ifEmpty { "0" }
            val ext = EXT_HW.get()
            val extTxt = if (ext > 0) " (${nm(extMime)})" else ""
            val mixTxt = if (mixRefused) " · puce sans mélange H.264/H.265" else ""
            return "caméras matériel $parts, logiciel ${SOFT_ACTIVE.get()} " +
                   "· TV $ext$extTxt$mixTxt"
        }

        /** La puce refuse de mélanger H.264 et H.265 en matériel. */
        @Volatile var mixRefused = false

        /** Mesure du nombre total de décodeurs matériel réellement ouverts. */
        @Volatile var hwTotalMeasured = 0

        /** La TV garde ses décodeurs en exclusif : les caméras matériel
         *  du même MIME lui cèdent la place. */
        @Volatile private var extExclusive = false

        private fun tvOnly(mime: String): Boolean =
            extExclusive && SOFT_ENABLED && EXT_HW.get() > 0 &&
                mime.isNotEmpty() && mime == extMime

        @JvmStatic fun externalExclusive(on: Boolean): Int {
            if (extExclusive == on) return 0
            extExclusive = on
            val all = synchronized(ALL) { ALL.mapNotNull { it.get() } }
            if (!on) { all.forEach { it.retryHwSoon() }; return 0 }
            // Without the software fallback, cameras have nowhere to go, so none yield.
            if (!SOFT_ENABLED || extMime.isEmpty()) return 0
            val sole = all.filter { it.holdsSmallHw() && it.worker?.mimeNow() == extMime }
            sole.forEach { it.yieldHw("à la TV (chaîne entrelacée)") }
            return sole.size
        }

        private val HW_ACTIVE = AtomicInteger(0)

        private val SOFT_ACTIVE = AtomicInteger(0)

        @JvmStatic fun hwActiveCount(): Int = HW_ACTIVE.get()

        /** Attend que le matériel soit vraiment rendu et le verrou de
         *  création libre. Retourne le temps attendu en ms, -1 si pas
         *  rendu à temps. */
        @JvmStatic fun quiesce(maxMs: Long): Long {
            val t0 = System.currentTimeMillis()
            while (System.currentTimeMillis() - t0 < maxMs) {
                if (HW_ACTIVE.get() <= 0 && HW_RELEASING.get() <= 0
                    && SOFT_ACTIVE.get() <= 0 && ResourceMonitor.decoders.get() <= 0) {
                    // The creation lock is only probed within the remaining time and released at
                    // once. The elapsed time is returned whether or not the lock was obtained.
                    val free = try { CODEC_OPEN.tryAcquire(
                        (maxMs - (System.currentTimeMillis() - t0)), TimeUnit.MILLISECONDS)
                    } catch (_: InterruptedException) { false }
                    if (free) CODEC_OPEN.release()
                    return System.currentTimeMillis() - t0
                }
                // An interruption ends the wait and returns -1.
                try { Thread.sleep(100) } catch (_: InterruptedException) { break }
            }
            return -1
        }

        /** Fait céder les décodeurs matériel en trop pour qu'un
         *  consommateur externe démarre en matériel : sous le plafond
         *  global et sous le plafond par MIME (mimeLimit). Non bloquant. */
        @JvmStatic fun makeRoomForExternal(): Int {
            if (!SOFT_ENABLED) return 0
            val over = HW_ACTIVE.get() - hardwareLimit()
            val mime = extMime
            val ml = if (mime.isEmpty()) 0 else mimeLimit(mime)
            // The TV's decoders count against the per-MIME limit. With a limit of 4, 3 cameras and
            // 2 TV decoders, 1 camera must yield. A limit outside 1..64 is treated as unknown and
            // ignored.
            val overMime = if (ml in 1..64)
                hwMime(mime).get() + EXT_HW.get() - ml else 0
            if (over <= 0 && overMime <= 0) return 0
            val picks = synchronized(ALL) {
                val small = ALL.mapNotNull { it.get() }.filter { it.holdsSmallHw() }
                // Cameras on the TV's MIME are picked first. Others fill the rest of the global
                // overflow, and distinct drops any camera picked twice.
                val some = small.filter { it.worker?.mimeNow() == mime }
                    .take(maxOf(overMime, 0))
                val rest = small.filter { it !in some }
                (some + rest.take(maxOf(over - some.size, 0))).distinct()
            }
            picks.forEach { it.yieldHw("à la TV") }
            return picks.size
        }

        private val HW_BY_MIME = ConcurrentHashMap<String, AtomicInteger>()

        private fun hwMime(mime: String) =
            HW_BY_MIME.getOrPut(mime) { AtomicInteger(0) }

        private val mimeLimits = ConcurrentHashMap<String, Int>()

        private fun hwInc(mime: String) {
            val n = HW_ACTIVE.incrementAndGet()
            CrashGuard.hwOpen(n)
            hwMime(mime).incrementAndGet()
        }

        private fun hwDec(mime: String) {
            HW_ACTIVE.decrementAndGet()
            val c = hwMime(mime)
            // The per-MIME count never goes below zero, while the total count is decremented
            // unconditionally.
            if (c.get() > 0) c.decrementAndGet()
        }

        @JvmStatic fun mimeLimit(mime: String): Int = when {
            testHwLimit >= 0 -> {
                val lim = testHwLimit
                if (testMeasuredWins && hwTotalMeasured > lim) hwTotalMeasured else lim
            }
            else -> mimeLimits.getOrPut(mime) {
                var lim = 0
                try { if (Build.VERSION.SDK_INT >= 23)
                    lim = DecoderApi23.maxInstancesFor(mime) } catch (_: Throwable) {}
                lim
            }
        }

        @Volatile private var hwLimit = -1

        var testHwLimit = -1

        var testMeasuredWins = false

        @JvmStatic fun otherCodecBusy(mime: String): Boolean {
            if (!mixRefused || mime.isEmpty()) return false
            if (EXT_HW.get() > 0 && extMime.isNotEmpty() && extMime != mime)
                return true
            // On a chip that refuses mixing, any other MIME already open in hardware blocks this
            // one.
            return HW_BY_MIME.any { (m, c) -> m != mime && c.get() > 0 }
        }

        @Volatile private var observedHw = Int.MAX_VALUE

        @JvmStatic fun resetObservedHw() { observedHw = Int.MAX_VALUE }

        private fun hardwareAnnounced(): Int {
            if (testHwLimit >= 0) return testHwLimit
            // The announced count is queried once. A result of 0 is cached and means unknown.
            if (hwLimit < 0) {
                var lim = 0
                try { if (Build.VERSION.SDK_INT >= 23)
                    lim = DecoderApi23.maxInstances() } catch (_: Throwable) {}
                hwLimit = lim
            }
            return hwLimit
        }

        @JvmStatic fun effectiveHwLimit(): Int = hardwareLimit()

        @JvmStatic fun announcedHw(): Int = hardwareAnnounced()

        /** Plafond matériel des caméras : annoncé ou mesuré, borné par le
         *  plafond appris et l'observé, moins les décodeurs pris par la TV. */
        private fun hardwareLimit(): Int {
            var lim = hardwareAnnounced()
            // A measured total above the announced one wins. Under a test limit, it wins only when
            // testMeasuredWins is set.
            if (hwTotalMeasured > lim && (testHwLimit < 0 || testMeasuredWins))
                lim = hwTotalMeasured
            val cap = Learned.hwCap
            // The learned cap only ever lowers the limit. A cap of 0 or one at or above the limit
            // is ignored.
            if (cap in 1 until lim) lim = cap
            if (observedHw != Int.MAX_VALUE)
                // The observed count can only lower a known limit. When the limit is unknown, the
                // observed count replaces it.
                lim = if (lim in 1..64) minOf(lim, observedHw) else observedHw
            // A known limit in 1..64 is reduced by the decoders the TV holds, but never below 1:
            // announced 8 with the TV on 3 gives 5, and with the TV on 10 gives 1. Zero or larger
            // values mean unknown and pass through unchanged.
            return if (lim in 1..64) (lim - EXT_HW.get()).coerceAtLeast(1) else lim
        }

        private val EXT_HW = AtomicInteger(0)

        /** Verrou de création des décodeurs. */
        private val CODEC_OPEN = Semaphore(1, true)

        @JvmStatic fun <T> withCodecLock(block: () -> T): T {
            val ok = try { CODEC_OPEN.tryAcquire(8, TimeUnit.SECONDS) }
                     catch (_: InterruptedException) { false }
            // The block runs even if the lock was not obtained within 8 s. The lock is released
            // only when it was acquired.
            try { return block() }
            finally { if (ok) CODEC_OPEN.release() }
        }

        private val HW_RELEASING = AtomicInteger(0)

        private val HW_TIMER: ScheduledExecutorService by lazy {
            Executors.newSingleThreadScheduledExecutor()
        }
        var CLOSE_WAIT_MS = 3000L

        @Volatile private var transitionUntil = 0L

        @JvmStatic fun screenChanging() {
            transitionUntil = SystemClock.elapsedRealtime() + 3000L
        }

        @Volatile private var stallSince = 0L
        private val STALL_THREADS = CopyOnWriteArrayList<WeakReference<Thread>>()
        @Volatile private var probeThread: Thread? = null

        /** Ouvre puis libère le décodeur logiciel H.264 dans un thread
         *  attendu au plus 5 s. */
        private fun probeOnce(): Boolean {
            val s = softDecoderName("video/avc") ?: return false
            var made = false
            val t = Thread({
                try {
                    val c = MediaCodec.createByCodecName(s)
                    try { c.release() } catch (_: Throwable) {}
                    made = true
                } catch (_: Throwable) {}
            }, "codec-probe-open")
            // Daemon, so an open that hangs cannot keep the process alive.
            t.isDaemon = true
            t.start()
            try { t.join(5000L) } catch (_: InterruptedException) {}
            // made is read only when the thread has ended. join then makes its write visible here.
            return made && !t.isAlive
        }

        @JvmStatic fun resetStall() {
            stallSince = 0L
            STALL_THREADS.clear()
            probeThread?.interrupt()
            probeThread = null
        }
    }
}
