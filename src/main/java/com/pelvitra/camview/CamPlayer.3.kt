package com.pelvitra.camview

import android.media.MediaCodec
import android.os.Handler
import android.os.SystemClock
import android.view.Surface
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class CamPlayer(internal val view: VideoTextureView, internal var label: String) :
    PlayerGuard.Releasable, VideoTextureView.SurfaceListener {

    internal val main: Handler
    private var surface: Surface? = null
    private var worker: Worker? = null
    private var url: String? = null
    private var playRequested: Long = 0
    private var freezeSince: Long = 0
    private var stuckCount: Int = 0
    @Volatile private var earlyRetries: Int = 0
    @Volatile private var softOpenRetries: Int = 0
    private var hwRetries: Int = 0
    private var hwRetryChecks: Int = 0
    internal var released: Boolean = false
    @Volatile internal var softDecoder: Boolean = false
    @Volatile private var paceWall: Long = 0
    @Volatile private var texSoft: Boolean = false
    @Volatile internal var softTransient: Boolean = false
    @Volatile internal var softWhy: String = ""
    @Volatile private var keyOnlyLagAt: Long = 0
    @Volatile var forceKeyOnly: Boolean = false
    @Volatile var holdUntil: Long = 0
    @Volatile var tile: Boolean = false
    @Volatile var alertOverTv: Boolean = false
    @Volatile var expectedFps: Double = 0.0
    var onRtspRefused: ((Int) -> Unit)? = null
    var onUnsupported: ((String) -> Unit)? = null
    var onSlowNetwork: ((Int) -> Unit)? = null
    var onTooBig: (() -> Unit)? = null
    @Volatile var tooBigWhy: String = ""
    @Volatile private var lastFrame: Long = 0
    @Volatile private var stage: String = "préparation"
    @Volatile private var stageSince: Long = 0
    private var surfaceKick: Boolean = false
    @Volatile internal var arrLast: Long = 0
    @Volatile internal var arrStallAt: Long = 0
    @Volatile internal var firstFrameAt: Long = 0
    @Volatile private var parked: Parked? = null
    private val parkLock = Any()
    private val slowHint: Runnable
    private val hwRetry: Runnable
    private val parkTimeout: Runnable

    private class Parked(val mc: MediaCodec, val mime: String,
                         val w: Int, val h: Int, val big: Boolean,
                         val surface: Surface, val at: Long)

    val stageNow: String
        get() = stage

    val showing: Boolean
        get() = lastFrame > 0L

    private fun holdsSmallHw(): Boolean {
        if (released) return false
        val w = worker ?: return false
        return w.hwSmall()
    }

    private fun yieldHw(to: String = "à la grande case") {
        main.post {
            if (released) return@post
            softDecoder = true
            softTransient = true
            softWhy = "décodeur rendu " + to
            Diag.log("$label — rend son décodeur matériel $to (passe en logiciel)")
            restart()
        }
    }

    internal fun markCommonStall() {
        softTransient = true
        // softTransient is set at once. The retry is rescheduled on main, and removing it first
        // keeps a single pending hwRetry.
        main.post {
            if (released) return@post
            main.removeCallbacks(hwRetry)
            main.postDelayed(hwRetry, HW_RETRY_MS)
        }
    }

    internal fun retryHwSoon() {
        main.post {
            if (released) return@post
            // This acts only when the soft switch is transient and the current worker is decoding
            // in software.
            if (!softTransient || worker?.isSoftNow() != true) return@post
            main.removeCallbacks(hwRetry)
            main.postDelayed(hwRetry, 3000)
        }
    }

    private fun scheduleHwRetry() {
        main.post {
            if (released) return@post
            main.removeCallbacks(hwRetry)
            main.postDelayed(hwRetry, HW_RETRY_MS)
        }
    }

    internal fun setStage(s: String) {
        // Un fil abandonné ne doit plus écrire l'étape du lecteur
        val thread = Thread.currentThread()
        if (thread is Worker && thread.isAbandoned()) return
        stage = s
        stageSince = System.currentTimeMillis()
    }

    /**
     * Watchdog pass: it waits for a surface, logs freezes, and abandons and restarts a worker
     * stuck in a stage or on a frozen image.
     */
    private fun check() {
        val currentUrl = url ?: return
        val now = System.currentTimeMillis()

        // Sans surface, rien ne pourra s'afficher : on la force
        // par un aller-retour de visibilité.
        val s = surface
        if (s == null) {
            // While the view is hidden or not laid out, the wait clock restarts, so the thresholds
            // below count only visible time.
            if (!view.isAttachedToWindow || !view.isShown) {
                playRequested = now
                return
            }
            if (view.width == 0) {
                playRequested = now
                return
            }
            // After 4 s with no surface, visibility is toggled once. surfaceKick is cleared only
            // when a surface exists or play() is called.
            if (now - playRequested > 4000 && playRequested > 0 && !surfaceKick) {
                surfaceKick = true
                view.visibility = android.view.View.INVISIBLE
                main.post { view.visibility = android.view.View.VISIBLE }
                return
            }
            if (now - playRequested > 9000 && playRequested > 0) {
                showStatus(L.t("Surface vidéo indisponible"))
                // Past 9 s the status stays shown, but the log fires only until 12 s, so it is not
                // written on every later pass.
                if (now - playRequested < 12000) Diag.log(who() + " — surface vidéo jamais créée (affichage)")
            }
            return
        }
        surfaceKick = false

        val w = worker
        if (lastFrame > 0 && w != null) {
            val freeze = now - lastFrame
            // A freeze is logged past 8 s, and its end only once the gap falls under 3 s, so each
            // stop gives one pair of lines.
            if (freeze > 8000 && freezeSince == 0L) {
                freezeSince = lastFrame
                Diag.log("${who()} — image arrêtée depuis ${freeze / 1000} s (étape : $stage · décodeur ${if (w.wantsSoft()) "logiciel" else "matériel"})")
            } else if (freeze < 3000 && freezeSince > 0) {
                Diag.log("${who()} — image revenue après ${(lastFrame - freezeSince) / 1000} s d'arrêt")
                freezeSince = 0
            }
        } else if (lastFrame == 0L) {
            freezeSince = 0
        }

        val lastFrameFrozen = lastFrame > 0 && now - lastFrame > 20000
        // With no frame yet, a stage may last 12 s while the decoder starts, 40 s in the queue and
        // 30 s otherwise.
        val idleInStage = lastFrame == 0L && now - stageSince > if (stage.startsWith("démarrage du décodeur")) 12000L
            else if (stage.startsWith("file d'attente")) 40000L else 30000L

        if (w != null && (lastFrameFrozen || idleInStage)) {
            stuckCount++
            val why = if (lastFrameFrozen) "image figée depuis ${(now - lastFrame) / 1000} s (étape : $stage)"
                      else "bloqué ${(now - stageSince) / 1000} s à l'étape « $stage »"
            Diag.log("${who()} — CHIEN DE GARDE : $why — relance n°${stuckCount}")
            // A stage name that mentions the decoder marks a stall inside decoder code.
            val hw = stage.contains("décodeur")
            if (hw && idleInStage) {
                Diag.log("   fil bloqué (${if (w.wantsSoft()) "décodeur logiciel" else "décodeur matériel"}) : ${stackSummary(w)} · compteurs : matériel ${HW_ACTIVE.get()} (en libération ${HW_RELEASING.get()}) · logiciel ${SOFT_ACTIVE.get()} · ouverts ${ResourceMonitor.decoders.get()}")
                noteStall(w)
            }
            if (hw && !softDecoder && SOFT_ENABLED) {
                softDecoder = true
                // Unlike yieldHw, this switch is not transient, so retryHwSoon will not try
                // hardware again.
                softTransient = false
                softWhy = "décodeur matériel bloqué à l'ouverture (chien de garde)"
                if (!w.wantsSoft()) Diag.log("${who()} — décodeur matériel bloqué : bascule en décodage logiciel (processeur)")
            }
            // After three watchdog restarts since play(), or once stalled() holds, the box restart
            // message replaces the retry message.
            val lyingAndroid = hw && (stuckCount >= 3 || stalled())
            showStatus(if (lyingAndroid)
                L.t("Le décodeur vidéo de la box ne répond plus — redémarrez la box")
            else
                "${L.t("Bloqué")} : ${L.t(stage)} — ${L.t("relance…")}")
            // The worker is abandoned, so its later setStage calls are ignored.
            w.abandon()
            worker = null
            view.lastWorker = null
            lastFrame = 0
            // The restart happens only if the player is still open and on the same URL after 2 s.
            main.postDelayed({ if (!released && this.url == currentUrl) restart() }, 2000)
        }
    }

    /**
     * Takes the parked codec under the lock so only one caller gets it, then stops and releases it
     * on a daemon thread. A second call finds nothing and returns.
     */
    private fun releaseParked(why: String) {
        val p: Parked?
        synchronized(parkLock) {
            p = parked
            parked = null
        }
        if (p == null) return
        main.removeCallbacks(parkTimeout)
        // Fermeture hors du fil principal, sérialisée avec les ouvertures de décodeur
        Thread {
            HW_RELEASING.incrementAndGet()
            lastReleasingAt = SystemClock.elapsedRealtime()
            // Waits at most 4 s for the open permit. Without it the codec is closed anyway, and
            // the permit is released only when it was acquired.
            val got = try { CODEC_OPEN.tryAcquire(4, TimeUnit.SECONDS) }
                      catch (e: InterruptedException) { false }
            try {
                testReleaseHook?.invoke()
                try { p.mc.stop() } catch (e: Exception) {}
                try { p.mc.release() } catch (e: Exception) {}
            } finally {
                if (got) CODEC_OPEN.release()
            }
            ResourceMonitor.decoders.decrementAndGet()
            if (p.big) HW_BIG.decrementAndGet()
            // The hardware and releasing counts drop 700 ms after the close. Threads waiting on
            // HW_LOCK are then woken to check again.
            HW_TIMER.schedule(Runnable {
                hwDec(p.mime)
                HW_RELEASING.decrementAndGet()
                lastReleasingAt = SystemClock.elapsedRealtime()
                synchronized(HW_LOCK) { (HW_LOCK as java.lang.Object).notifyAll() }
            }, 700, TimeUnit.MILLISECONDS)
            // The set keeps each label and reason pair, so each one is logged once per process.
            if (PARK_LOG.add(label + "|" + why))
                Diag.log("${who()} — décodeur gardé puis fermé ($why)")
        }.apply { name = "park-release"; isDaemon = true }.start()
    }

    internal fun markLagKeyOnly() {
        keyOnlyLagAt = System.currentTimeMillis()
    }

    @Volatile
    var planSoft: Boolean = false
        set(v) {
            // The same value does nothing. A change restarts only a running, open player.
            if (field == v) return
            field = v
            if (worker != null && !released) {
                Diag.log("$label — plan d'affichage : " + (if (v) "logiciel" else "matériel"))
                restart()
            }
        }

    fun play(url: String) {
        this.url = url
        surfaceKick = false
        showStatus(null)
        main.removeCallbacks(slowHint)
        // The slow hint fires 8 s after the latest play() unless it is removed first.
        main.postDelayed(slowHint, 8000)
        paceWall = 0
        playRequested = System.currentTimeMillis()
        lastFrame = 0
        // Retry and stall counters start over for each URL.
        stuckCount = 0
        earlyRetries = 0
        softOpenRetries = 0
        hwRetryChecks = 0
        hwRetries = 0
        setStage("préparation")
        restart()
    }

    override fun release() {
        Mesure.forget(label)
        // This is set first so that lambdas already posted on main return without acting.
        released = true
        synchronized(ALL) {
            // This also prunes references whose player has been collected.
            ALL.removeAll { it.get() == null || it.get() === this }
        }
        worker?.stopNow()
        releaseParked("lecteur fermé")
        // This drops every pending post, including the delayed restart and the hardware retry.
        main.removeCallbacksAndMessages(null)
    }

    private fun attach(s: Surface) {
        surface = s
        restart()
    }

    internal fun restart() {
        arrLast = 0; arrStallAt = 0; firstFrameAt = 0
        // The old worker is stopped before the surface and URL checks, so restart() stops playback
        // even with no surface.
        worker?.stopNow()
        worker = null
        stage = "préparation"
        stageSince = System.currentTimeMillis()
        val surface = this.surface ?: return
        val url = this.url ?: return
        if (released) return
        if (stalled()) {
            showStatus(L.t("Le décodeur vidéo de la box ne répond plus — redémarrez la box"))
            return
        }
        // A worker starts unless a soft mode is wanted while a SurfaceView is used, softAlignBug()
        // holds and textureForSoft() agrees. Here && binds before ||.
        if (!softDecoder && !planSoft && !texSoft || !view.usesSurfaceView || !softAlignBug()
            || !view.textureForSoft()) {
            val started = Worker(url, surface, view.lastWorker)
            view.lastWorker = started
            worker = started
            started.start()
            return
        }
        if (SOFT_TEX_LOGGED.compareAndSet(false, true)) {
            Diag.log("Décodage logiciel : les cases concernées passent en Texture avant l'ouverture (marge d'alignement du décodeur de cette box)")
        }
        // La surface actuelle est lâchée : la suivante relancera la lecture
        if (this.surface === surface) {
            this.surface = null
        }
    }

    override fun onSurfaceAvailable(s: Surface) {
        attach(s)
    }

    override fun onSurfaceDestroyed(s: Surface): Boolean {
        val worker = this.worker
        this.worker = null
        surface = null
        // With no worker, true is returned. Otherwise the result of the worker's handover is
        // returned.
        return worker == null || worker.handOverAndStop()
    }

    companion object {
        @Volatile
        private var lastReleasingAt: Long = 0
        internal var testReleaseHook: (() -> Unit)? = null
        /**
         * One fair permit serializes codec opens with parked closes.
         */
        private val CODEC_OPEN = Semaphore(1, true)
        private val SOFT_ACTIVE = AtomicInteger(0)
        private var SOFT_ENABLED = true
        private val HW_ACTIVE = AtomicInteger(0)
        private val HW_BIG = AtomicInteger(0)
        private val HW_RELEASING = AtomicInteger(0)
        private val HW_LOCK = Any()
        private val PARK_LOG: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())
        private var HW_RETRY_MS: Long = 0
        private val ALL = ArrayList<WeakReference<CamPlayer>>()
        private val SOFT_TEX_LOGGED = AtomicBoolean(false)
    }
}
