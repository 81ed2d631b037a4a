package com.pelvitra.camview

import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.widget.TextView
import com.pelvitra.camview.profile.StreamProfiles
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Player hosted in a VideoTextureView, decoding with MediaCodec.
 */
class CamPlayer(
    internal val view: VideoTextureView,
    private val status: TextView?,
    initialLabel: String = "",
    internal val withAudio: Boolean = false,
    private val paced: Boolean = false      // lecture d'archive : rejoue à la vitesse des pts
) : PlayerGuard.Releasable, VideoTextureView.SurfaceListener {

    /** Décodeur + surface + dimensions gardés à la pause pour être repris. */
    private class Parked(val mc: MediaCodec, val mime: String, val w: Int, val h: Int,
                         val big: Boolean, val surface: Surface, val at: Long)

    internal var label: String = initialLabel

    private val slowHint = Runnable {
        // The hint shows only while no frame has been displayed yet and a url is set.
        if (!released && lastFrame == 0L && url != null) showStatus(L.t("Connexion…"))
    }

    @Volatile var muted: Boolean = true
        set(v) { field = v; audioOut?.setMuted(v) }
    @Volatile private var tooBigWhy = ""
    internal val main = Handler(Looper.getMainLooper())
    @Volatile var stage: String = "préparation"; private set
    @Volatile private var stageSince = System.currentTimeMillis()

    // Surveillance périodique (toutes les 3 s) tant que le lecteur n'est pas libéré.
    private val watchdog = object : Runnable {
        override fun run() {
            // Returning here without reposting is what ends the watchdog loop after release.
            if (released) return
            check()
            main.postDelayed(this, 3000)
        }
    }

    @Volatile private var alertOverTv = false
    @Volatile internal var arrGapAt = 0L
    @Volatile internal var arrLast = 0L
    @Volatile internal var arrStallAt = 0L
    @Volatile internal var arrStallMs = 0L
    @Volatile internal var audioOut: AudioOut? = null
    @Volatile private var codecBig = false
    @Volatile private var earlyRetries = 0
    @Volatile private var expectedFps = 0.0
    @Volatile internal var firstFrameAt = 0L
    @Volatile private var forceKeyOnly = false
    private var freezeSince = 0L
    private var gopLogged = false
    @Volatile internal var gopMs = 0L
    @Volatile private var holdUntil = 0L
    private var hwRetries = 0
    private var hwRetryChecks = 0
    @Volatile internal var keyOnly = false
    @Volatile private var keyOnlyLagAt = 0L
    @Volatile internal var lagRetry = false
    @Volatile private var lastFrame = 0L
    private var lastKeyAt = 0L
    var onAudioAvailable: ((Boolean, String) -> Unit)? = null
    var onClock: ((Long) -> Unit)? = null
    var onClockJump: ((Long, Long) -> Unit)? = null
    var onFirstFrame: (() -> Unit)? = null
    var onInfo: ((String) -> Unit)? = null
    var onPlayRange: ((String, String) -> Unit)? = null
    var onRtspRefused: ((Int) -> Unit)? = null
    var onSlowNetwork: ((status: Int) -> Unit)? = null
    var onStats: ((soft: Boolean, w: Int, h: Int, fps: Double, mbps: Double, decFps: Double) -> Unit)? = null
    var onTooBig: (() -> Unit)? = null
    var onUnsupported: ((String) -> Unit)? = null
    @Volatile private var pacePts = 0L
    @Volatile private var paceWall = 0L
    @Volatile private var parked: Parked? = null
    @Volatile var planSoft = false; private set
    private var playRequested = 0L
    @Volatile private var quickRetry = false
    internal var released = false
    @Volatile private var reuseLogged = 0L
    @Volatile internal var softDecoder = false          // décode ce flux en logiciel
    @Volatile private var softOpenRetries = 0
    @Volatile internal var softTransient = false
    private var stuckCount = 0
    private var surface: Surface? = null
    private var surfaceKick = false
    @Volatile private var texSoft = false
    private var url: String? = null
    private var worker: Worker? = null

    init {
        // The listener is set before the current surface is read. A surface that already exists is
        // attached now, and a later one arrives through the listener.
        view.surfaceListener = this
        view.surface?.let { attach(it) }
        // The first watchdog pass runs 3 s after construction and then reposts itself every 3 s.
        main.postDelayed(watchdog, 3000)
        PlayerGuard.register(view.context, this)
        // ALL is a plain ArrayList shared by every player, so every access must hold its lock. The
        // weak reference lets a dropped player be collected without unregistering.
        synchronized(ALL) { ALL.add(WeakReference(this)) }
        StreamProfiles.init(view.context)
    }

    // Retour au décodage matériel dès qu'un décodeur se libère, sondé toutes les HW_RETRY_MS
    // (8 sondes au plus) tant que le flux est décodé en logiciel.
    private val hwRetry = object : Runnable {
        override fun run() {
            if (released) return
            val w = worker ?: return
            val m = w.mimeNow()
            // A worker already back in hardware, or one with no mime yet, ends the probe without
            // rescheduling it.
            if (!w.isSoftNow() || m.isEmpty()) return
            if (tvOnly(m)) {
                // Post-increment against 8 allows at most eight reposts, and this count is shared
                // with the branch at the end. Once it reaches 8 the probe stops rescheduling and
                // the stream stays in software.
                if (hwRetryChecks++ < 8) main.postDelayed(this, HW_RETRY_MS)
                return
            }
            if (hwRoom(m)) {
                if (hwRetries >= 2) return   // deux retours déjà tentés : on reste en logiciel
                hwRetries++
                softDecoder = false; softTransient = false; softWhy = ""
                // On a free hardware decoder the soft-fallback flags are cleared before the
                // restart, so the restarted worker does not go straight back to software decoding.
                Diag.log("$label — un décodeur matériel est libre : retour au décodage matériel")
                restart()
            } else {
                if (hwRetryChecks++ < 8) main.postDelayed(this, HW_RETRY_MS)
            }
        }
    }
    private val parkLock = Any()
    /**
     * PARK_MS / 1000 is integer division: 10000 gives "10 s", and 1500 would print "1 s".
     */
    private val parkTimeout = Runnable { releaseParked("pas repris en ${PARK_MS / 1000} s") }
    /**
     * A test value of zero or less means the 60 s default is used.
     */
    @Volatile private var keyOnlyRetryMs = if (testKeyRetryMs <= 0L) 60_000L else testKeyRetryMs
    @Volatile internal var softWhy = ""      // raison du repli logiciel actuel
    @Volatile private var tile = true
    private val encryptedLogged = AtomicBoolean(false)

    fun relabel(name: String) {
        if (name != label) {
            // Measurements filed under the old name are dropped. Resetting the soft flags lets the
            // renamed stream try hardware decoding again. The same name changes nothing.
            Mesure.forget(label)
            label = name
            softDecoder = false; softTransient = false; softWhy = ""
        }
    }

    override val isReleased: Boolean get() = released

    override val tag: String get() = label

    // Vérifie sur l'image si le décodeur ajoute réellement une marge ; sinon l'image est
    // affichée en entier et la marge n'est plus jamais masquée pour ce décodeur.
    private fun checkMargin(codecName: String) {
        if (!released && !NO_MARGIN.contains(codecName)) {
            val real: Boolean? = try { view.marginIsReal() } catch (_: Throwable) { null }
            // Both true and null keep the mask, and a throwing check also counts as null. Only an
            // explicit false marks the codec as having no margin.
            if (real != false) {
                // The key is codec plus margin info, so each distinct margin for a decoder is
                // logged once per process.
                if (MARGIN_LOGGED.add(codecName + "|" + view.marginInfo)) {
                    Diag.log("$label — marge du décodeur $codecName vérifiée sur l'image : " +
                        if (real == true) "réelle (${view.marginInfo}) → masque gardé"
                        else "pas de réponse (${view.marginInfo})")
                }
                return
            }
            // NO_MARGIN lives in the companion and is never cleared, so one negative check makes
            // every player using this codec show the full image from then on.
            NO_MARGIN.add(codecName)
            view.setBufferMargin(1.0f, 1.0f)
            Diag.log("$label — pas de marge dans l'image du décodeur $codecName (vérifié sur l'image) : " +
                "image affichée en entier, marge plus jamais masquée pour ce décodeur")
            return
        }
        // A codec already known to have no margin skips the image check and only resets this
        // view's buffer margin.
        if (!released && NO_MARGIN.contains(codecName)) {
            view.setBufferMargin(1.0f, 1.0f)
        }
    }

    fun snapshot(): Bitmap? =
        // null si aucune image n'a encore été affichée ou si la capture échoue
        if (lastFrame > 0) try { view.snapshot() } catch (_: Exception) { null } else null

    companion object {
        private const val BUFFER_FLAG_PARTIAL_FRAME = 8
        const val ENCRYPTED_MSG = "Vidéo chiffrée par l'enregistreur (Hik-Connect) — désactivez le chiffrement vidéo"
        private const val HW_COOLDOWN_MS = 700L
        const val LAG_LIMIT_MS = 6000L
        private const val SOFT_KEY_MAX = 40
        const val SOFT_OPEN_RETRIES = 2
        const val SOFT_OPEN_RETRY_MS = 500L
        @Volatile private var closeWaitLogged = 0L
        @Volatile private var extExclusive = false
        @Volatile private var hwTotalMeasured = 0
        @Volatile internal var lagGlobalLog = 0L
        @Volatile private var lastReleasingAt = 0L
        @Volatile private var mixRefused = false
        var onHostLimit: ((String, Int) -> Unit)? = null
        @Volatile private var prioLogged = false
        @Volatile private var probeRuns = 0
        @Volatile private var probeThread: Thread? = null
        @Volatile private var realtek: Boolean? = null
        @Volatile private var rebuildUntil = 0L
        @Volatile private var softPeak = 0
        @Volatile private var stallSince = 0L
        var testAu: ((ByteArray, IntArray) -> ByteArray)? = null
        var testConfigureHook: ((String, MediaFormat) -> Unit)? = null
        var testExtraLag: ((String) -> Long)? = null
        var testKeyRetryMs = 0L
        var testLegacyRelease = false
        var testMeasuredWins = false
        var testMuteHw: ((String) -> Boolean)? = null
        @Volatile var testNoOutput = false
        var testNoSerialize = false
        var testOpenHook: (() -> Unit)? = null
        var testOpenHookBig: (() -> Unit)? = null
        var testProbe: (() -> Boolean)? = null
        var testReleaseHook: (() -> Unit)? = null
        var testSoftAlignBug: Boolean? = null
        @Volatile private var transitionUntil = 0L
        /**
         * A fair semaphore with one permit: at most one holder at a time, granted in request
         * order.
         */
        private val CODEC_OPEN = Semaphore(1, true)
        private val STUCK = CopyOnWriteArrayList<WeakReference<Thread>>()
        private val HOST_LIVE = ConcurrentHashMap<String, AtomicInteger>()
        private val HOST_LIMIT_LOGGED = ConcurrentHashMap<String, Int>()
        private val STALL_THREADS = CopyOnWriteArrayList<WeakReference<Thread>>()
        var testStallThreshold = 2
        // Nombre de décodages logiciels simultanés : deux par cœur, entre 4 et 12.
        private val SOFT_MAX = (Runtime.getRuntime().availableProcessors() * 2).coerceIn(4, 12)
        private val SOFT_ACTIVE = AtomicInteger(0)
        private val SOFT_FULL = AtomicInteger(0)
        var SOFT_ENABLED = true
        private val HW_ACTIVE = AtomicInteger(0)
        private val HW_BY_MIME = ConcurrentHashMap<String, AtomicInteger>()
        private val mimeLimits = ConcurrentHashMap<String, Int>()
        @Volatile private var hwLimit = -1
        var testHwLimit = -1
        @Volatile private var observedHw = Int.MAX_VALUE
        private val HW_BIG = AtomicInteger(0)
        private val EXT_HW = AtomicInteger(0)
        @Volatile private var extMime = ""
        private val VENDOR_LOGGED: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())
        private val HW_RELEASING = AtomicInteger(0)
        private val HW_LOCK = Any()
        /**
         * The timer thread is created only on first use and is shared by all players.
         */
        private val HW_TIMER: ScheduledExecutorService by lazy { Executors.newSingleThreadScheduledExecutor() }
        var CLOSE_WAIT_MS = 3000L
        var BIG_CLOSE_WAIT_MS = 20000L
        var PARK_ENABLED = true
        var PARK_MS = 10000L
        private val PARKS = AtomicInteger()
        private val REUSES = AtomicInteger()
        private val PARK_LOG: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())
        private val NO_MARGIN: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())
        private val MARGIN_LOGGED: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())
        private val REBUILD_LOGGED = AtomicBoolean(false)
        private val OVERFLOW_SKIP_LOGGED = AtomicBoolean(false)
        var HW_RELEASE_WAIT_MS = 12000L
        @JvmStatic var HW_RETRY_MS = 45000L
        private val MUTE_HW: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()
        /**
         * WeakHashMap entries vanish once their player is collected. The map is not thread-safe.
         */
        private val MUTE_RECENT = WeakHashMap<CamPlayer, Long>()
        private val MUTE_OVER = ArrayList<Long>()
        private val ALL = ArrayList<WeakReference<CamPlayer>>()
        internal val LAG_CROSS = ConcurrentLinkedDeque<Long>()
        private val MIX_LOGGED = AtomicBoolean(false)
        private val SOFT_TEX_LOGGED = AtomicBoolean(false)
        private val BARE_FMT: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())
        private val OPEN_ERR_LOGGED: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())
        private val START = byteArrayOf(0, 0, 0, 1)
    }
}
