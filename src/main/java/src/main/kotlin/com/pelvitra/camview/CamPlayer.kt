package com.pelvitra.camview

import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class CamPlayer : PlayerGuard.Releasable, VideoTextureView.SurfaceListener {

    companion object {
        @Volatile private var softPeak = 0
        @JvmStatic fun softPeak() = softPeak

        /**
         * Twice the core count, kept within 4..12: 2 cores gives 4, 4 gives 8, 8 gives 12.
         */
        private val SOFT_MAX = (Runtime.getRuntime().availableProcessors() * 2).coerceIn(4, 12)
        private val SOFT_ACTIVE = AtomicInteger(0)

        /** Décodeurs matériels ouverts. */
        private val HW_ACTIVE = AtomicInteger(0)

        /** Décodeurs matériels en cours de fermeture. */
        private val HW_RELEASING = AtomicInteger(0)
        private val HW_LOCK = Object()

        @Volatile private var lastReleasingAt = 0L
        @Volatile private var transitionUntil = 0L
        @Volatile private var rebuildUntil = 0L
        private val REBUILD_LOGGED = AtomicBoolean(false)
        private val OVERFLOW_SKIP_LOGGED = AtomicBoolean(false)

        var HW_RELEASE_WAIT_MS = 0L
        var HW_RETRY_MS = 0L
        var BIG_CLOSE_WAIT_MS = 20000L

        var PARK_ENABLED = true
        var PARK_MS = 10000L

        val PARKS = AtomicInteger()
        val REUSES = AtomicInteger()

        private val NO_MARGIN = Collections.synchronizedSet(HashSet<String>())
        private val MARGIN_LOGGED = Collections.synchronizedSet(HashSet<String>())
        private lateinit var MUTE_HW: MutableSet<String>
        private lateinit var MIX_LOGGED: AtomicBoolean
        private lateinit var BARE_FMT: MutableSet<String>
        private lateinit var OPEN_ERR_LOGGED: MutableSet<String>
        private lateinit var START: ByteArray

        var testReleaseHook: (() -> Unit)? = null
        var testLegacyRelease = false
        var testMuteHw: ((String) -> Boolean)? = null
        var testSoftAlignBug: Boolean? = null
        var testExtraLag: ((String) -> Long)? = null
        var testKeyRetryMs = 0L
        var testConfigureHook: ((String, MediaFormat) -> Unit)? = null
        var testNoSerialize = false
        var testOpenHook: (() -> Unit)? = null
        @Volatile
        var testNoOutput = false
        var testAu: ((ByteArray, IntArray) -> ByteArray)? = null
        var testOpenHookBig: (() -> Unit)? = null

        @Volatile private var realtek: Boolean? = null

        @JvmStatic
        fun resetBareFormats() { BARE_FMT.clear(); OPEN_ERR_LOGGED.clear() }
        @JvmStatic fun testResetMargins() { NO_MARGIN.clear(); MARGIN_LOGGED.clear() }
        /** Écran en reconstruction : les ouvertures matérielles attendent 10 s. */
        @JvmStatic fun screenRebuilding() { rebuildUntil = SystemClock.elapsedRealtime() + 10000L; REBUILD_LOGGED.set(false); OVERFLOW_SKIP_LOGGED.set(false) }

        private fun closingNow(): Boolean {
            val now = SystemClock.elapsedRealtime()
            // Counts as closing while any release is in progress, for 8 s after the last release,
            // or before transitionUntil or rebuildUntil. A lastReleasingAt of 0 means no release
            // yet.
            return HW_RELEASING.get() > 0 || (lastReleasingAt > 0 && now - lastReleasingAt < 8000L) ||
                now < transitionUntil || now < rebuildUntil
        }

        @JvmStatic
        fun resetMuteHw() { MUTE_HW.clear() }

        /**
         * Puces Realtek/Amlogic (d'après les noms de codecs ou Build.HARDWARE) ; résultat mis en
         * cache, sauf valeur de test imposée.
         */
        @JvmStatic
        fun softAlignBug(): Boolean {
            testSoftAlignBug?.let { return it }
            // A failed codec query caches false, so it is not retried.
            realtek?.let { return it }
            val v = try {
                android.media.MediaCodecList(android.media.MediaCodecList.REGULAR_CODECS).codecInfos.any {
                    it.name.contains("realtek", true) || it.name.contains("amlogic", true)
                } || android.os.Build.HARDWARE.contains("rtd", true) ||
                    android.os.Build.HARDWARE.contains("amlogic", true)
            } catch (_: Throwable) { false }
            realtek = v
            return v
        }

        @JvmStatic
        fun hwActive() = HW_ACTIVE.get()

        /** Réessaie [reserveHw] tant que des décodeurs matériels se ferment, au plus [maxMs]. */
        private fun reserveHwWait(limit: Int, maxMs: Long, mime: String = ""): Boolean {
            val deadline = System.currentTimeMillis() + maxMs
            while (!reserveHw(limit, mime)) {
                // Once nothing is closing, no slot will free up, so the wait stops early. The wait
                // runs in slices of at most 100 ms so the checks repeat even without a notify.
                if (HW_RELEASING.get() == 0) return false
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) return false
                // On interrupt, the thread's interrupt flag is restored and no slot is reserved.
                try { synchronized(HW_LOCK) { HW_LOCK.wait(left.coerceAtMost(100)) } } catch (e: InterruptedException) { Thread.currentThread().interrupt(); return false }
            }
            return true
        }

        /** Comme [reserveHw], sans rien réserver. */
        private fun hwRoom(mime: String): Boolean {
            val cap = hardwareLimit()
            // An overall cap outside 1..64 means no room. A per-mime cap outside that range means
            // no per-mime quota.
            if (cap !in 1..64) return false
            if (HW_ACTIVE.get() >= cap) return false
            if (otherCodecBusy(mime)) return false
            val mCap = mimeLimit(mime)
            return !(mCap in 1..64 && hwMime(mime).get() + extForMime(mime) >= mCap)
        }

        private fun mixLog(mime: String) {
            if (MIX_LOGGED.compareAndSet(false, true))
                Diag.log("Décodeurs : cette puce refuse H.264 et H.265 ensemble (banc d'essai) → ${if (mime.contains("hevc")) "H.265" else "H.264"} en logiciel tant que l'autre codec est ouvert")
        }

        /** Réserve atomiquement une place matérielle (plafond total, quota par mime, pas de mélange de codecs). */
        private fun reserveHw(limit: Int, mime: String = ""): Boolean {
            // With an empty mime, the per-mime quota and counter are skipped.
            val c = if (mime.isEmpty()) 0 else mimeLimit(mime)
            while (true) {
                val cur = HW_ACTIVE.get()
                if (cur >= limit) return false
                if (c in 1..64 && hwMime(mime).get() + extForMime(mime) >= c) return false
                if (otherCodecBusy(mime)) { mixLog(mime); return false }
                // Only this CAS claims the total slot. If another thread changed the count in
                // between, every check runs again. The per-mime counter is bumped afterwards,
                // outside the loop.
                if (HW_ACTIVE.compareAndSet(cur, cur + 1)) break
            }
            if (mime.isNotEmpty()) hwMime(mime).incrementAndGet()
            return true
        }

        internal fun softPossible() = SOFT_ENABLED && SOFT_ACTIVE.get() < SOFT_MAX &&
            (softDecoderName("video/hevc") != null || softDecoderName("video/avc") != null)

        private fun reserveSoft(max: Int = SOFT_MAX): Boolean {
            while (true) {
                val cur = SOFT_ACTIVE.get()
                if (cur >= max) return false
                // Records the highest number of soft decoders held at once.
                if (SOFT_ACTIVE.compareAndSet(cur, cur + 1)) { softPeak = maxOf(softPeak, cur + 1); return true }
            }
        }

        private fun nameOf(mc: MediaCodec): String = try { mc.name ?: "matériel" } catch (_: Throwable) { "?" }

        /** Format minimal : dimensions, csd-* et max-input-size d'origine. */
        private fun bareFormat(f: MediaFormat, mime: String): MediaFormat {
            // f must carry width and height, since getInteger throws otherwise.
            val format = MediaFormat.createVideoFormat(mime, f.getInteger("width"), f.getInteger("height"))
            for (key in arrayOf("csd-0", "csd-1", "csd-2")) {
                // duplicate() gives the copy its own position and limit over the same bytes.
                if (f.containsKey(key)) f.getByteBuffer(key)?.let { format.setByteBuffer(key, it.duplicate()) }
            }
            if (f.containsKey("max-input-size")) format.setInteger("max-input-size", f.getInteger("max-input-size"))
            return format
        }

        private fun openError(e: Throwable): String {
            // errorCode is only read on API 23 and up.
            val detail = if (e is MediaCodec.CodecException)
                " · " + e.diagnosticInfo + (if (Build.VERSION.SDK_INT >= 23) " · code " + e.errorCode else "")
            else ""
            return e.javaClass.simpleName + " : " + (e.message ?: "sans message") + detail
        }

        /** Premier décodeur logiciel (c2.android / OMX.google) pour [mime], ou null. */
        private fun softDecoderName(mime: String): String? = try {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.firstOrNull {
                // Only Google software decoders qualify; the first one in list order wins.
                !it.isEncoder && it.supportedTypes.any { t -> t.equals(mime, true) } &&
                    (it.name.startsWith("c2.android.") || it.name.startsWith("OMX.google."))
            }?.name
        } catch (_: Exception) { null }

        @Throws(IOException::class)
        private fun annexB(vararg nals: ByteArray): ByteArray {
            val out = ByteArrayOutputStream()
            // START must be set before this runs, or the lateinit access throws.
            for (nal in nals) { out.write(START); out.write(nal) }
            return out.toByteArray()
        }

        /** Découpe un AU Annex B en NAL (sans codes de début ni zéros de fin). */
        internal fun splitNals(au: ByteArray): List<ByteArray> {
            val starts = ArrayList<Int>()
            var i = 0
            // Input shorter than 3 bytes, or with no start code, gives an empty list.
            while (i + 2 < au.size) {
                // Matching the 3-byte 00 00 01 also handles 4-byte start codes, because the extra
                // leading zero is trimmed as a trailing zero of the previous NAL. Example: 00 00
                // 00 01 67 AA 00 00 01 68 gives starts 4 and 9 and NALs [67 AA] and [68]. Bytes
                // before the first start code are dropped.
                if (au[i] == 0.toByte() && au[i + 1] == 0.toByte() && au[i + 2] == 1.toByte()) { i += 3; starts.add(i) } else i++
            }
            val nals = ArrayList<ByteArray>()
            for (k in starts.indices) {
                var end = if (k + 1 < starts.size) starts[k + 1] - 3 else au.size
                // Trailing zero bytes are stripped. A NAL left empty after stripping is skipped,
                // so back-to-back start codes yield nothing.
                while (end > starts[k] && au[end - 1] == 0.toByte()) end--
                if (end > starts[k]) nals.add(au.copyOfRange(starts[k], end))
            }
            return nals
        }
    }

}
