/*
 * Plays one RTSP camera stream into a VideoTextureView. restart() starts a Worker thread, which
 * first waits for the view's previous worker, then runs an RtspClient session whose
 * SessionListener hands each access unit to a Decoder. The Decoder configures a MediaCodec on the
 * first key frame that comes with all parameter sets and renders onto the view's surface. Counters
 * in the companion object, shared by all players, drive the choice between hardware, software and
 * key-frames-only decoding: hardware slots per MIME type, software decoders, big-frame decoders,
 * closes in progress and slots held by an external consumer. Opens and closes are serialized by
 * the fair one-permit CODEC_OPEN semaphore; a healthy hardware codec can be parked for the next
 * worker on the same surface and format. A main-thread watchdog restarts stuck or frozen workers
 * every 3 s, and enough hung opens put every player into a stalled state that a probe thread
 * clears.
 */
package com.pelvitra.camview

import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.view.View
import android.widget.TextView
import com.pelvitra.camview.profile.Learned
import com.pelvitra.camview.profile.StreamProfiles
import com.pelvitra.camview.rtsp.Codec
import com.pelvitra.camview.rtsp.RtspClient
import com.pelvitra.camview.rtsp.RtspException
import com.pelvitra.camview.rtsp.Sps
import com.pelvitra.camview.rtsp.VideoTrack
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InterruptedIOException
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

/** Cache en mémoire des résultats de support déjà connus. */
private val supportCache = ConcurrentHashMap<String, Boolean>()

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

    // Key for logs and for the Mesure, StreamProfiles, MUTE_HW and PARK_LOG entries, and matched
    // against camera names by StreamKind; relabel() changes it.
    internal var label: String = initialLabel

    // Posted 8 s after play() and removed by the first rendered frame, so the connecting status
    // appears only when nothing has been shown by then.
    private val slowHint = Runnable {
        if (!released && lastFrame == 0L && url != null) showStatus(L.t("Connexion…"))
    }

    // Also copied into each new AudioOut when the session announces an audio track, so a change
    // made before the track arrives is not lost.
    @Volatile var muted: Boolean = true
        set(v) { field = v; audioOut?.muted = v }
    // Filled by tooBig() just before onTooBig is posted, so the callback can read the reason, for
    // example "H.265 3840×2160" when the size was announced as supported.
    @Volatile var tooBigWhy = ""
    internal val main = Handler(Looper.getMainLooper())
    // check() matches this text by prefix, and by the word "décodeur", to pick its timeout and its
    // hardware diagnosis, so renaming a stage changes how the watchdog behaves.
    @Volatile var stage: String = "préparation"; private set
    // Reset by setStage() and restart(); check() measures time spent in the current stage from it.
    // configure() writes stage directly for its queue stages, which leaves this value untouched.
    @Volatile private var stageSince = System.currentTimeMillis()

    // Surveillance périodique (toutes les 3 s) tant que le lecteur n'est pas libéré.
    private val watchdog = object : Runnable {
        // Reschedules itself every 3 s; release() stops it through the released flag and by
        // removing every handler callback.
        override fun run() {
            if (released) return
            check()
            main.postDelayed(this, 3000)
        }
    }

    // When true and the external consumer holds hardware decoders, configure() sends non-big
    // streams to software (trunkGuard), so the hardware stays with that consumer.
    @Volatile var alertOverTv = false
    // Elapsed-realtime marks kept by SessionListener.onAccessUnit: arrLast is the last arrival,
    // and a gap over 1.5 s sets arrStallAt and arrGapAt to now and arrStallMs to the gap. feed()
    // uses arrGapAt to discard a key-frame interval that spans such a gap. lagCheck uses
    // arrStallAt to recalibrate instead of switching decoder, then clears it.
    @Volatile internal var arrGapAt = 0L
    @Volatile internal var arrLast = 0L
    @Volatile internal var arrStallAt = 0L
    @Volatile internal var arrStallMs = 0L
    @Volatile internal var audioOut: AudioOut? = null
    // True while this player's current codec is counted in HW_BIG (hardware, over 2.1 M pixels).
    // releaseCodec() clears it with a decrement, or without one when the codec is parked and the
    // count moves with the Parked entry.
    @Volatile private var codecBig = false
    // Exponent used by retryDelay(); play() and the first rendered frame reset it, so back-off
    // grows only across failures that happen before any image appears.
    @Volatile private var earlyRetries = 0
    // Used only as the operating rate of tile decoders on API 23+, clamped to 1..60; 0 leaves the
    // rate unset.
    @Volatile var expectedFps = 0.0
    @Volatile internal var firstFrameAt = 0L
    // Forces the next configure() onto the software route with key frames only, and prevents reuse
    // of a parked hardware codec.
    @Volatile var forceKeyOnly = false
    private var freezeSince = 0L
    private var gopLogged = false
    // Rolling average of the key-frame interval, keeping 3/4 of the old value: with gopMs 2000 and
    // a new gap of 4000 ms it becomes (6000 + 4000) / 4 = 2500. Above 2500 ms, lagCheck no longer
    // falls back to key frames only.
    @Volatile internal var gopMs = 0L
    // While the wall clock is below this value, feed() drops every unit, waits for a new key frame
    // and asks lagCheck to restart its measurement.
    @Volatile var holdUntil = 0L
    // hwRetries limits hwRetry to two returns to hardware, and hwRetryChecks limits it to eight
    // rescheduled probes; play() resets both.
    private var hwRetries = 0
    private var hwRetryChecks = 0
    // When true, feed() passes only key frames to the codec. It is set by the lag reactions and by
    // configure() when no decoder is left. Only the lag case records keyOnlyLagAt, so only that
    // case is left again after keyOnlyRetryMs.
    @Volatile internal var keyOnly = false
    @Volatile private var keyOnlyLagAt = 0L
    @Volatile internal var lagRetry = false
    // Wall time in ms of the last rendered frame, 0 until a frame is shown in the current attempt;
    // showing, snapshot() and the watchdog freeze checks all read it.
    @Volatile private var lastFrame = 0L
    private var lastKeyAt = 0L
    // Callbacks are posted to the main thread, and most of those posts first skip a released
    // player.
    var onAudioAvailable: ((Boolean, String) -> Unit)? = null
    var onClock: ((Long) -> Unit)? = null
    var onClockJump: ((Long, Long) -> Unit)? = null
    var onFirstFrame: (() -> Unit)? = null
    var onInfo: ((String) -> Unit)? = null
    var onPlayRange: ((String, String?) -> Unit)? = null
    var onRtspRefused: ((Int) -> Unit)? = null
    var onSlowNetwork: ((status: Int) -> Unit)? = null
    var onStats: ((h265: Boolean, w: Int, h: Int, ips: Double, fps: Double, mbps: Double) -> Unit)? = null
    var onTooBig: (() -> Unit)? = null
    var onUnsupported: ((String) -> Unit)? = null
    // Anchor of dueNs(): the wall time in ns and the pts in µs of the frame that started pacing.
    // play() zeroes paceWall so the next frame sets a new anchor.
    @Volatile private var pacePts = 0L
    @Volatile private var paceWall = 0L
    // At most one parked codec per player. It is always read and swapped under parkLock, because
    // releaseCodec(), configure(), the timeout and release() reach it from different threads.
    @Volatile private var parked: Parked? = null
    // Time from which the surface is awaited; check() moves it forward while the view is hidden or
    // has no width.
    private var playRequested = 0L
    // Set when a failing open or a mute has just switched the camera to software, so that failure
    // is retried at once (delay 0) instead of backing off.
    @Volatile private var quickRetry = false
    internal var released = false
    @Volatile private var reuseLogged = 0L
    @Volatile internal var softDecoder = false          // décode ce flux en logiciel
    @Volatile private var softOpenRetries = 0
    // Marks the software fallback as temporary: only then does configure() schedule a hardware
    // probe and retryHwSoon() act. A permanent fallback stays until relabel() or a successful
    // hwRetry.
    @Volatile internal var softTransient = false
    private var stuckCount = 0
    private var surface: Surface? = null
    private var surfaceKick = false
    // Set once a software decoder was needed on a SurfaceView with the alignment defect. restart()
    // then gives up the surface instead of starting a worker; nothing in this class clears it.
    @Volatile private var texSoft = false
    private var url: String? = null
    // Current Worker. restart(), check() and onSurfaceDestroyed() replace it, and posted callbacks
    // compare against it to ignore workers that are no longer current.
    private var worker: Worker? = null

    // attach() calls restart() here, which returns early because url is still null. Registration
    // in ALL lets the companion's probe and external-consumer functions reach every live player.
    init {
        view.surfaceListener = this
        view.surface?.let { attach(it) }
        main.postDelayed(watchdog, 3000)
        PlayerGuard.register(view.context, this)
        synchronized(ALL) { ALL.add(WeakReference(this)) }
        StreamProfiles.init(view.context)
    }

    // Retour au décodage matériel dès qu'un décodeur se libère, sondé toutes les HW_RETRY_MS
    // (8 sondes au plus) tant que le flux est décodé en logiciel.
    private val hwRetry = object : Runnable {
        // Acts only while the current worker decodes in software. While the external consumer
        // holds this MIME type exclusively, it keeps probing. When hwRoom() reports a free slot,
        // it clears the software state and restarts, at most twice per play(). Otherwise it probes
        // again, up to eight times.
        override fun run() {
            if (released) return
            val w = worker ?: return
            val m = w.mimeNow()
            if (!w.isSoftNow() || m.isEmpty()) return
            if (tvOnly(m)) {
                if (hwRetryChecks++ < 8) main.postDelayed(this, HW_RETRY_MS)
                return
            }
            if (hwRoom(m)) {
                if (hwRetries >= 2) return   // deux retours déjà tentés : on reste en logiciel
                hwRetries++
                softDecoder = false; softTransient = false; softWhy = ""
                Diag.log("$label — un décodeur matériel est libre : retour au décodage matériel")
                restart()
            } else {
                if (hwRetryChecks++ < 8) main.postDelayed(this, HW_RETRY_MS)
            }
        }
    }
    private val parkLock = Any()
    private val parkTimeout = Runnable { releaseParked("pas repris en ${PARK_MS / 1000} s") }
    // Starts at 60 s, or at the test value, and doubles after each return from lag-induced
    // key-only mode, up to 300 s; it is not reset during the player's life.
    @Volatile private var keyOnlyRetryMs = if (testKeyRetryMs <= 0L) 60_000L else testKeyRetryMs
    @Volatile internal var softWhy = ""      // raison du repli logiciel actuel
    @Volatile var tile = true
    private val encryptedLogged = AtomicBoolean(false)

    // Changing the value restarts a running worker, so the new plan applies at its next
    // configure(); with no worker it only applies to the next start.
    @Volatile
    var planSoft: Boolean = false
        set(v) {
            if (field == v) return
            field = v
            if (worker != null && !released) {
                Diag.log("$label — plan d'affichage : " + (if (v) "logiciel" else "matériel"))
                restart()
            }
        }

    // A new name clears the software decision, because that decision and the MUTE_HW entries
    // belong to the old camera; the old measures are forgotten too.
    fun relabel(name: String) {
        if (name != label) {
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
        // A null answer, from an exception or no reply, keeps the mask just as true does. Only a
        // definite false adds the codec name to NO_MARGIN and shows the full buffer. The log key
        // includes marginInfo, so each distinct margin is logged once per codec.
        if (!released && !NO_MARGIN.contains(codecName)) {
            val real: Boolean? = try { view.marginIsReal() } catch (_: Throwable) { null }
            if (real != false) {
                if (MARGIN_LOGGED.add(codecName + "|" + view.marginInfo)) {
                    Diag.log("$label — marge du décodeur $codecName vérifiée sur l'image : " +
                        if (real == true) "réelle (${view.marginInfo}) → masque gardé"
                        else "pas de réponse (${view.marginInfo})")
                }
                return
            }
            NO_MARGIN.add(codecName)
            view.setBufferMargin(1.0f, 1.0f)
            Diag.log("$label — pas de marge dans l'image du décodeur $codecName (vérifié sur l'image) : " +
                "image affichée en entier, marge plus jamais masquée pour ce décodeur")
            return
        }
        // The codec is already known to have no margin, so the view's margin is reset for this
        // player as well.
        if (!released && NO_MARGIN.contains(codecName)) {
            view.setBufferMargin(1.0f, 1.0f)
        }
    }

    fun snapshot(): Bitmap? =
        // null si aucune image n'a encore été affichée ou si la capture échoue
        if (lastFrame > 0) try { view.snapshot() } catch (_: Exception) { null } else null

    val stageNow: String
        get() = stage

    val showing: Boolean
        get() = lastFrame > 0L

    // Used by externalExclusive() and makeRoomForExternal() to choose players that can give back a
    // non-big hardware decoder.
    private fun holdsSmallHw(): Boolean {
        if (released) return false
        val w = worker ?: return false
        return w.hwSmall()
    }

    // Marks the fallback as transient, so hardware can be regained later, and restarts on the main
    // thread; the new worker then goes to software.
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

    // Called from muteHw() when several players went mute together. The camera is not blamed, and
    // a hardware probe is scheduled HW_RETRY_MS (45 s by default) later, replacing any pending
    // one.
    internal fun markCommonStall() {
        softTransient = true
        main.post {
            if (released) return@post
            main.removeCallbacks(hwRetry)
            main.postDelayed(hwRetry, HW_RETRY_MS)
        }
    }

    // Brings the pending hardware probe forward to 3 s, but only while the current software
    // decoding is transient. It is called when the external consumer releases decoders or drops
    // exclusivity.
    internal fun retryHwSoon() {
        main.post {
            if (released) return@post
            if (!softTransient || worker?.isSoftNow() != true) return@post
            main.removeCallbacks(hwRetry)
            main.postDelayed(hwRetry, 3000)
        }
    }

    // Schedules the first hardware probe after configure() opened a transient software decoder;
    // the post keeps all hwRetry scheduling on the main thread.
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

    // Runs on the main thread every 3 s and returns at once until play() has set a URL.
    private fun check() {
        val currentUrl = url ?: return
        val now = System.currentTimeMillis()

        // Sans surface, rien ne pourra s'afficher : on la force
        // par un aller-retour de visibilité.
        val s = surface
        // With no surface, the timers only run while the view is attached, shown and laid out.
        // After 4 s, a single invisible/visible flip asks the view to create one. After 9 s a
        // status is shown, and the log fires only in the 9–12 s window, which is about once at a 3
        // s period.
        if (s == null) {
            if (!view.isAttachedToWindow || !view.isShown) {
                playRequested = now
                return
            }
            if (view.width == 0) {
                playRequested = now
                return
            }
            if (now - playRequested > 4000 && playRequested > 0 && !surfaceKick) {
                surfaceKick = true
                view.visibility = android.view.View.INVISIBLE
                main.post { view.visibility = android.view.View.VISIBLE }
                return
            }
            if (now - playRequested > 9000 && playRequested > 0) {
                showStatus(L.t("Surface vidéo indisponible"))
                if (now - playRequested < 12000) Diag.log(who() + " — surface vidéo jamais créée (affichage)")
            }
            return
        }
        // A surface exists, so a later loss may try the visibility flip again.
        surfaceKick = false

        val w = worker
        // Freeze log: one line once no frame has come for over 8 s, and one recovery line once
        // frames are again under 3 s old.
        if (lastFrame > 0 && w != null) {
            val freeze = now - lastFrame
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

        // Restart thresholds: a shown image frozen for 20 s, or no first image after 12 s in codec
        // start, 40 s in the codec queue, or 30 s in any other stage.
        val lastFrameFrozen = lastFrame > 0 && now - lastFrame > 20000
        val idleInStage = lastFrame == 0L && now - stageSince > if (stage.startsWith("démarrage du décodeur")) 12000L
            else if (stage.startsWith("file d'attente")) 40000L else 30000L

        if (w != null && (lastFrameFrozen || idleInStage)) {
            stuckCount++
            val why = if (lastFrameFrozen) "image figée depuis ${(now - lastFrame) / 1000} s (étape : $stage)"
                      else "bloqué ${(now - stageSince) / 1000} s à l'étape « $stage »"
            Diag.log("${who()} — CHIEN DE GARDE : $why — relance n°${stuckCount}")
            // Any stage naming the decoder (queue, start, release, closing the previous one)
            // counts as a decoder stage. Only a stuck open there adds the thread to stall tracking
            // and can switch the camera to software.
            val hw = stage.contains("décodeur")
            if (hw && idleInStage) {
                Diag.log("   fil bloqué (${if (w.wantsSoft()) "décodeur logiciel" else "décodeur matériel"}) : ${stackSummary(w)} · compteurs : matériel ${HW_ACTIVE.get()} (en libération ${HW_RELEASING.get()}) · logiciel ${SOFT_ACTIVE.get()} · ouverts ${ResourceMonitor.decoders.get()}")
                noteStall(w)
            }
            if (hw && !softDecoder && SOFT_ENABLED) {
                softDecoder = true
                softTransient = false
                softWhy = "décodeur matériel bloqué à l'ouverture (chien de garde)"
                if (!w.wantsSoft()) Diag.log("${who()} — décodeur matériel bloqué : bascule en décodage logiciel (processeur)")
            }
            // stuckCount is reset only by play(), so the third watchdog restart in decoder stages,
            // or a global stall, shows the message asking to restart the box.
            val lyingAndroid = hw && (stuckCount >= 3 || stalled())
            showStatus(if (lyingAndroid)
                L.t("Le décodeur vidéo de la box ne répond plus — redémarrez la box")
            else
                "${L.t("Bloqué")} : ${L.t(stage)} — ${L.t("relance…")}")
            // The worker is abandoned rather than joined: it may be blocked in the driver, and
            // must not touch stage or status if it ever returns. The restart is delayed 2 s and
            // dropped if play() changed the URL meanwhile.
            w.abandon()
            // Un fil qui ne se termine pas garde peut-être un décodeur : PlayerGuard le compte.
            STUCK.add(WeakReference(w))
            worker = null
            view.lastWorker = null
            lastFrame = 0
            main.postDelayed({ if (!released && this.url == currentUrl) restart() }, 2000)
        }
    }

    // Takes the parked codec out under the lock so only one caller closes it, then cancels its
    // timeout.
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
            // HW_RELEASING covers the close so openers wait for it. The permit is tried for 4 s,
            // and the close goes ahead without it. The decoder count and HW_BIG drop right after
            // the close; the hardware slot and HW_RELEASING are given back 700 ms later, with a
            // notifyAll to HW_LOCK waiters.
            HW_RELEASING.incrementAndGet()
            lastReleasingAt = SystemClock.elapsedRealtime()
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
            HW_TIMER.schedule(Runnable {
                hwDec(p.mime)
                HW_RELEASING.decrementAndGet()
                lastReleasingAt = SystemClock.elapsedRealtime()
                synchronized(HW_LOCK) { (HW_LOCK as java.lang.Object).notifyAll() }
            }, 700, TimeUnit.MILLISECONDS)
            // Logged once per label and reason.
            if (PARK_LOG.add(label + "|" + why))
                Diag.log("${who()} — décodeur gardé puis fermé ($why)")
        }.apply { name = "park-release"; isDaemon = true }.start()
    }

    internal fun markLagKeyOnly() {
        keyOnlyLagAt = System.currentTimeMillis()
    }

    // Resets every per-stream counter, including the retry budgets and the pacing anchor, then
    // starts through restart(); without a surface, playback waits for onSurfaceAvailable.
    fun play(url: String) {
        this.url = url
        surfaceKick = false
        showStatus(null)
        main.removeCallbacks(slowHint)
        main.postDelayed(slowHint, 8000)
        paceWall = 0
        playRequested = System.currentTimeMillis()
        lastFrame = 0
        stuckCount = 0
        earlyRetries = 0
        softOpenRetries = 0
        hwRetryChecks = 0
        hwRetries = 0
        setStage("préparation")
        restart()
    }

    // released is set first so every posted runnable and worker callback stops acting, and dead
    // references leave ALL at the same time. The worker is stopped without waiting, the parked
    // codec is closed on its own thread, and all handler callbacks (watchdog, probes, timeouts)
    // are dropped.
    override fun release() {
        Mesure.forget(label)
        released = true
        synchronized(ALL) {
            ALL.removeAll { it.get() == null || it.get() === this }
        }
        worker?.stopNow()
        releaseParked("lecteur fermé")
        main.removeCallbacksAndMessages(null)
    }

    private fun attach(s: Surface) {
        surface = s
        restart()
    }

    // Stops the current worker without waiting. The new one joins it through view.lastWorker for
    // up to 5 s before opening, so two codecs are not opened on the same surface at once.
    internal fun restart() {
        arrLast = 0; arrStallAt = 0; firstFrameAt = 0
        worker?.stopNow()
        worker = null
        stage = "préparation"
        stageSince = System.currentTimeMillis()
        val surface = this.surface ?: return
        val url = this.url ?: return
        if (released) return
        // During a global stall nothing starts; the probe thread restarts every player once the
        // box answers again.
        if (stalled()) {
            showStatus(L.t("Le décodeur vidéo de la box ne répond plus — redémarrez la box"))
            return
        }
        // && binds tighter than ||, so a worker starts unless all of these hold: software decoding
        // is wanted, the view uses a SurfaceView, the chip has the alignment defect and
        // textureForSoft() returns true.
        if (!softDecoder && !planSoft && !texSoft || !view.usesSurfaceView || !softAlignBug()
            || !view.textureForSoft()) {
            // prev is the view's last worker, which may belong to another player that used the
            // same view.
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

    // Returns true when the view may release the surface now. If the worker still holds a codec it
    // returns false, and the worker posts view.releaseSurface() after releaseCodec().
    override fun onSurfaceDestroyed(s: Surface): Boolean {
        val worker = this.worker
        this.worker = null
        surface = null
        return worker == null || worker.handOverAndStop()
    }

    internal fun who(): String = label.takeIf { it.isNotBlank() } ?: url?.let { Camera.masked(it) ?: "?" } ?: "?"

    private fun showStatus(msg: String?) {
        // An abandoned worker must no longer touch the UI.
        if (Thread.currentThread() is Worker && (Thread.currentThread() as Worker).isAbandoned()) return
        main.post {
            if (released) return@post
            status ?: return@post
            if (msg == null) { status.visibility = View.GONE }
            else { status.text = msg; status.visibility = View.VISIBLE }
        }
    }

    // Pace video at its REAL rate.
    private fun dueNs(ptsUs: Long): Long {
        val nowWall = System.nanoTime()
        if (paceWall == 0L) { paceWall = nowWall; pacePts = ptsUs }
        // Target render time = anchor + pts difference converted from µs to ns. Example: with
        // anchor pts 1 000 000 µs at wall W, pts 1 040 000 is due at W + 40 ms. A target over 2 s
        // ahead or over 1 s late becomes the new anchor and is rendered now.
        val due = paceWall + (ptsUs - pacePts) * 1_000L
        return if (due - nowWall > 2_000_000_000L || nowWall - due > 1_000_000_000L) {
            paceWall = nowWall; pacePts = ptsUs; nowWall
        } else due
    }

    // Hands the decoded size to the view on the main thread.
    private fun setVideoSize(w: Int, h: Int): Boolean {
        // Returns whether the post was queued, not whether the view applied the size.
        return main.post { view.setVideoSize(w, h) }
    }

    // failed() reads the flags: unsupported and encrypted end the retries, softOpen allows
    // SOFT_OPEN_RETRIES quick retries, and a plain exception backs off.
    private class DecoderException(
        message: String,
        /** La box ne décode pas ce flux (codec / dimension). */
        val unsupported: Boolean = false,
        /** Vidéo chiffrée par l'enregistreur. */
        val encrypted: Boolean = false,
        val softOpen: Boolean = false
    ) : Exception(message)

    /**
     * Fil de lecture d'un flux : session RTSP (SessionListener), décodeur sur [surface].
     * [prev] est le fil précédent de la même vue : il rend (ou garde) son décodeur avant
     * que celui-ci n'ouvre le sien sur la même surface.
     */
    inner class Worker(val url: String, private val surface: Surface, private val prev: Thread?) : Thread() {
        /**
         * Set by stopNow(), tooBig() and the Texture switch. Once it is true, run() neither
         * reports the failure nor schedules a retry of its own.
         */
        @Volatile var stopped = false
        @Volatile var marginReady = false   // livraison débloquée une fois la marge de tampon appliquée
        /** Fil lâché par le chien de garde : il n'écrit plus ni l'étape ni l'état de la case. */
        @Volatile var abandoned = false
        /** Ce fil compte dans HOST_LIVE (flux en cours sur l'enregistreur). */
        @Volatile var hostCounted = false
        /** Flux lu (principal, sous-flux ou autre), pour le profil des flux. */
        internal val streamKind: String by lazy(StreamKind(this@CamPlayer, this))
        @Volatile private var client: RtspClient? = null
        // Surface rendue par la vue pendant la lecture : libérée quand le décodeur l'a lâchée.
        @Volatile private var handedOver = false
        // Marge posée pour le décodeur logiciel (1 = aucune), vérifiée sur la première image.
        @Volatile private var margin = 1f
        /**
         * Software intent captured when the worker is created; later changes to softDecoder or
         * planSoft do not alter wantsSoft() for this worker.
         */
        private val soft0 = softDecoder || planSoft
        /**
         * codecHw means the codec holds a counted hardware slot. codecGood becomes true on each
         * rendered frame and is required for parking. parkW and parkH hold the configured size, 0
         * until configure() sets them.
         */
        @Volatile private var codec: MediaCodec? = null
        @Volatile internal var codecIsSoft = false
        @Volatile internal var codecH265 = false
        private var codecSoftFull = false
        @Volatile private var codecGood = false
        @Volatile private var codecHw = false
        @Volatile private var parkW = 0
        @Volatile private var parkH = 0

        init { name = "cam-$label"; isDaemon = true }

        fun isAbandoned() = abandoned

        /** Lâché par le chien de garde : son décodeur n'est plus sûr, il ne sera pas gardé. */
        fun abandon() { abandoned = true; codecGood = false; stopNow() }

        /** Arrêt sans attente : la session est coupée, le fil se termine de lui-même. */
        fun stopNow() {
            // Closing the client ends the session loop, and the interrupt breaks any sleep or wait
            // inside configure().
            stopped = true
            client?.close()
            interrupt()
        }

        /**
         * La vue perd la surface : arrêt du fil. true = la surface peut être libérée tout de
         * suite (aucun décodeur dessus) ; false = elle le sera quand le décodeur l'aura lâchée.
         */
        fun handOverAndStop(): Boolean {
            // True only when no codec is open, so the view can drop the surface at once.
            handedOver = true
            stopNow()
            return codec == null
        }

        /**
         * Empty when no codec is open; hwRetry and the external-consumer functions treat that as
         * nothing to move.
         */
        fun mimeNow(): String = if (codec == null) "" else if (codecH265) "video/hevc" else "video/avc"

        fun isSoftNow() = codec != null && codecIsSoft

        fun wantsSoft() = soft0 || codecIsSoft

        fun hwSmall() = codec != null && codecHw && !codecBig

        /** Hôte de l'URL (enregistreur) : compte des flux simultanés par appareil. */
        fun hostKey(): String = url.substringAfter("://").substringBefore('/').substringAfterLast('@').substringBefore(':')

        override fun run() {
            // Waits up to 5 s for the previous worker to close its codec. An interrupt here means
            // this worker was stopped, so it exits with no session and no retry.
            if (prev != null && prev !== this) try { prev.join(5000) } catch (_: InterruptedException) { return }
            if (stopped) return
            // Holders shared with the SessionListener: the finally block reads gotAudio, and the
            // clock state lasts for this session only.
            val gotAudio = Ref.BooleanRef()
            val decoder = Ref.ObjectRef<Decoder>()
            val firstTs = Ref.LongRef().apply { element = -1L }
            val clockLastTs = Ref.LongRef().apply { element = -1L }
            val clockAcc = Ref.LongRef()
            val lastClock = Ref.LongRef().apply { element = -1L }
            var retryMs = -1L   // relance après la fin de ce fil ; -1 = aucune
            try {
                val c = RtspClient(url)
                client = c
                // When c.run returns while the worker is not stopped, the session is treated as
                // ended by the camera and retried with back-off.
                if (!stopped) c.run(SessionListener(this, gotAudio, this@CamPlayer, decoder, c, firstTs, clockLastTs, clockAcc, lastClock))
                if (!stopped) {
                    Diag.log("${who()} — flux terminé par la caméra : reconnexion")
                    showStatus(L.t("Flux coupé par la caméra — reconnexion…"))
                    retryMs = retryDelay()
                }
            } catch (e: Exception) {
                if (!stopped) retryMs = failed(e)
            } finally {
                // Cleanup order: the client closes before the codec is released or parked, and the
                // surface goes back to the view only after that. A retry runs only if this worker
                // is still the player's current one when the delay expires.
                client?.close()
                releaseCodec()
                if (gotAudio.element) audioOut?.let { audioOut = null; it.release() }
                if (hostCounted) { hostCounted = false; hostLive(hostKey(), -1) }
                if (handedOver) main.post { view.releaseSurface(surface) }
                // Échec définitif : le chien de garde ne relance pas ce fil.
                if (!stopped && retryMs < 0) main.post { if (worker === this) worker = null }
                if (retryMs >= 0) main.postDelayed({ if (!released && worker === this) restart() }, retryMs)
            }
        }

        /** Avant la première image, les relances s'espacent : 1, 2, 4, 8, 16 puis 30 s. */
        private fun retryDelay(): Long = (1000L shl earlyRetries++.coerceAtMost(5)).coerceAtMost(30_000L)

        /** Échec de la session : message de la case, rappels du lecteur ; rend le délai de relance, -1 sans relance. */
        private fun failed(e: Exception): Long {
            val msg = e.message ?: e.javaClass.simpleName
            Diag.log("${who()} — lecture interrompue : $msg")
            when (e) {
                is DecoderException -> {
                    // Unsupported stream: shown, reported through onUnsupported, and not retried.
                    if (e.unsupported) {
                        showStatus(L.t(msg))
                        main.post { if (!released) onUnsupported?.invoke(msg) }
                        return -1
                    }
                    if (e.encrypted) { showStatus(L.t(ENCRYPTED_MSG)); return -1 }
                    // A software open failure is retried after 500 ms, up to SOFT_OPEN_RETRIES
                    // times per play(), then falls through to the normal handling.
                    if (e.softOpen && softOpenRetries++ < SOFT_OPEN_RETRIES) return SOFT_OPEN_RETRY_MS
                    // quickRetry is set when the decoder has just switched to software; it retries
                    // at once, and only once.
                    if (quickRetry) { quickRetry = false; return 0 }
                    showStatus(L.t(msg))
                }
                is RtspException -> {
                    // RTSP refusal: the code goes to onRtspRefused, a busy refusal records the
                    // recorder's stream limit, and an authentication failure is not retried.
                    if (e.code > 0) main.post { if (!released) onRtspRefused?.invoke(e.code) }
                    if (e.busy) noteHostLimit(hostKey(), e.code)
                    showStatus(when {
                        e.code == 404 -> L.t("Flux introuvable (404) — vérifiez le canal / l'URL")
                        e.busy -> L.t("L'enregistreur refuse ce flux")
                        else -> L.t(msg)
                    })
                    if (e.authFailed) return -1
                }
                is ConnectException, is SocketTimeoutException, is NoRouteToHostException, is UnknownHostException -> {
                    // A refused TCP connection is also treated as a sign that the recorder reached
                    // its stream limit.
                    if (e is ConnectException) noteHostLimit(hostKey(), 0)
                    showStatus(L.t("Caméra injoignable — nouvelle tentative…"))
                }
                is EOFException -> showStatus(L.t("Flux coupé par la caméra — reconnexion…"))
                is IllegalStateException -> showStatus(L.t("Erreur du décodeur vidéo — reconnexion…"))
                else -> showStatus(L.t("Reconnexion…"))
            }
            // Back-off before the first image: 1, 2, 4, 8, 16 s, then 32 s capped to 30 s from the
            // sixth failure on, since earlyRetries is read before its increment and clamped to 5.
            return retryDelay()
        }
        private fun releaseCodec() {
            // Fields are copied first because they are cleared below, while the delayed slot
            // return still needs the MIME type.
            val codec = this.codec ?: return
            val codecIsSoft = this.codecIsSoft
            val codecHw = this.codecHw
            val mime = if (codecH265) "video/hevc" else "video/avc"
            // Explains why an otherwise parkable hardware codec is closed, once per label and
            // reason.
            if (PARK_ENABLED && codecHw && !codecIsSoft && !released) {
                val reason = when {
                    !codecGood -> "aucune image ou erreur du décodeur"
                    keyOnly -> "images clés seulement"
                    parkW <= 0 -> "taille inconnue"
                    !surface.isValid -> "surface fermée"
                    else -> null
                }
                // Chaque raison n'est journalisée qu'une fois par cellule.
                if (reason != null && PARK_LOG.add("$label|non:$reason")) {
                    Diag.log("${who()} — décodeur matériel non gardé ($reason) : fermeture normale")
                }
            }
            // Parking: the codec is flushed under the open permit and kept with its surface for
            // PARK_MS. The interrupt flag set by stopNow() is cleared first, so the timed acquire
            // does not fail at once, and it is restored afterwards. A failed flush falls through
            // to a normal close.
            if (PARK_ENABLED && codecHw && !codecIsSoft && codecGood &&
                !released && !keyOnly && parkW > 0 && surface.isValid
            ) {
                val interrupted = Thread.interrupted()
                val acquired = try {
                    CODEC_OPEN.tryAcquire(4L, TimeUnit.SECONDS)
                } catch (_: InterruptedException) {
                    false
                }
                val flushed = try {
                    codec.flush()
                    true
                } catch (_: Throwable) {
                    false
                } finally {
                    if (acquired) CODEC_OPEN.release()
                }
                if (flushed) {
                    // Closes any earlier parked codec first, so a player keeps at most one.
                    releaseParked("remplacé")
                    synchronized(parkLock) {
                        parked = Parked(codec, mime, parkW, parkH, codecBig, surface, SystemClock.elapsedRealtime())
                    }
                    // Le créneau « grand décodeur » reste compté pour le décodeur gardé.
                    if (codecBig) {
                        codecBig = false
                    }
                    this.codec = null
                    this.codecHw = false
                    codecGood = false
                    main.removeCallbacks(parkTimeout)
                    main.postDelayed(parkTimeout, PARK_MS)
                    PARKS.incrementAndGet()
                    if (interrupted) interrupt()
                    return
                }
                if (interrupted) interrupt()
            }
            // Normal close: HW_RELEASING rises now so openers wait; the legacy test mode returns
            // the slot at once instead.
            if (codecHw) {
                if (testLegacyRelease) {
                    hwDec(mime)
                } else {
                    HW_RELEASING.incrementAndGet()
                }
                lastReleasingAt = SystemClock.elapsedRealtime()
            }
            val interrupted = Thread.interrupted()
            setStage("libération du décodeur")
            // The permit is tried for 4 s; stop and release run even without it.
            val acquired = if (!testLegacyRelease) {
                try {
                    CODEC_OPEN.tryAcquire(4L, TimeUnit.SECONDS)
                } catch (_: InterruptedException) {
                    false
                }
            } else {
                false
            }
            val start = System.currentTimeMillis()
            try {
                if (!codecIsSoft) {
                    testReleaseHook?.invoke()
                }
                try {
                    codec.stop()
                } catch (_: Exception) {
                }
                try {
                    codec.release()
                } catch (_: Exception) {
                }
            } finally {
                if (acquired) CODEC_OPEN.release()
            }
            val elapsed = System.currentTimeMillis() - start
            if (elapsed > 3000L) {
                Diag.log(
                    "${who()} — fermeture du décodeur ${if (codecIsSoft) "logiciel" else "matériel"} lente : ${elapsed / 1000} s"
                )
            }
            this.codec = null
            // Counters taken in configure() are returned here even when the open failed, because
            // configure() assigns codec and codecHw before configuring.
            ResourceMonitor.decoders.decrementAndGet()
            if (codecIsSoft) {
                this.codecIsSoft = false
                SOFT_ACTIVE.decrementAndGet()
            }
            if (codecSoftFull) {
                codecSoftFull = false
                SOFT_FULL.decrementAndGet()
            }
            if (codecBig) {
                codecBig = false
                HW_BIG.decrementAndGet()
            }
            // The hardware slot comes back 700 ms after release, and only then are HW_LOCK waiters
            // woken.
            if (codecHw) {
                this.codecHw = false
                if (!testLegacyRelease) {
                    // Le décompte matériel n'est rendu que 700 ms après la libération.
                    HW_TIMER.schedule(Runnable {
                        hwDec(mime)
                        HW_RELEASING.decrementAndGet()
                        lastReleasingAt = SystemClock.elapsedRealtime()
                        synchronized(HW_LOCK) {
                            (HW_LOCK as java.lang.Object).notifyAll()
                        }
                    }, 700L, TimeUnit.MILLISECONDS)
                }
            }
            if (interrupted) interrupt()
        }

        /**
         * One Decoder per video track, created by SessionListener.onTrack and given one access
         * unit at a time through feed(). The codec is configured lazily, on the first key frame
         * that comes with all parameter sets.
         */
        inner class Decoder(private val track: VideoTrack) {
            /**
             * encryptedSuspect and garbledSps are set when the stream SPS is unreadable but the
             * SDP one is fine; they only change the outcome of the 12 s no-render timeout.
             */
            private var encryptedSuspect = false
            /**
             * extTs is the running RTP timestamp with 32-bit wraps unfolded; the first unit maps
             * to pts 0.
             */
            private var extTs = 0L
            private var firstFrame = false
            private var garbledSps: ByteArray? = null
            private var height = 0
            private var lastRender = System.currentTimeMillis()
            /** Les paramètres (VPS/SPS/PPS) de chaque unité d'accès sont réécrits avant le décodeur. */
            private var paramOverride = false
            private var pps: ByteArray? = null
            private var sps: ByteArray? = null
            private var spsLogged = false
            private var started = false
            // Statistiques 2 s (trafic réseau / débit perçu)
            private var statsBytes = 0L
            private var statsFrames = 0
            /** IPS = images ENTRANTES/s (coté réseau, avant le décodeur). */
            private var statsIn = 0
            private var vps: ByteArray? = null
            /**
             * waitKey is true at the start and after a dropped unit or a hold: units are skipped
             * until the next key frame.
             */
            private var waitKey = true
            private var width = 0
            val h265 = track.codec == Codec.H265
            private var lastTs = -1L
            private val info = MediaCodec.BufferInfo()
            /**
             * Result of findSupport(). When false, open failures and early decode failures count
             * as unsupported (no retry) rather than transient.
             */
            private var sizeChecked = false
            private val sessionStart = System.currentTimeMillis()
            private var statsT0 = System.currentTimeMillis()
            init {
                for (param in track.sdpParams) {
                    storeParam(param)
                }
            }

            /**
             * H.265 type is bits 1–6 of the first header byte, H.264 the low 5 bits: 0x40 gives 32
             * (VPS) and 0x67 gives 7 (SPS).
             */
            private fun nalType(nal: ByteArray): Int =
                if (h265) (nal[0].toInt() shr 1) and 0x3f else nal[0].toInt() and 0x1f

            /**
             * Later copies replace earlier ones, so the most recent parameter sets win; empty
             * units are ignored.
             */
            private fun storeParam(nal: ByteArray) {
                if (nal.isEmpty()) return
                val type = nalType(nal)
                if (h265) {
                    when (type) {
                        32 -> vps = nal
                        33 -> sps = nal
                        34 -> pps = nal
                    }
                } else {
                    when (type) {
                        7 -> sps = nal
                        8 -> pps = nal
                    }
                }
            }

            /**
             * Retire les paramètres (VPS/SPS/PPS) de l'unité d'accès et, sur une image
             * clé, les remplace par ceux mémorisés.
             */
            @Throws(IOException::class)
            private fun fixParams(au: ByteArray, types: IntArray): ByteArray {
                // Example for H.264: key AU [SPS', PPS', IDR] becomes [stored SPS, stored PPS,
                // IDR]. A non-key AU carrying parameters loses them, and a non-key AU without any
                // is returned unchanged.
                val param = { type: Int -> if (h265) type in 32..34 else type == 7 || type == 8 }
                if (types.none { param(it) } && !isKey(types)) return au
                val rest = splitNals(au).filter { it.isNotEmpty() && !param(nalType(it)) }
                val params = if (!isKey(types)) emptyList()
                else if (h265) listOfNotNull(vps, sps, pps)
                else listOfNotNull(sps, pps)
                return annexB(*(params + rest).toTypedArray())
            }

            /**
             * Key frames are H.265 types 16–21 (IRAP) and H.264 type 5 (IDR).
             */
            private fun isKey(types: IntArray): Boolean =
                if (h265) types.any { it in 16..21 } else types.any { it == 5 }

            fun feed(au: ByteArray, types: IntArray, ts: Long) {
                val now = System.currentTimeMillis()
                statsBytes += au.size
                ResourceMonitor.netBytes.addAndGet(au.size.toLong())
                // Before the codec exists, parameter sets are collected from every unit, and
                // nothing is decoded until a key frame arrives with SPS and PPS (plus VPS for
                // H.265). If that takes over 25 s from the Decoder's creation, a plain
                // DecoderException makes run() retry with back-off.
                if (!started) {
                    // Unités de paramètres : VPS/SPS/PPS en H.265, SPS/PPS en H.264.
                    if (types.any { if (h265) it in 32..34 else (it == 7 || it == 8) }) {
                        for (nal in splitNals(au)) storeParam(nal)
                    }
                    if (!isKey(types) || sps == null || pps == null || h265 && vps == null) {
                        if (stage != "attente d'une image-clé") setStage("attente d'une image-clé")
                        if (now - sessionStart > 25000L) {
                            throw DecoderException("Aucune image-clé reçue en 25 s — vérifiez l'intervalle d'images-clés (I-frame) de la caméra")
                        }
                        return
                    }
                    setStage("démarrage du décodeur vidéo (${codecName()})")
                    configure()
                    setStage("décodage des premières images")
                    started = true
                    // lastRender restarts here, so the 6 s mute and 12 s no-render timers count
                    // from the codec start.
                    lastRender = now
                }
                if (holdUntil > now) {
                    waitKey = true
                    lagRetry = true
                    lastKeyAt = 0L
                    return
                }
                if (waitKey) {
                    if (!isKey(types)) return
                    waitKey = false
                }
                if (isKey(types)) {
                    // An arrival gap after the previous key frame would inflate the interval, so
                    // that measurement is skipped.
                    if (lastKeyAt > 0L && arrGapAt > lastKeyAt) lastKeyAt = 0L
                    if (lastKeyAt > 0L) {
                        // Moyenne glissante de l'intervalle entre images clés
                        val gap = now - lastKeyAt
                        gopMs = if (gopMs != 0L) (gopMs * 3 + gap) / 4 else gap
                        if (!gopLogged && gopMs > 2500L) {
                            gopLogged = true
                            Diag.log("${who()} — une image clé toutes les ${"%.1f".format(gopMs / 1000.0)} s (Smart Codec / H.265+ ?) : démarrage et mode « images clés » lents")
                        }
                    }
                    lastKeyAt = now
                }
                // Lag-induced key-only mode ends on a key frame once keyOnlyRetryMs has elapsed;
                // lagRetry makes lagCheck measure afresh.
                if (keyOnly && keyOnlyLagAt > 0L && now - keyOnlyLagAt > keyOnlyRetryMs && isKey(types)) {
                    keyOnly = false
                    keyOnlyLagAt = 0L
                    lagRetry = true
                    // The retry delay doubles up to a 300 s cap: 60, 120, 240, then 300 s.
                    keyOnlyRetryMs = (keyOnlyRetryMs * 2).coerceAtMost(300000L)
                    Diag.log("${who()} — nouvel essai du direct complet (après images clés seulement)")
                }
                if (keyOnly && !isKey(types)) return
                statsIn++
                val data = if (paramOverride) fixParams(au, types) else au
                try {
                    queue(data, ts)
                    drain()
                } catch (e: IllegalStateException) {
                    // An IllegalStateException before any frame, on a size the box did not
                    // announce, is not retried: tooBig() runs when onTooBig is set, otherwise an
                    // unsupported DecoderException is thrown. In the other cases it propagates and
                    // run() retries.
                    if (sizeChecked || firstFrame) throw e
                    if (onTooBig != null) tooBig("flux trop grand pour le décodeur de la box")
                    throw DecoderException(
                        "Cette box ne décode pas le ${codecName()} ${width}×$height — utilisez le flux secondaire",
                        unsupported = true
                    )
                }
                stats(now)
                // No frame rendered for 12 s: reported as encrypted video when the SPS looked
                // garbled, as unsupported when the size was not announced, and otherwise as a
                // frozen decoder retried with back-off.
                val lastRender = this.lastRender
                if (now - lastRender > 12000L && encryptedSuspect) {
                    if (!encryptedLogged.getAndSet(true)) {
                        Diag.log("${who()} — VIDÉO CHIFFRÉE par l'enregistreur : le flux arrive mais son contenu est brouillé (SPS "
                            + garbledSps?.take(8)?.joinToString("") { "%02x".format(it) }
                            + "…). Hikvision : désactivez « Chiffrement vidéo » dans l'appli Hik-Connect (réglages de l'appareil) ou dans l'enregistreur (Réseau → Paramètres avancés → Accès plateforme).")
                    }
                    throw DecoderException(
                        "Vidéo chiffrée par l'enregistreur (Hik-Connect) — désactivez le chiffrement vidéo",
                        encrypted = true
                    )
                }
                if (now - lastRender > 12000L) {
                    throw DecoderException(
                        if (!sizeChecked) "Cette box ne semble pas décoder ce flux ${codecName()} ${width}×$height — utilisez le flux secondaire"
                        else "Image figée (décodeur) — reconnexion…",
                        unsupported = !sizeChecked
                    )
                }
            }

            private fun codecName() = if (h265) "H.265" else "H.264"

            /** Toutes les 2 s : débit, images/s entrantes et décodées, remontés à la case,
             *  au profil du flux et aux mesures. */
            private fun stats(now: Long) {
                // Over a window of at least 2 s: 50 frames and 1 000 000 bytes in 2000 ms give 25
                // fps and 8 000 000 / 2000 / 1000 = 4 Mb/s. ips counts units entering feed(); fps
                // counts frames rendered.
                val dt = now - statsT0
                if (dt < 2000) return
                val fps = statsFrames * 1000.0 / dt
                val mbps = statsBytes * 8.0 / dt / 1000.0
                val ips = statsIn * 1000.0 / dt
                statsIn = 0
                val h265 = this.h265
                val width = this.width
                val height = this.height
                main.post { if (!released) onStats?.invoke(h265, width, height, ips, fps, mbps) }
                // Le profil du flux n'est pas nourri en mode images clés.
                if (!keyOnly) StreamProfiles.recordCam(label, streamKind, h265, width, height, ips, mbps, gopMs, if (codecIsSoft) "logiciel" else "matériel")
                Mesure.stream(label, "${codecName()} ${width}×$height · ${when { keyOnly -> "images clés"; codecIsSoft -> "logiciel"; else -> "matériel" }}${if (gopMs > 0) " · clé ${"%.1f".format(Locale.FRANCE, gopMs / 1000.0)} s" else ""}", ips, fps, mbps)
                val info = "%s %d×%d · %.0f i/s · %.1f Mb/s".format(Locale.FRANCE, codecName(), width, height, fps, mbps)
                statsT0 = now; statsBytes = 0; statsFrames = 0
                main.post { if (!released) onInfo?.invoke(info) }
            }

            /** Le décodeur sait-il décoder cette dimension ? Résultat mis en cache par
             *  (type MIME, largeur, hauteur). */
            private fun findSupport(mime: String, w: Int, h: Int): Boolean {
                // Keyed by MIME type and size in the file-level supportCache shared by all
                // players, so MediaCodecList is queried once per combination.
                val key = "$mime $w $h"
                return supportCache.getOrPut(key) { findSupportUncached(mime, w, h) }
            }

            /** Faute de réponse de la liste des codecs, la dimension est supposée décodable. */
            private fun findSupportUncached(mime: String, w: Int, h: Int): Boolean {
                // True if any decoder of the MIME type reports the size as supported. An error
                // while listing codecs returns true, so the open is still attempted.
                try {
                    for (mi in MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos) {
                        if (mi.isEncoder) continue
                        if (!mi.supportedTypes.any { it.equals(mime, true) }) continue
                        val ok = try {
                            mi.getCapabilitiesForType(mime).videoCapabilities?.isSizeSupported(w, h) ?: false
                        } catch (_: Exception) { false }
                        if (ok) return true
                    }
                    return false
                } catch (_: Exception) {}
                return true
            }

            /**
             * Above 2.1 M pixels: 1920×1080 (2 073 600) is not big, 2560×1440 (3 686 400) is.
             */
            private fun isBig() = width * height > 2_100_000
            /**
             * A big stream gets its own MUTE_HW key, so a mute on the main stream does not force
             * software for the camera's sub-stream.
             */
            private fun muteKey() = label + if (isBig()) "#4K" else ""

            /** Flux trop lourd : journalise, note la raison, prévient la case et arrête le worker. */
            private fun tooBig(why: String): Nothing {
                // stopped is set before throwing, so run() neither calls failed() nor schedules a
                // retry.
                Diag.log("${who()} — $why pour ${codecName()} ${width}×$height : la case repasse au flux secondaire")
                tooBigWhy = (if (!sizeChecked) "$why " else "") + "${codecName()} ${width}×$height"
                val onTooBig = onTooBig
                main.post { if (!released) onTooBig?.invoke() }
                stopped = true
                throw DecoderException("Flux trop lourd pour la box — flux secondaire…")
            }

            @Throws(DecoderException::class, IOException::class, InterruptedException::class)
            private fun configure() {
                // Steps: find the frame size, reuse a parked codec if it matches, wait for
                // hardware room and the open permit, choose hardware, software or key frames only,
                // then create, configure and start the codec on the surface.
                val mime = if (h265) "video/hevc" else "video/avc"
                codecH265 = h265
                var dims = Sps.size(track.codec, sps!!)
                // If the stream SPS is unreadable or outside 16..8192, the SDP SPS and PPS replace
                // it and paramOverride rewrites every key frame. If neither is usable, 1920×1080
                // is assumed and the stream's own parameters are kept.
                if (!configureOk(dims)) {
                    // SPS du flux illisible : taille prise dans le SPS du SDP, sinon 1920×1080 par défaut
                    val sdpSps = track.sdpParams.firstOrNull { it.isNotEmpty() && (nalType(it) == if (h265) 33 else 7) }
                    val sdpDims = if (sdpSps != null) Sps.size(track.codec, sdpSps) else null
                    if (configureOk(sdpDims)) {
                        // The stream SPS is garbled while the SDP one parses, so the stream is
                        // suspected to be encrypted.
                        if (Sps.garbled(track.codec, sps!!)) {
                            // SPS du SDP lisible mais celui du flux brouillé : flux peut-être chiffré
                            encryptedSuspect = true
                            garbledSps = sps
                        }
                    }
                    if (!spsLogged) {
                        spsLogged = true
                        Diag.log("${who()} — SPS du flux illisible (${dims?.let { "${it.first}×${it.second}" } ?: "?"}, ${sps!!.take(24).joinToString("") { "%02X".format(it) }}) → ${if (configureOk(sdpDims)) "taille du SDP ${sdpDims!!.first}×${sdpDims.second}" else "1920×1080 par défaut"}")
                    }
                    if (configureOk(sdpDims)) {
                        dims = sdpDims
                        sps = sdpSps
                        paramOverride = true
                        pps = track.sdpParams.firstOrNull { it.isNotEmpty() && (nalType(it) == if (h265) 34 else 8) } ?: pps
                    } else dims = Pair(1920, 1080)
                }
                width = dims!!.first
                height = dims.second
                // décodeur matériel déjà resté muet sur cette caméra : logiciel d'emblée
                if (!softDecoder && SOFT_ENABLED && label.isNotEmpty() && MUTE_HW.contains(muteKey())) {
                    softDecoder = true
                    softWhy = "décodeur matériel resté muet plus tôt sur cette caméra"
                }
                // A big stream that would have to go to software is handed to onTooBig instead.
                if (isBig() && onTooBig != null && softDecoder) tooBig("décodeur matériel indisponible")
                sizeChecked = findSupport(mime, width, height)
                if (!sizeChecked) Diag.log("${who()} — la box annonce ne pas supporter ${codecName()} ${width}×$height, essai quand même")
                // Max input size is 3/4 of a frame's pixels, bounded to 1 MiB..4 MiB: 1920×1080
                // gives 1 555 200 bytes and is kept, while 640×360 gives 172 800 and is raised to
                // 1 048 576.
                val fmt = MediaFormat.createVideoFormat(mime, width, height)
                if (h265) {
                    // HEVC : VPS + SPS + PPS ensemble dans csd-0
                    fmt.setByteBuffer("csd-0", ByteBuffer.wrap(annexB(vps!!, sps!!, pps!!)))
                } else {
                    fmt.setByteBuffer("csd-0", ByteBuffer.wrap(annexB(sps!!)))
                    fmt.setByteBuffer("csd-1", ByteBuffer.wrap(annexB(pps!!)))
                }
                // borne de taille d'entrée proportionnelle au cadre
                fmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, (width * height * 3 / 4).coerceIn(1048576, 4194304))
                if (Build.VERSION.SDK_INT >= 23) {
                    // vignettes : priorité « au mieux », cadencées à la fréquence annoncée ; plein écran : temps réel
                    fmt.setInteger(MediaFormat.KEY_PRIORITY, if (tile) 1 else 0)
                    if (tile && expectedFps > 0) fmt.setFloat(MediaFormat.KEY_OPERATING_RATE, expectedFps.toFloat().coerceIn(1f, 60f))
                    if (!prioLogged) {
                        prioLogged = true
                        Diag.log("Priorités de décodeurs : vignettes « au mieux » (cadence annoncée), plein écran « temps réel »")
                    }
                }
                if (stalled()) throw DecoderException("Le décodeur vidéo de la box ne répond plus — redémarrez la box", false, false, false)
                // décodeur matériel gardé par un lecteur précédent : repris tel quel si format et surface concordent
                val kept: Parked? = synchronized(parkLock) { parked }
                // Reuse requires the same MIME type, size and surface object, a valid surface,
                // hardware intent, and no exclusive claim by the external consumer on this MIME
                // type for a non-big stream.
                val reuse = kept != null && kept.mime == mime
                        && kept.w == width && kept.h == height
                        && kept.surface === surface && surface.isValid
                        && !softDecoder && !planSoft && !forceKeyOnly
                        && !(tvOnly(mime) && !isBig())
                if (reuse && kept != null) {
                    // Compare-and-clear under the lock: if releaseParked() or the timeout has
                    // taken the codec meanwhile, a new one is opened instead.
                    val taken = synchronized(parkLock) { (parked === kept).also { if (it) parked = null } }
                    if (taken) {
                        main.removeCallbacks(parkTimeout)
                        codec = kept.mc
                        codecIsSoft = false
                        codecHw = true
                        codecGood = true
                        if (kept.big) codecBig = true
                        parkW = width
                        parkH = height
                        marginReady = true
                        REUSES.incrementAndGet()
                        // A reused codec keeps its hardware and big counts, needs no permit or
                        // margin, and was flushed when parked, so decoding resumes at the next key
                        // frame.
                        setVideoSize(width, height)
                        val now = SystemClock.elapsedRealtime()
                        if (now - reuseLogged > 30_000) {
                            reuseLogged = now
                            Diag.log("${who()} — décodeur matériel gardé et repris : ${codecName()} ${width}×$height (aucune ouverture sur le pilote)")
                        }
                        return
                    }
                } else if (kept != null) {
                    // décodeur gardé mais inapte : libéré
                    val why = if (kept.mime != mime || kept.w != width || kept.h != height)
                        "autre format" else "autre surface ou décodage logiciel"
                    releaseParked(why)
                }
                parkW = width
                parkH = height
                // ouvertures de décodeurs une à une (sémaphore CODEC_OPEN), attente bornée à 12 s
                val waitStart = System.currentTimeMillis()
                val setWait = stage
                // stage is written directly, so stageSince still counts from the decoder-start
                // stage while the watchdog allows 40 s under the queue prefix.
                if (!testNoSerialize) stage = "file d'attente du décodeur"
                if (!softDecoder && !planSoft) preWaitHw(mime)
                // gros flux : on attend (borné) que les décodeurs précédents soient fermés
                if (isBig() && !softDecoder && !planSoft
                    && (HW_BIG.get() > 0 || HW_RELEASING.get() > 0)) {
                    // Big stream: polls every 60 ms, up to BIG_CLOSE_WAIT_MS (20 s), until no big
                    // codec is open and no close is pending. It adds 250 ms when no big codec
                    // remains, and opens anyway on timeout.
                    val rqAt = System.currentTimeMillis()
                    stage = "fermeture du décodeur précédent"
                    while (!stopped && (HW_BIG.get() > 0 || HW_RELEASING.get() > 0) && System.currentTimeMillis() - rqAt < BIG_CLOSE_WAIT_MS)
                        try { sleep(60) } catch (e: InterruptedException) { currentThread().interrupt(); break }
                    if (!stopped && HW_BIG.get() == 0) try { sleep(250) } catch (e: InterruptedException) { currentThread().interrupt() }
                    val waited = System.currentTimeMillis() - rqAt
                    Diag.log("${who()} — gros flux : attente de la fermeture des décodeurs précédents (${waited} ms)${if (waited > 3000) " — fermeture lente du pilote de la box" else ""}${if (HW_RELEASING.get() > 0 || HW_BIG.get() > 0) " · attente dépassée, ouverture quand même" else ""}")
                }
                // Opens are serialized through the fair permit; after 12 s the open goes ahead
                // without it. The finally block below releases the permit on every exit, including
                // the tooBig and Texture throws.
                var permitHeld = if (testNoSerialize) false else CODEC_OPEN.tryAcquire(12, TimeUnit.SECONDS)
                // fermetures matérielles en cours : le permis est rendu et repris jusqu'à leur fin (borné)
                if (permitHeld && !softDecoder && !planSoft && CLOSE_WAIT_MS > 0 && HW_RELEASING.get() > 0) {
                    // While hardware closes are pending, the permit is given back and retaken
                    // after each wait of up to 100 ms, for up to CLOSE_WAIT_MS, so the closing
                    // threads can get it. If it cannot be retaken, a stopped or interrupted worker
                    // aborts with InterruptedIOException.
                    val rqAt = SystemClock.elapsedRealtime()
                    while (permitHeld && !stopped && HW_RELEASING.get() > 0 && SystemClock.elapsedRealtime() - rqAt < CLOSE_WAIT_MS) {
                        CODEC_OPEN.release()
                        try { synchronized(HW_LOCK) { (HW_LOCK as java.lang.Object).wait(100) } }
                        catch (e: InterruptedException) { currentThread().interrupt() }
                        permitHeld = try { CODEC_OPEN.tryAcquire(12, TimeUnit.SECONDS) } catch (e: InterruptedException) { currentThread().interrupt(); false }
                        if (Thread.currentThread().isInterrupted) break
                    }
                    if (!permitHeld) {
                        if (stopped || Thread.currentThread().isInterrupted)
                            throw InterruptedIOException("ouverture annulée (lecteur arrêté)")
                        if (!permitHeld) try { permitHeld = CODEC_OPEN.tryAcquire(12, TimeUnit.SECONDS) } catch (e: InterruptedException) { /* arrêt → sortie juste après */ }
                        if (!permitHeld && stopped)
                            throw InterruptedIOException("ouverture annulée (lecteur arrêté)")
                    }
                    val drainWaited = SystemClock.elapsedRealtime() - rqAt
                    val nowRt = SystemClock.elapsedRealtime()
                    if (drainWaited > 300 && nowRt - closeWaitLogged > 10_000) {
                        closeWaitLogged = nowRt
                        val waited = String.format(Locale.FRANCE, "%.1f", drainWaited / 1000.0)
                        Diag.log("${who()} — ouverture retenue $waited s : l'écran précédent fermait ses décodeurs (pilote de la box)")
                    }
                }
                if (!testNoSerialize) stage = setWait
                if (!permitHeld && !testNoSerialize) Diag.log("${who()} — ouverture du décodeur : attente de 12 s dépassée, on force")
                val waitedMs = System.currentTimeMillis() - waitStart
                if (waitedMs > 1500) Diag.log("${who()} — ouverture du décodeur différée de ${waitedMs / 1000} s (un autre s'ouvrait)")
                var compSoft = false   // ce décodeur est-il logiciel ?
                var compHW = false     // décodeur matériel compté, rendu par hwDec
                try {
                    try {
                        // willSoft gathers every reason to avoid hardware. A hardware slot is
                        // reserved only when the limit is known (1..64), waiting up to
                        // HW_RELEASE_WAIT_MS while closes are pending.
                        val hwLimit = hardwareLimit()
                        val tvLimited = tvOnly(mime) && !isBig()
                        if (tvLimited && !softDecoder && !planSoft) softTransient = true
                        // alerte pendant la TV : le décodeur matériel reste à la chaîne
                        val trunkGuard = alertOverTv && SOFT_ENABLED && EXT_HW.get() > 0 && !isBig()
                        val willSoft = softDecoder || planSoft || forceKeyOnly || tvLimited || trunkGuard
                        if (forceKeyOnly && !keyOnly) { keyOnly = true; Diag.log("${who()} — voie sans signal : images clés seulement") }
                        val hwSlot: Boolean
                        val hwExhausted: Boolean
                        if (hwLimit in 1..64 && !willSoft) {
                            hwSlot = acquireHw(hwLimit, mime)
                            compHW = hwSlot
                            hwExhausted = !hwSlot
                        } else {
                            hwSlot = false
                            hwExhausted = false
                        }
                        val softCodec = if (SOFT_ENABLED && (willSoft || hwExhausted)) softDecoderName(mime) else null
                        // gros flux sans décodeur matériel libre : bascule via onTooBig
                        if (hwExhausted && isBig() && onTooBig != null) tooBig("décodeurs matériels tous pris")
                        if (hwExhausted || willSoft) {
                            // With no software codec, or with software already at SOFT_MAX, the
                            // stream drops to key frames only, and reserveSoft() below then admits
                            // up to 40 software decoders instead of SOFT_MAX. With no software
                            // codec at all, hardware is opened by type and counted by hwInc().
                            if (softCodec == null || SOFT_ACTIVE.get() >= SOFT_MAX) {
                                // ni matériel ni logiciel disponible : images clés seulement
                                if (!keyOnly) { keyOnly = true
                                    Diag.log("${who()} — décodeurs de la box tous pris ou bloqués ($hwLimit) et logiciels au maximum : images clés seulement") }
                            }
                        }
                        // Software on a SurfaceView with the alignment defect: the hardware slot
                        // is returned, texSoft is set and a restart is posted. The
                        // InterruptedException escapes with stopped set, so run() adds no retry of
                        // its own.
                        if (softCodec != null && view.usesSurfaceView && softAlignBug()) {
                            // décodage logiciel sur SurfaceView sujette au défaut d'alignement :
                            // la case repasse en Texture et le lecteur redémarre
                            if (hwSlot) hwDec(mime)
                            texSoft = true
                            stopped = true
                            main.post { if (!released && this@CamPlayer.worker === this@Worker) restart() }
                            throw InterruptedException("case en Texture pour le décodage logiciel")
                        }
                        compSoft = softCodec != null && reserveSoft(if (keyOnly) 40 else SOFT_MAX)
                        // SOFT_FULL counts software decoders that decode every frame; a reserved
                        // hardware slot is returned when software wins.
                        if (compSoft) { if (!keyOnly) { SOFT_FULL.incrementAndGet(); codecSoftFull = true }; if (hwSlot) { hwDec(mime); compHW = false } }
                        if (compSoft) {
                            val releasing = HW_RELEASING.get()
                            val why = when {
                                hwExhausted -> " (les $hwLimit décodeurs matériels sont pris" +
                                    "${if (releasing > 0) ", dont $releasing en cours de fermeture" else ""}" +
                                    "${if (extForMime(mime) > 0) ", TV comprise pour ce codec" else ""})"
                                tvLimited && !softDecoder && !planSoft -> " (chaîne TV entrelacée : le décodeur matériel de ce codec lui est laissé)"
                                trunkGuard && !softDecoder && !planSoft -> " (alerte pendant la TV : le décodeur matériel reste à la chaîne)"
                                planSoft && !softDecoder -> " (plan d'affichage : le matériel va aux flux plus lourds)"
                                softTransient -> " (décodeur matériel rendu ; nouvel essai plus tard)"
                                else -> " (logiciel gardé : ${softWhy.ifEmpty { "raison non notée" }}${if (forceKeyOnly) ", voie sans signal" else ""})"
                            }
                            Diag.log("${who()} — décodeur logiciel : $softCodec$why${if (keyOnly) " · images clés seulement" else ""}")
                            if (hwExhausted && !softDecoder) softTransient = true
                            // A failed creation undoes the software reservations before
                            // rethrowing. An IOException or IllegalArgumentException from either
                            // creation becomes an unsupported DecoderException below.
                            codec = try {
                                MediaCodec.createByCodecName(softCodec!!)
                            } catch (e: Exception) {
                                SOFT_ACTIVE.decrementAndGet()
                                if (codecSoftFull) { codecSoftFull = false; SOFT_FULL.decrementAndGet() }
                                throw e
                            }
                        } else {
                            codec = try {
                                MediaCodec.createDecoderByType(mime)
                            } catch (e: Exception) {
                                if (compHW) { hwDec(mime); compHW = false }
                                throw e
                            }
                        }
                    } catch (e: IOException) {
                        throw DecoderException(if (h265) "Cette box ne décode pas le H.265 — passez la caméra en H.264" else "Décodeur H.264 indisponible", unsupported = true)
                    } catch (e: IllegalArgumentException) {
                        throw DecoderException("Décodeur indisponible", unsupported = true)
                    }
                    codecIsSoft = compSoft
                    // paramètres du fabricant : journalisés une fois par décodeur
                    if (Build.VERSION.SDK_INT >= 31) try {
                        val cn = codec!!.name
                        if (VENDOR_LOGGED.add(cn)) {
                            val vp = codec!!.supportedVendorParameters
                            Diag.log("Décodeur $cn — paramètres du fabricant (${vp.size}) : ${if (vp.isEmpty()) "aucun" else vp.take(60).joinToString(", ")}")
                        }
                    } catch (t: Throwable) { /* purement informatif */ }
                    // marge d'alignement : largeur arrondie au multiple de 128 pour les décodeurs logiciels concernés
                    val divisor: Float = if (compSoft && width % 128 != 0 && softAlignBug()
                            && !NO_MARGIN.contains(nameOf(codec!!))
                    ) ((width + 127) / 128 * 128).toFloat() / width else 1f
                    // Margin example: width 704 is rounded up to 768, giving 768 / 704 ≈ 1.09,
                    // while width 1920 is a multiple of 128 and gives 1. Hardware codecs and
                    // codecs in NO_MARGIN always get 1.
                    marginReady = !compSoft
                    margin = divisor
                    // Software output with a margin stays hidden until the view applies it on the
                    // main thread; on a SurfaceView that waits for the next layout, at most 400
                    // ms. A worker that is no longer the view's last is unblocked at once.
                    main.post {
                        if (released || stopped || view.lastWorker !== this@Worker) { marginReady = true; return@post }
                        if (view.usesSurfaceView && divisor > 1f) {
                            // SurfaceView : livraison débloquée après la mise en page, au plus tard 400 ms après
                            view.setAfterLayout { marginReady = true }
                            main.postDelayed({ marginReady = true }, 400)
                        }
                        view.setBufferMargin(divisor, 1f)
                        if (!view.usesSurfaceView || divisor <= 1f) marginReady = true
                    }
                    // Hardware opened without a reserved slot (unknown limit, or no software
                    // codec) is still counted, so releaseCodec() can return it.
                    if (!compSoft && !compHW) { hwInc(mime); compHW = true }
                    codecHw = compHW
                    ResourceMonitor.decoders.incrementAndGet()
                    try {
                        if (!compSoft) testOpenHook?.invoke()
                        if (!compSoft && isBig()) testOpenHookBig?.invoke()
                        val name = nameOf(codec!!)
                        val bare = BARE_FMT.contains(name)
                        if (!bare && !compSoft && Build.VERSION.SDK_INT >= 30) fmt.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
                        val openFmt = if (bare) bareFormat(fmt, mime) else fmt
                        // If the codec rejects the full format, it is reset and retried with
                        // bareFormat(). A codec that succeeds that way is remembered in BARE_FMT
                        // and opened bare from then on.
                        try {
                            testConfigureHook?.invoke(name, openFmt)
                            codec!!.configure(openFmt, surface, null, 0)
                            codec!!.start()
                        } catch (e: Exception) {
                            if (bare || stopped) throw e
                            // nouvel essai sans réglages facultatifs
                            if (OPEN_ERR_LOGGED.add("1|$name|${e.javaClass.simpleName}"))
                                Diag.log("${who()} — ouverture refusée par $name : ${openError(e)} — nouvel essai sans réglages facultatifs")
                            val simple = bareFormat(fmt, mime)
                            try { codec!!.reset() } catch (t: Throwable) { }
                            testConfigureHook?.invoke(name, simple)
                            codec!!.configure(simple, surface, null, 0)
                            codec!!.start()
                            if (BARE_FMT.add(name)) Diag.log("Décodeur $name : n'accepte pas les réglages facultatifs — ouvert sans eux (retenu jusqu'à la fermeture de l'appli)")
                        }
                    } catch (e: Exception) {
                        val nameItem = nameOf(codec!!)
                        val openOnce = OPEN_ERR_LOGGED.add("2|$nameItem|${e.javaClass.simpleName}")
                        if (openOnce) Diag.log("${who()} — ouverture refusée par $nameItem : ${openError(e)}")
                        // refus matériel : limite de décodeurs ajustée pour la session, puis bascule en logiciel
                        if (!compSoft && sizeChecked) {
                            // Hardware refused on a size the box announces: the live count,
                            // excluding this codec, lowers observedHw for the session when it lies
                            // between 2 and the current value; for example, 5 active including
                            // this one sets the limit to 4. Then big streams go to onTooBig, and
                            // others go to software with an immediate retry.
                            val live = HW_ACTIVE.get() - (if (compHW) 1 else 0)
                            if (!isBig() && live in 2 until observedHw && HW_BIG.get() == 0 && EXT_HW.get() == 0) {
                                observedHw = live
                                Diag.log("La box refuse plus de $live décodeurs matériels (annoncés : ${hardwareAnnounced()}) : limite ajustée pour cette session")
                            }
                            if (isBig() && onTooBig != null) tooBig("décodeur matériel refusé")
                            if (SOFT_ENABLED && !softDecoder) { softDecoder = true; softTransient = false; quickRetry = true; softWhy = "décodeur matériel refusé par la box"
                                Diag.log("${who()} — décodeur matériel refusé : bascule en décodage logiciel") }
                        }
                        // Message and flags: an unannounced size means unsupported, a software
                        // failure allows softOpen retries, and anything else reports a saturated
                        // decoder with back-off.
                        throw DecoderException(when {
                            !sizeChecked -> "Cette box ne décode pas le ${codecName()} ${width}×$height — utilisez le flux secondaire"
                            compSoft -> "Le décodeur logiciel de la box ne s'ouvre pas (${width}×$height)"
                            else -> "Décodeur saturé (${width}×$height) — utilisez le flux secondaire ou moins de caméras"
                        }, unsupported = !sizeChecked, softOpen = compSoft && sizeChecked)
                    }
                    if (!compSoft && width * height > 2_100_000) { HW_BIG.incrementAndGet(); codecBig = true }
                } finally { if (permitHeld) CODEC_OPEN.release() }
                setVideoSize(width, height)
                Diag.log("${who()} — démarré : ${codecName()} ${width}×$height")
                // A transient software decoder starts the hardware probe cycle.
                if (compSoft && softTransient && !planSoft) scheduleHwRetry()
            }

            /** Taille lue dans un SPS : utilisable pour configurer le décodeur. */
            private fun configureOk(dims: Pair<Int, Int>?): Boolean =
                dims != null && dims.first in 16..8192 && dims.second in 16..8192

            /** Remet une unité d'accès au décodeur ; pts en µs depuis l'horodatage RTP (90 kHz, 32 bits). */
            fun queue(data: ByteArray, ts: Long) {
                // Wrap example: last ts 0xFFFFFF00 and new ts 0x00000E10 give d = 3856 ticks
                // forward, while a d of 0x80000000 or more is a step back. pts = extTs × 1000 / 90
                // µs, so 3600 ticks become 40 000 µs.
                val c = codec ?: return
                if (lastTs >= 0) {
                    val d = (ts - lastTs) and 0xFFFFFFFFL
                    extTs += if (d >= 0x80000000L) d - 0x100000000L else d
                }
                lastTs = ts
                // When input is full, output is drained and input retried up to 50 times at 10 ms
                // each. If it is still full, the unit is dropped and decoding resumes at the next
                // key frame. Units larger than the buffer are truncated.
                var idx = c.dequeueInputBuffer(10_000)
                // Entrées toutes prises : on vide les sorties et on réessaie, au plus 0,5 s.
                var tries = 0
                while (idx < 0 && !stopped && tries++ < 50) {
                    drain()
                    idx = c.dequeueInputBuffer(10_000)
                }
                if (idx < 0) { waitKey = true; return }   // unité perdue : on repart de la prochaine image clé
                val buf = c.getInputBuffer(idx) ?: return
                buf.clear()
                val n = minOf(data.size, buf.remaining())
                buf.put(data, 0, n)
                c.queueInputBuffer(idx, 0, n, extTs * 1000L / 90L, 0)
            }

            /** Sorties du décodeur : images rendues sur la surface, ou retenues tant que la marge n'est pas posée. */
            fun drain() {
                val c = codec ?: return
                // mute is a test switch that drops every output. After the loop, a hardware codec
                // that has rendered nothing within MUTE_MS (6 s) of its start ends the session
                // through muteHw().
                val mute = testNoOutput || codecHw && testMuteHw?.invoke(label) == true
                while (true) {
                    val idx = c.dequeueOutputBuffer(info, 0)
                    if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) continue
                    if (idx < 0) break
                    // A buffer is rendered only when the margin is ready and it holds a whole
                    // frame (flag value 8 marks partial frames). Paced playback renders at the
                    // dueNs() time, live playback at once.
                    val show = !mute && marginReady && info.size > 0 && info.flags and BUFFER_FLAG_PARTIAL_FRAME == 0
                    if (!show) { c.releaseOutputBuffer(idx, false); continue }
                    if (paced) c.releaseOutputBuffer(idx, dueNs(info.presentationTimeUs)) else c.releaseOutputBuffer(idx, true)
                    rendered(c)
                }
                // Décodeur matériel qui prend les images sans jamais en rendre : muet.
                if (!firstFrame && codecHw && System.currentTimeMillis() - lastRender > MUTE_MS) muteHw()
            }

            /**
             * Every frame refreshes the timers and marks the codec parkable. The first frame also
             * clears the back-off, status and slow hint, reports onFirstFrame, and schedules the
             * margin check 1.5 s later when a margin was applied.
             */
            private fun rendered(c: MediaCodec) {
                val now = System.currentTimeMillis()
                lastRender = now
                lastFrame = now
                statsFrames++
                codecGood = true
                if (firstFrame) return
                firstFrame = true
                firstFrameAt = SystemClock.elapsedRealtime()
                earlyRetries = 0
                setStage("lecture")
                main.removeCallbacks(slowHint)
                showStatus(null)
                main.post { if (!released) onFirstFrame?.invoke() }
                if (margin > 1f) { val name = nameOf(c); main.postDelayed({ checkMargin(name) }, 1500) }
            }

            /**
             * Décodeur matériel muet : seul, il l'est pour cette caméra (logiciel d'emblée ensuite) ;
             * avec d'autres dans les 3 s, c'est un blocage commun de la box (matériel retenté plus tard).
             */
            private fun muteHw(): Nothing {
                // MUTE_RECENT keeps the last mute time per player. Once stale entries are dropped,
                // more than one entry means another player went mute too: a common stall, with
                // hardware retried later. A lone mute records muteKey() in MUTE_HW, so this camera
                // starts in software next time. With software enabled, quickRetry makes the retry
                // immediate.
                val now = System.currentTimeMillis()
                val common = synchronized(MUTE_RECENT) {
                    MUTE_RECENT.entries.removeAll(DequeueCommonStaleFilter(now))
                    MUTE_RECENT[this@CamPlayer] = now
                    MUTE_RECENT.size > 1
                }
                if (common) markCommonStall() else MUTE_HW.add(muteKey())
                Diag.log("${who()} — décodeur matériel muet (aucune image en ${MUTE_MS / 1000} s)" +
                    if (common) " avec d'autres caméras : blocage commun, logiciel pour l'instant" else " : logiciel pour cette caméra")
                if (SOFT_ENABLED) { softDecoder = true; softWhy = "décodeur matériel resté muet"; quickRetry = true }
                throw DecoderException("Décodeur bloqué (la box ne suit pas ce flux) — reconnexion…")
            }
        }
    }

    // State shared by every player in the process. Counters are atomics or synchronized sets, and
    // HW_LOCK is the monitor notified whenever a hardware slot or close is returned.
    companion object {
        private const val BUFFER_FLAG_PARTIAL_FRAME = 8
        const val ENCRYPTED_MSG = "Vidéo chiffrée par l'enregistreur (Hik-Connect) — désactivez le chiffrement vidéo"
        /**
         * preWaitHw() sleeps until this long has passed since the last release activity before a
         * hardware open.
         */
        private const val HW_COOLDOWN_MS = 700L
        private const val MUTE_MS = 6000L
        const val LAG_LIMIT_MS = 6000L
        private const val SOFT_KEY_MAX = 40
        const val SOFT_OPEN_RETRIES = 2
        const val SOFT_OPEN_RETRY_MS = 500L
        @Volatile private var closeWaitLogged = 0L
        /**
         * Set by externalExclusive(); read by tvOnly().
         */
        @Volatile private var extExclusive = false
        @Volatile private var hwTotalMeasured = 0
        @Volatile internal var lagGlobalLog = 0L
        @Volatile private var lastReleasingAt = 0L
        @Volatile private var mixRefused = false
        @JvmStatic var onHostLimit: ((String, Int) -> Unit)? = null
        @Volatile private var prioLogged = false
        @Volatile private var probeRuns = 0
        @Volatile private var probeThread: Thread? = null
        /**
         * Cached result of softAlignBug(), null until first computed.
         */
        @Volatile private var realtek: Boolean? = null
        /**
         * rebuildUntil and transitionUntil are elapsed-realtime ends of the screen rebuild (10 s)
         * and screen change (3 s) windows read by closingNow() and preWaitHw().
         */
        @Volatile private var rebuildUntil = 0L
        @Volatile private var softPeak = 0
        /**
         * 0 while the box answers; otherwise the wall time at which the global stall was declared.
         */
        @Volatile private var stallSince = 0L
        /**
         * Test hooks and switches; at their default null, false, 0 or -1 values the branches that
         * read them are skipped.
         */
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
        @JvmStatic var testProbe: (() -> Boolean)? = null
        var testReleaseHook: (() -> Unit)? = null
        var testSoftAlignBug: Boolean? = null
        @Volatile private var transitionUntil = 0L
        /**
         * Fair single permit serializing codec creation, configuration, flush and close across all
         * players. Every acquire in this file is timed, and most callers go ahead without the
         * permit when the time runs out.
         */
        private val CODEC_OPEN = Semaphore(1, true)
        private val STUCK = CopyOnWriteArrayList<WeakReference<Thread>>()
        private val HOST_LIVE = ConcurrentHashMap<String, AtomicInteger>()
        private val HOST_LIMIT_LOGGED = ConcurrentHashMap<String, Int>()
        private val STALL_THREADS = CopyOnWriteArrayList<WeakReference<Thread>>()
        @JvmStatic var testStallThreshold = 2
        // Nombre de décodages logiciels simultanés : deux par cœur, entre 4 et 12.
        private val SOFT_MAX = (Runtime.getRuntime().availableProcessors() * 2).coerceIn(4, 12)
        private val SOFT_ACTIVE = AtomicInteger(0)
        private val SOFT_FULL = AtomicInteger(0)
        var SOFT_ENABLED = true
        /**
         * Hardware slots held by cameras, including parked codecs and closed ones still inside
         * their 700 ms return delay; HW_BY_MIME splits the same count by MIME type.
         */
        private val HW_ACTIVE = AtomicInteger(0)
        private val HW_BY_MIME = ConcurrentHashMap<String, AtomicInteger>()
        private val mimeLimits = ConcurrentHashMap<String, Int>()
        /**
         * -1 until hardwareAnnounced() reads the platform value; 0 means unknown.
         */
        @Volatile private var hwLimit = -1
        var testHwLimit = -1
        /**
         * Lowered when the box refuses an open below the announced count; Int.MAX_VALUE means no
         * observation yet.
         */
        @Volatile private var observedHw = Int.MAX_VALUE
        private val HW_BIG = AtomicInteger(0)
        /**
         * Hardware decoders held by the external consumer, whose MIME type is in extMime;
         * hardwareLimit() subtracts them.
         */
        private val EXT_HW = AtomicInteger(0)
        @Volatile private var extMime = ""
        private val VENDOR_LOGGED: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())
        /**
         * Closes in progress: rises before a close and falls 700 ms after it, when HW_LOCK waiters
         * are notified.
         */
        private val HW_RELEASING = AtomicInteger(0)
        private val HW_LOCK = Any()
        private val HW_TIMER: ScheduledExecutorService by lazy(HwTimerExecutorFactory)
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
         * Weak keys let released players drop out; accessed only under synchronized(MUTE_RECENT).
         */
        private val MUTE_RECENT = WeakHashMap<CamPlayer, Long>()
        private val MUTE_OVER = ArrayList<Long>()
        /**
         * Weak registry of live players, always accessed under synchronized(ALL).
         */
        private val ALL = ArrayList<WeakReference<CamPlayer>>()
        /**
         * Wall times at which a player's lag crossed 3 s, shared so that SessionListener can
         * recognise lag on three cameras at once.
         */
        internal val LAG_CROSS = ConcurrentLinkedDeque<Long>()
        private val MIX_LOGGED = AtomicBoolean(false)
        private val SOFT_TEX_LOGGED = AtomicBoolean(false)
        private val BARE_FMT: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())
        private val OPEN_ERR_LOGGED: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())
        private val START = byteArrayOf(0, 0, 0, 1)
        @JvmStatic fun softPeak() = softPeak

        @JvmStatic
        fun resetBareFormats() { BARE_FMT.clear(); OPEN_ERR_LOGGED.clear() }
        @JvmStatic fun testResetMargins() { NO_MARGIN.clear(); MARGIN_LOGGED.clear() }
        /** Écran en reconstruction : les ouvertures matérielles attendent 10 s. */
        @JvmStatic fun screenRebuilding() { rebuildUntil = SystemClock.elapsedRealtime() + 10000L; REBUILD_LOGGED.set(false); OVERFLOW_SKIP_LOGGED.set(false) }

        /**
         * True while closes are pending, for 8 s after the last release activity, and during the
         * screen change and rebuild windows.
         */
        private fun closingNow(): Boolean {
            val now = SystemClock.elapsedRealtime()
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
            // The test value wins; otherwise the first answer is cached for the process, and any
            // error gives false.
            testSoftAlignBug?.let { return it }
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
            // Gives up at once when nothing is closing, since waiting could not free a slot;
            // otherwise it waits on HW_LOCK in steps of at most 100 ms until maxMs.
            val deadline = System.currentTimeMillis() + maxMs
            while (!reserveHw(limit, mime)) {
                if (HW_RELEASING.get() == 0) return false
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) return false
                try { synchronized(HW_LOCK) { (HW_LOCK as java.lang.Object).wait(left.coerceAtMost(100)) } } catch (e: InterruptedException) { Thread.currentThread().interrupt(); return false }
            }
            return true
        }

        /** Comme [reserveHw], sans rien réserver. */
        private fun hwRoom(mime: String): Boolean {
            // An unknown limit (outside 1..64) reports no room, so hwRetry keeps software.
            val cap = hardwareLimit()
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
            // Compare-and-set loop, so concurrent openers cannot exceed the limit: with limit 4
            // and HW_ACTIVE at 3, two racing threads both read 3, but only one moves it to 4; the
            // other rereads 4 and fails. The per-MIME count is raised after the global one.
            val c = if (mime.isEmpty()) 0 else mimeLimit(mime)
            while (true) {
                val cur = HW_ACTIVE.get()
                if (cur >= limit) return false
                if (c in 1..64 && hwMime(mime).get() + extForMime(mime) >= c) return false
                if (otherCodecBusy(mime)) { mixLog(mime); return false }
                if (HW_ACTIVE.compareAndSet(cur, cur + 1)) break
            }
            if (mime.isNotEmpty()) hwMime(mime).incrementAndGet()
            return true
        }

        /**
         * Checks room and the presence of either software codec, not the one matching a given
         * stream.
         */
        internal fun softPossible() = SOFT_ENABLED && SOFT_ACTIVE.get() < SOFT_MAX &&
            (softDecoderName("video/hevc") != null || softDecoderName("video/avc") != null)

        /**
         * Same compare-and-set pattern; it also records the highest concurrent count in softPeak.
         */
        private fun reserveSoft(max: Int = SOFT_MAX): Boolean {
            while (true) {
                val cur = SOFT_ACTIVE.get()
                if (cur >= max) return false
                if (SOFT_ACTIVE.compareAndSet(cur, cur + 1)) { softPeak = maxOf(softPeak, cur + 1); return true }
            }
        }

        private fun nameOf(mc: MediaCodec): String = try { mc.name ?: "matériel" } catch (_: Throwable) { "?" }

        /** Format minimal : dimensions, csd-* et max-input-size d'origine. */
        private fun bareFormat(f: MediaFormat, mime: String): MediaFormat {
            // Buffers are duplicated so the copy does not move the original buffer's position.
            val format = MediaFormat.createVideoFormat(mime, f.getInteger("width"), f.getInteger("height"))
            for (key in arrayOf("csd-0", "csd-1", "csd-2")) {
                if (f.containsKey(key)) f.getByteBuffer(key)?.let { format.setByteBuffer(key, it.duplicate()) }
            }
            if (f.containsKey("max-input-size")) format.setInteger("max-input-size", f.getInteger("max-input-size"))
            return format
        }

        private fun openError(e: Throwable): String {
            val detail = if (e is MediaCodec.CodecException)
                " · " + e.diagnosticInfo + (if (Build.VERSION.SDK_INT >= 23) " · code " + e.errorCode else "")
            else ""
            return e.javaClass.simpleName + " : " + (e.message ?: "sans message") + detail
        }

        /** Premier décodeur logiciel (c2.android / OMX.google) pour [mime], ou null. */
        private fun softDecoderName(mime: String): String? = try {
            // Software decoders are recognised by their platform name prefixes; the first match in
            // MediaCodecList order is used, and null is returned on error.
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.firstOrNull {
                !it.isEncoder && it.supportedTypes.any { t -> t.equals(mime, true) } &&
                    (it.name.startsWith("c2.android.") || it.name.startsWith("OMX.google."))
            }?.name
        } catch (_: Exception) { null }

        @Throws(IOException::class)
        private fun annexB(vararg nals: ByteArray): ByteArray {
            val out = ByteArrayOutputStream()
            for (nal in nals) { out.write(START); out.write(nal) }
            return out.toByteArray()
        }

        /** Découpe un AU Annex B en NAL (sans codes de début ni zéros de fin). */
        internal fun splitNals(au: ByteArray): List<ByteArray> {
            // Example: 00 00 00 01 67 AA 00 00 01 68 BB 00 gives starts 4 and 9. The first unit
            // ends at 9 − 3 = 6, giving 67 AA; the second runs to the end with its trailing zero
            // trimmed, giving 68 BB. A 4-byte code's extra zero is trimmed as trailing zero of the
            // previous unit.
            val starts = ArrayList<Int>()
            var i = 0
            while (i + 2 < au.size) {
                if (au[i] == 0.toByte() && au[i + 1] == 0.toByte() && au[i + 2] == 1.toByte()) { i += 3; starts.add(i) } else i++
            }
            val nals = ArrayList<ByteArray>()
            for (k in starts.indices) {
                var end = if (k + 1 < starts.size) starts[k + 1] - 3 else au.size
                while (end > starts[k] && au[end - 1] == 0.toByte()) end--
                if (end > starts[k]) nals.add(au.copyOfRange(starts[k], end))
            }
            return nals
        }

        /**
         * Per-host count of running sessions, raised by SessionListener.onTrack and lowered in
         * run()'s finally; empty host keys are ignored.
         */
        internal fun hostLive(h: String, d: Int) {
            if (h.isNotEmpty()) HOST_LIVE.getOrPut(h) { AtomicInteger(0) }.addAndGet(d)
        }

        @JvmStatic
        fun hostLiveCount(h: String): Int = HOST_LIVE[h]?.get() ?: 0

        // Logs a recorder's stream limit once per live count and notifies the listener.
        private fun noteHostLimit(h: String, code: Int) {
            // Ignored when no session of this host is counted or when the same count was already
            // logged, so it logs and notifies once per new count.
            if (h.isEmpty()) return
            val live = hostLiveCount(h)
            if (live <= 0) return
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
            // Drops collected or finished threads, so only abandoned workers still running are
            // counted.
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
            // A stall is declared once testStallThreshold (2 by default) abandoned opening threads
            // are alive at the same time. The probe then starts, and restart() refuses to start
            // anything until it clears.
            STALL_THREADS.add(WeakReference(t))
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
            // Probes every 15 s (200 ms under test) while stalled. On success it clears the stall
            // and posts restart() to every live player; failures are logged on probe 1 and on
            // every fourth one. resetStall() interrupts it.
            if (probeThread?.isAlive == true) return
            probeRuns = 0
            val thread = Thread({
                while (stallSince != 0L) {
                    try {
                        Thread.sleep(if (testProbe != null) 200L else 15_000L)
                    } catch (e: InterruptedException) {
                        return@Thread
                    }
                    if (stallSince == 0L) break
                    probeRuns = probeRuns + 1
                    val probe = testProbe
                    if (if (probe != null) probe() else probeOnce()) {
                        Diag.log(
                            "Syst\u00e8me vid\u00e9o de la box : r\u00e9pond de nouveau apr\u00e8s " +
                                (System.currentTimeMillis() - stallSince) / 1000 + " s (sonde n\u00b0" +
                                probeRuns + ") \u2014 les cam\u00e9ras repartent"
                        )
                        stallSince = 0L
                        STALL_THREADS.clear()
                        val players = synchronized(ALL) { ALL.mapNotNull { it.get() } }
                        for (player in players) {
                            player.main.post {
                                if (!player.released && player.url != null) player.restart()
                            }
                        }
                        continue
                    }
                    if (probeRuns != 1 && probeRuns % 4 != 0) continue
                    Diag.log(
                        "Syst\u00e8me vid\u00e9o de la box : toujours sans r\u00e9ponse (sonde n\u00b0" +
                            probeRuns + ", " + (System.currentTimeMillis() - stallSince) / 1000 +
                            " s) \u2014 red\u00e9marrez la box"
                    )
                }
            }, "codec-probe")
            thread.isDaemon = true
            thread.start()
            probeThread = thread
        }

        @JvmStatic fun externalHw(delta: Int) {
            // A decrease lets software-transient players probe hardware again after 3 s.
            EXT_HW.addAndGet(delta)
            if (delta < 0) {
                val all = synchronized(ALL) { ALL.mapNotNull { it.get() } }
                all.forEach { it.retryHwSoon() }
            }
        }

        @JvmStatic fun externalHwMime(mime: String?) { extMime = mime ?: "" }

        private fun extForMime(mime: String): Int =
            if (mime.isNotEmpty() && mime == extMime) EXT_HW.get() else 0

        @JvmStatic fun externalHwCount(): Int = EXT_HW.get()

        @JvmStatic fun decoderSummary(): String {
            val parts = HW_BY_MIME.filterValues { it.get() > 0 }.entries
                .joinToString(" + ") { (m, c) -> "${nm(m)}×${c.get()}" }.ifEmpty { "0" }
            val ext = EXT_HW.get()
            val extTxt = if (ext > 0) " (${nm(extMime)})" else ""
            val mixTxt = if (mixRefused) " · puce sans mélange H.264/H.265" else ""
            return "caméras matériel $parts, logiciel ${SOFT_ACTIVE.get()} " +
                   "· TV $ext$extTxt$mixTxt"
        }

        /**
         * Exclusive mode: the external consumer keeps the only hardware decoder of its MIME type,
         * so players of that type stay in software.
         */
        private fun tvOnly(mime: String): Boolean =
            extExclusive && SOFT_ENABLED && EXT_HW.get() > 0 &&
                mime.isNotEmpty() && mime == extMime

        @JvmStatic fun externalExclusive(on: Boolean): Int {
            // Turning it on asks each player holding a non-big hardware decoder of the external
            // MIME type to yield, and returns how many were asked. Turning it off brings hardware
            // probes forward.
            if (extExclusive == on) return 0
            extExclusive = on
            val all = synchronized(ALL) { ALL.mapNotNull { it.get() } }
            if (!on) { all.forEach { it.retryHwSoon() }; return 0 }
            if (!SOFT_ENABLED || extMime.isEmpty()) return 0
            val sole = all.filter { it.holdsSmallHw() && it.worker?.mimeNow() == extMime }
            sole.forEach { it.yieldHw("à la TV (chaîne entrelacée)") }
            return sole.size
        }

        @JvmStatic fun hwActiveCount(): Int = HW_ACTIVE.get()

        /** Attend que le matériel soit vraiment rendu et le verrou de
         *  création libre. Retourne le temps attendu en ms, -1 si pas
         *  rendu à temps. */
        @JvmStatic fun quiesce(maxMs: Long): Long {
            // Polls every 100 ms until no decoder is open, closing or counted, then tries the open
            // permit within the remaining time. It returns the elapsed ms whether or not the
            // permit came, or -1 on timeout or interrupt.
            val t0 = System.currentTimeMillis()
            while (System.currentTimeMillis() - t0 < maxMs) {
                if (HW_ACTIVE.get() <= 0 && HW_RELEASING.get() <= 0
                    && SOFT_ACTIVE.get() <= 0 && ResourceMonitor.decoders.get() <= 0) {
                    val free = try { CODEC_OPEN.tryAcquire(
                        (maxMs - (System.currentTimeMillis() - t0)), TimeUnit.MILLISECONDS)
                    } catch (_: InterruptedException) { false }
                    if (free) CODEC_OPEN.release()
                    return System.currentTimeMillis() - t0
                }
                try { Thread.sleep(100) } catch (_: InterruptedException) { break }
            }
            return -1
        }

        /** Fait céder les décodeurs matériel en trop pour qu'un
         *  consommateur externe démarre en matériel : sous le plafond
         *  global et sous le plafond par MIME (mimeLimit). Non bloquant. */
        @JvmStatic fun makeRoomForExternal(): Int {
            // Example: announced 6 with EXT_HW 2 gives a limit of 4, so HW_ACTIVE 5 is 1 over.
            // With a MIME limit of 4, 3 camera slots plus 2 external ones are 1 over too. One
            // small holder of that MIME type is picked, which covers both excesses.
            if (!SOFT_ENABLED) return 0
            val over = HW_ACTIVE.get() - hardwareLimit()
            val mime = extMime
            val ml = if (mime.isEmpty()) 0 else mimeLimit(mime)
            val overMime = if (ml in 1..64)
                hwMime(mime).get() + EXT_HW.get() - ml else 0
            if (over <= 0 && overMime <= 0) return 0
            val picks = synchronized(ALL) {
                val small = ALL.mapNotNull { it.get() }.filter { it.holdsSmallHw() }
                val some = small.filter { it.worker?.mimeNow() == mime }
                    .take(maxOf(overMime, 0))
                val rest = small.filter { it !in some }
                (some + rest.take(maxOf(over - some.size, 0))).distinct()
            }
            picks.forEach { it.yieldHw("à la TV") }
            return picks.size
        }

        private fun hwMime(mime: String) =
            HW_BY_MIME.getOrPut(mime) { AtomicInteger(0) }

        private fun hwInc(mime: String) {
            val n = HW_ACTIVE.incrementAndGet()
            CrashGuard.hwOpen(n)
            hwMime(mime).incrementAndGet()
        }

        /**
         * The per-MIME count is kept from going below 0, while the global count is always
         * decremented.
         */
        private fun hwDec(mime: String) {
            HW_ACTIVE.decrementAndGet()
            val c = hwMime(mime)
            if (c.get() > 0) c.decrementAndGet()
        }

        /**
         * The test limit applies to every MIME type. Otherwise the per-type instance limit from
         * DecoderApi23 is cached, or 0 below API 23 or on error.
         */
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

        @JvmStatic fun otherCodecBusy(mime: String): Boolean {
            // Only on chips marked as refusing H.264 and H.265 together: busy when the external
            // consumer or another camera holds hardware of the other type.
            if (!mixRefused || mime.isEmpty()) return false
            if (EXT_HW.get() > 0 && extMime.isNotEmpty() && extMime != mime)
                return true
            return HW_BY_MIME.any { (m, c) -> m != mime && c.get() > 0 }
        }

        @JvmStatic fun resetObservedHw() { observedHw = Int.MAX_VALUE }

        /**
         * The test limit wins; otherwise the platform value is read once and cached.
         */
        private fun hardwareAnnounced(): Int {
            if (testHwLimit >= 0) return testHwLimit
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
            // Example: announced 8 and no measurement give 8; a learned cap of 6 lowers it to 6,
            // observedHw 4 lowers it to 4, and EXT_HW 1 leaves 3 (never below 1). An unknown
            // announced limit of 0 stays 0 unless observedHw is set, and callers treat 0 as
            // unknown.
            var lim = hardwareAnnounced()
            if (hwTotalMeasured > lim && (testHwLimit < 0 || testMeasuredWins))
                lim = hwTotalMeasured
            val cap = Learned.hwCap
            if (cap in 1 until lim) lim = cap
            if (observedHw != Int.MAX_VALUE)
                lim = if (lim in 1..64) minOf(lim, observedHw) else observedHw
            return if (lim in 1..64) (lim - EXT_HW.get()).coerceAtLeast(1) else lim
        }

        /**
         * Runs the block even when the permit is not obtained within 8 s.
         */
        @JvmStatic fun <T> withCodecLock(block: () -> T): T {
            val ok = try { CODEC_OPEN.tryAcquire(8, TimeUnit.SECONDS) }
                     catch (_: InterruptedException) { false }
            try { return block() }
            finally { if (ok) CODEC_OPEN.release() }
        }

        /**
         * Hardware opens in the next 3 s see closingNow() as true and wait for room.
         */
        @JvmStatic fun screenChanging() {
            transitionUntil = SystemClock.elapsedRealtime() + 3000L
        }

        /** Ouvre puis libère le décodeur logiciel H.264 dans un thread
         *  attendu au plus 5 s. */
        private fun probeOnce(): Boolean {
            // Creation runs on its own daemon thread, so a hung driver costs at most 5 s. Success
            // needs the codec created and the thread finished within that time.
            val s = softDecoderName("video/avc") ?: return false
            var made = false
            val t = Thread({
                try {
                    val c = MediaCodec.createByCodecName(s)
                    try { c.release() } catch (_: Throwable) {}
                    made = true
                } catch (_: Throwable) {}
            }, "codec-probe-open")
            t.isDaemon = true
            t.start()
            try { t.join(5000L) } catch (_: InterruptedException) {}
            return made && !t.isAlive
        }

        @JvmStatic fun resetStall() {
            // Clears the stall at once and stops the probe thread, without restarting any player.
            stallSince = 0L
            STALL_THREADS.clear()
            probeThread?.interrupt()
            probeThread = null
        }


        /** Libellé court d'un type MIME vidéo : H.264, H.265… */
        @JvmStatic fun nm(s: String): String = when {
            s.contains("hevc") -> "H.265"
            s.contains("avc") -> "H.264"
            s.isEmpty() -> "?"
            else -> s.substringAfter('/')
        }

        /** Nombre total de décodeurs matériels mesuré au banc d'essai (profil de la box). */
        @JvmStatic fun setHwTotalMeasured(n: Int) { hwTotalMeasured = n }

        /** La puce refuse H.264 et H.265 ensemble en matériel (banc d'essai). */
        @JvmStatic fun setMixRefused(b: Boolean) { mixRefused = b }

        /**
         * Prend une place matérielle (plafond [limit], quota du mime, pas de mélange refusé) ;
         * tant que des décodeurs se ferment, attend leur fin au plus HW_RELEASE_WAIT_MS.
         * false : tout le matériel est pris.
         */
        private fun acquireHw(limit: Int, mime: String): Boolean {
            // CrashGuard is told the active count after the reservation succeeds.
            if (!reserveHwWait(limit, HW_RELEASE_WAIT_MS, mime)) return false
            CrashGuard.hwOpen(HW_ACTIVE.get())
            return true
        }

        /**
         * Avant une ouverture matérielle : pendant un changement d'écran ou des fermetures en
         * cours, attend que la place se libère (au plus HW_RELEASE_WAIT_MS) ; une caméra en trop
         * même après ces fermetures n'attend pas. Puis laisse au pilote HW_COOLDOWN_MS après la
         * dernière fermeture. Rend le temps attendu en ms.
         */
        private fun preWaitHw(mime: String): Long {
            // While closes or screen changes are in progress and there is no room, it waits on
            // HW_LOCK in 100 ms steps, up to HW_RELEASE_WAIT_MS. Outside a screen change, when the
            // slots left after pending closes already fill the cap, waiting cannot help and it
            // stops.
            val cap = hardwareLimit()
            if (cap !in 1..64) return 0   // plafond inconnu : rien à attendre
            val t0 = SystemClock.elapsedRealtime()
            while (closingNow() && !hwRoom(mime)) {
                val now = SystemClock.elapsedRealtime()
                val screen = now < rebuildUntil || now < transitionUntil
                if (!screen && HW_ACTIVE.get() - HW_RELEASING.get() >= cap) {
                    if (OVERFLOW_SKIP_LOGGED.compareAndSet(false, true))
                        Diag.log("Décodeurs matériels tous pris : les caméras en trop n'attendent pas les fermetures en cours")
                    break
                }
                if (now < rebuildUntil && REBUILD_LOGGED.compareAndSet(false, true))
                    Diag.log("Écran en reconstruction : les ouvertures matérielles attendent la fermeture des précédentes")
                if (now - t0 > HW_RELEASE_WAIT_MS) break
                try { synchronized(HW_LOCK) { (HW_LOCK as java.lang.Object).wait(100) } }
                catch (_: InterruptedException) { Thread.currentThread().interrupt(); break }
            }
            // Cooldown: if the last release activity was 300 ms ago, it sleeps 400 ms more to
            // reach HW_COOLDOWN_MS (700 ms).
            val since = SystemClock.elapsedRealtime() - lastReleasingAt
            if (lastReleasingAt > 0 && since in 0 until HW_COOLDOWN_MS)
                try { Thread.sleep(HW_COOLDOWN_MS - since) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
            return SystemClock.elapsedRealtime() - t0
        }
    }
}
