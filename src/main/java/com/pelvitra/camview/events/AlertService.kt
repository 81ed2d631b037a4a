package com.pelvitra.camview.events

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.pelvitra.camview.AppSettings
import com.pelvitra.camview.Camera
import com.pelvitra.camview.CameraStore
import com.pelvitra.camview.CrashGuard
import com.pelvitra.camview.DemoCam
import com.pelvitra.camview.Diag
import com.pelvitra.camview.HomeActivity
import com.pelvitra.camview.L
import com.pelvitra.camview.lic.Access
import com.pelvitra.camview.web.WebHost
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale

/**
 * Service de premier plan des alertes vidéo : moteur de détection, caméra Démo
 * et surveillance de la santé des caméras.
 */
class AlertService : Service() {

    // ── Caméra Démo ──
    private val main = Handler(Looper.getMainLooper())
    private var engine: EventEngine? = null
    private var engineCams: List<Camera> = emptyList()
    private var demoCam: Camera? = null
    private val demoRun = object : Runnable {
        override fun run() {
            val d = demoCam ?: return
            onDetection(d, EvKind.PERSON, "Démo")
            main.postDelayed(this, DemoCam.everyMs)
        }
    }
    private fun demoSync(cam: Camera?) {
        // Arming the same camera again, or null twice, keeps the pending timer. Otherwise every
        // reload would push the first simulated detection back by firstMs.
        if (cam?.id == demoCam?.id) return
        main.removeCallbacks(demoRun)
        demoCam = cam
        if (cam != null) {
            main.postDelayed(demoRun, DemoCam.firstMs)
            // Integer division truncates: firstMs = 1500 shows 1 s, and everyMs = 90_000 shows 1
            // min.
            Diag.log("Caméra Démo : détection simulée (personne) dans ${DemoCam.firstMs / 1000} s, puis toutes les ${DemoCam.everyMs / 60_000} min")
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        // Diag is initialised first so that the log calls in the failure paths below can run.
        Diag.init(this)
        super.onCreate()
        instance = this
        try {
            // Any exception here marks the service as failed and stops it before any monitoring
            // starts.
            startForeground(NOTIF_ID, notification(0))
        } catch (e: Exception) {
            Diag.log("Alertes : service refusé par le système (${e.javaClass.simpleName})")
            failed = true
            stopSelf()
            return
        }
        // Mode sans échec : pas d'alertes.
        if (CrashGuard.safe) {
            Diag.log("Alertes : en pause (mode sans échec)")
            failed = true
            stopSelf()
        }
    }

    /** Vrai si le service n'a pas pu démarrer au premier plan ou est en mode sans échec :
     *  il s'arrête sans rien lancer. */
    private var failed = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Échec au démarrage : ne rien relancer.
        if (failed) return START_NOT_STICKY
        // Sans le droit de surveiller, le service s'arrête.
        if (Access.state(this).blocked) {
            stopSelf()
            return START_NOT_STICKY
        }
        reload()
        // Relancé par le système après un arrêt : reload() reprend alors la config.
        return START_STICKY
    }

    override fun onDestroy() {
        unwatchNetwork()
        healthThread?.interrupt()
        main.removeCallbacks(demoRun)
        demoCam = null
        engine?.stop()
        engine = null
        Continuous.stopAll()
        // A newer service instance may already have registered itself. Only clear instance if it
        // still points to this one.
        if (instance === this) instance = null
        AlertOverlay.dismiss(false)
        AlertHook.stop()
        super.onDestroy()
    }

    /** Rappel réseau enregistré : au retour du réseau, les moteurs se reconnectent
     *  immédiatement. */
    private var netCb: Any? = null

    private var healthThread: Thread? = null

    private fun watchNetwork() {
        // A second registration is skipped, so reload() can call this repeatedly.
        if (netCb != null) return
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    Diag.log("Réseau disponible : reconnexion immédiate des alertes")
                    engine?.networkBack()
                }
            }
            cm.registerNetworkCallback(
                NetworkRequest.Builder()
                    .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(), cb)
            netCb = cb
        } catch (e: Exception) { }
    }

    private fun unwatchNetwork() {
        val cb = netCb as? ConnectivityManager.NetworkCallback ?: return
        // The field is cleared before unregistering, so a failing unregister still leaves nothing
        // registered.
        netCb = null
        try {
            (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .unregisterNetworkCallback(cb)
        } catch (e: Exception) { }
    }

    /** Lance / relance le moteur selon les caméras (qui ont l'interrupteur Alertes) et
     *  l'interrupteur global. Peut arrêter le service si plus rien n'a besoin de tourner. */
    private fun reload() {
        val ctx = this
        // La Démo n'est armée que si les alertes sont activées (interrupteur global).
        val alertCams = CameraStore.active(ctx).filter { it.alerts }
        demoSync(if (AlertPrefs.load(ctx).enabled)
            alertCams.firstOrNull { DemoCam.isEntrance(it) } else null)
        AlertHook.sync(ctx)
        Veille.resume(ctx)
        Continuous.sync(ctx)
        // Moteur déjà lancé sur les mêmes caméras : rien à reconstruire.
        if (engine != null && alertCams == engineCams && AlertPrefs.load(ctx).enabled) return
        // (Re)construire le moteur : liste de caméras changée, ou après un arrêt.
        engine?.stop()
        engine = null
        healthThread?.interrupt()
        healthThread = null
        engineCams = alertCams
        WebHost.ensure(ctx)
        if (alertCams.isNotEmpty() && AlertPrefs.load(ctx).enabled) {
            val eng = EventEngine(
                alertCams,
                { cam, kind, source -> main.post { onDetection(cam, kind, source) } },
                { MotionDiff() },
            )
            eng.start()
            engine = eng
            watchNetwork()
            notifyCount(alertCams.size)
            startHealth()
            Diag.log("Alertes vidéo : surveillance de ${alertCams.size} caméra(s)")
        } else {
            // The service stops only when no alerts, web interface, alert hook, Veille or
            // continuous recording need it.
            if (!WebHost.wanted(ctx) && !AlertHook.running && !Veille.on(ctx) && !Continuous.wanted(ctx)) {
                stopSelf()
                return
            }
            notifyCount(0)
        }
    }

    private fun notifyCount(n: Int) {
        try {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIF_ID, notification(n))
        } catch (e: Exception) { }
    }

    // ── Détection + actions ──

    private val lastAlert = HashMap<String, Long>()
    private var overlayWarned = false // une fois par instance du service

    /** [cooldownMs] non nul = déclenchement externe : remplace le réglage de
     *  l'anti-rebond. */
    private fun onDetection(cam: Camera, kind: EvKind, source: String, cooldownMs: Long? = null) {
        // Caméra retirée entre-temps : on n'enregistre rien.
        if (!stillActive(cam)) return
        val ctx = this
        val prefs = AlertPrefs.load(ctx)
        if (!prefs.enabled) return
        if (prefs.smartOnly && !kind.smart) return

        // Le journal garde tout, même ce qui n'est pas affiché.
        val r = EventLog.record(ctx, cam.id, cam.name, kind)
        // Clip : pas pour OFFLINE (rien à filmer, caméra injoignable).
        if (r.second && kind != EvKind.OFFLINE) Clips.record(ctx, cam, r.first.id)
        // The engine is captured now; the background threads snapshot from it even if reload
        // replaces it. With no engine there is no thumbnail or photo.
        val detEngine = engine
        if (!EventLog.hasThumb(ctx, r.first.id)) {
            Thread {
                detEngine?.snapshot(cam)?.let { EventLog.setThumbJpeg(applicationContext, r.first.id, it) }
            }.start()
        }
        // Détection reconnue par la Veille comme simple mouvement : enregistrée,
        // mais pas affichée.
        val motion = Veille.motion(ctx, cam, kind)
        val now = System.currentTimeMillis()
        // A camera with no entry in lastAlert counts from 0, so its first detection always gets
        // through. With cooldownSec = 30 the limit is 30000 ms, and a second detection 20 s later
        // is dropped. The event was already written to the log above, so only the alert is
        // suppressed.
        if (now - (lastAlert[cam.id] ?: 0L) < (cooldownMs ?: prefs.cooldownSec * 1000L)) {
            // Déclenchement externe : l'anti-rebond est journalisé.
            if (cooldownMs != null) Diag.log("Entrée d'alerte : « ${cam.name} » déjà affichée il y a moins de ${cooldownMs / 1000} s")
            return
        }
        // The timestamp is stored before the snooze and schedule check. A detection while snoozed
        // or outside the schedule still starts a new cooldown window for that camera.
        lastAlert[cam.id] = now
        if (prefs.snoozed || !prefs.inSchedule(now)) return

        // Telegram is sent before the watching, motion, mosaic and overlay checks. Those checks
        // only suppress the on-screen alert, not the message.
        if (prefs.sendTelegram()) {
            Thread {
                val jpeg = detEngine?.snapshot(cam)
                Telegram.sendPhoto(prefs.tgToken, prefs.tgChat, jpeg, caption(kind, cam))
                    ?.let { Diag.log("Telegram : envoi impossible ($it)") }
            }.start()
        }
        if (watchingCamId == cam.id) return      // déjà à l'écran
        if (motion) return                       // simple mouvement : enregistré, mais pas affiché
        mosaicTakeover?.let { if (it(cam.id, kind)) return } // la mosaïque prend l'alerte en charge
        // Caméra déjà visible dans la mosaïque : on surligne sa tuile, pas d'overlay.
        if (cam.id in visibleCamIds) { mosaicListener?.invoke(cam.id, kind); return }
        // Alerte par-dessus une autre appli = Premium : en gratuit, journal seul.
        if (!CrashGuard.inApp() && !Access.state(ctx).overlay) {
            // freeWarned lives in the companion and is logged once per process. overlayWarned is
            // logged once per service instance.
            if (!freeWarned) Diag.log("Gratuit : alerte « ${cam.name} » non affichée par-dessus l'autre appli (fonction Premium) — notée dans les événements")
            freeWarned = true
            return
        }
        if (canOverlay(ctx)) {
            AlertOverlay.show(applicationContext, cam, kind, r.first.id, prefs)
        } else if (CrashGuard.topActivity() != null) {
            // L'autorisation « afficher par-dessus » manque, mais une de nos activités est
            // à l'écran : l'alerte s'affiche dans l'appli.
            if (!overlayWarned) Diag.log("Alertes : autorisation « afficher par-dessus » absente → carte dans GraviCam, plein écran par-dessus les autres applis")
            overlayWarned = true
            AlertOverlay.show(applicationContext, cam, kind, r.first.id, prefs)
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Avant Android 10 : l'alerte s'ouvre en plein écran sans autorisation.
            if (!overlayWarned) Diag.log("Alertes : autorisation « afficher par-dessus » absente → alertes en plein écran (Android ${Build.VERSION.RELEASE})")
            overlayWarned = true
            AlertOverlay.showWithoutOverlay(applicationContext, cam, r.first.id, prefs)
        } else if (!overlayWarned) {
            overlayWarned = true
            Diag.log("Alertes : autorisation « afficher par-dessus les autres applications » manquante")
        }
    }

    // ── Santé : caméra injoignable ──

    private fun startHealth() {
        // The previous health thread is interrupted so only one loop probes the cameras. It is a
        // daemon and ends on InterruptedException, including during sleep.
        healthThread?.interrupt()
        healthThread = Thread {
            val misses = HashMap<String, Int>()  // échecs consécutifs par caméra
            val down = HashSet<String>()         // signalée hors-ligne
            try {
                // Première sonde après 20 s, puis chaque minute ; hors-ligne après
                // 2 échecs consécutifs.
                Thread.sleep(20_000)
                while (!Thread.currentThread().isInterrupted) {
                    for (cam in CameraStore.active(this)) {
                        if (HealthStore.probe(cam)) {
                            misses.remove(cam.id)
                            // Back online is reported only for a camera that was reported offline.
                            // A single miss followed by a success just resets its counter.
                            if (down.remove(cam.id)) main.post { onBackOnline(cam) }
                        } else {
                            val n = (misses[cam.id] ?: 0) + 1
                            misses[cam.id] = n
                            // Only the second consecutive miss reports the camera offline. Later
                            // misses (n = 3, 4, …) find it already in down and stay silent. With
                            // probes at 20 s and about 80 s, the offline report comes after the
                            // second probe.
                            if (n == 2 && down.add(cam.id)) main.post { onOffline(cam) }
                        }
                    }
                    Thread.sleep(60_000)
                }
            } catch (_: InterruptedException) { }
        }.apply { isDaemon = true; start() }
    }

    private fun stillActive(cam: Camera) = CameraStore.active(this).any { it.id == cam.id }

    private fun onOffline(cam: Camera) {
        // The health thread only posts. The camera may have been removed before this runs on the
        // main thread.
        if (!stillActive(cam)) return // retirée entre-temps : rien à notifier
        val ctx = this
        val prefs = AlertPrefs.load(ctx)
        Diag.log("Santé : ${cam.name} ne répond plus")
        if (!prefs.offlineAlert) return
        // Au journal, puis Telegram si configuré.
        EventLog.add(ctx, cam.id, cam.name, EvKind.OFFLINE)
        // Offline reports go out as text without a snapshot, for any Telegram mode other than 0.
        if (prefs.telegramReady && prefs.tgMode != 0) Thread {
            Telegram.sendMessage(prefs.tgToken, prefs.tgChat, caption(EvKind.OFFLINE, cam))
        }.start()
    }

    private fun onBackOnline(cam: Camera) {
        if (!stillActive(cam)) return // retirée entre-temps : rien à notifier
        val ctx = this
        val prefs = AlertPrefs.load(ctx)
        Diag.log("Santé : ${cam.name} de nouveau en ligne")
        if (prefs.offlineAlert && prefs.telegramReady && prefs.tgMode != 0) Thread {
            Telegram.sendMessage(prefs.tgToken, prefs.tgChat,
                "✅ ${L.t("De nouveau en ligne")} — ${cam.name}")
        }.start()
    }

    private fun caption(kind: EvKind, cam: Camera): String {
        val name = AppSettings.load(this).displayName
        // Locale.US keeps the time digits ASCII whatever the device locale.
        val time = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        val head = if (kind == EvKind.OFFLINE) "⚠️" else "🔴"
        return "$head ${L.t(kind.fr)} — ${cam.name}\n$time" +
            (if (name.isNotBlank()) " · $name" else "") + "\nGraviCam"
    }

    private fun notification(nActive: Int): Notification {
        L.load(this) // le titre suit la langue de l'interface
        val ctx = this
        val builder = if (Build.VERSION.SDK_INT >= 26) Api26.builder(ctx, CHANNEL,
            L.t("Alertes caméras"))
        else @Suppress("DEPRECATION") Notification.Builder(ctx).setPriority(Notification.PRIORITY_LOW)
        val pi = PendingIntent.getActivity(ctx, 0, Intent(ctx, HomeActivity::class.java),
            if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0)
        return builder
            .setSmallIcon(com.pelvitra.camview.R.mipmap.ic_launcher)
            .setContentTitle(L.t(if (engine == null && nActive <= 0) "GraviCam actif" else "Alertes caméras actives"))
            .setContentText(
                if (nActive > 0) L.f("%d caméra(s) surveillée(s)", nActive)
                else // Sans alerte vidéo : l'adresse de l'interface web, sinon « Démarrage… ».
                     WebHost.url()?.let { "${L.t("Interface web")} : $it" }
                        ?: L.t("Démarrage…")
            )
            .setOngoing(true)
            .setContentIntent(pi)
            .build()
    }

    companion object {
        private const val NOTIF_ID = 7
        private const val CHANNEL = "alerts"

        /** Instance du service si elle tourne (sinon null). */
        @Volatile var instance: AlertService? = null
            private set

        /** État actuel de surveillance des alertes vidéo. */
        fun statusLines(): List<String> = (instance?.engine?.statusLines() ?: emptyList()) +
            listOfNotNull(instance?.demoCam?.let { "${it.name} — " + L.f("détection simulée toutes les %d min", (DemoCam.everyMs / 60_000).toInt()) })

        /** Id de la caméra actuellement regardée : ses détections ne sont pas affichées en alerte. */
        @Volatile var watchingCamId: String? = null

        /** Ids des caméras affichées dans la mosaïque : une détection sur l'une d'elles
         *  y surligne la tuile au lieu d'ouvrir l'overlay (la caméra est déjà à l'écran). */
        @Volatile var visibleCamIds: Set<String> = emptySet()

        /** Appelé pour une détection sur une caméra visible dans la mosaïque (surlignage de la tuile). */
        @Volatile var mosaicListener: ((String, EvKind) -> Unit)? = null

        /** S'il rend vrai, la mosaïque prend l'alerte en charge et rien d'autre n'est affiché. */
        @Volatile var mosaicTakeover: ((String, EvKind) -> Boolean)? = null

        @Volatile private var freeWarned = false // une fois par processus

        /** Vrai si l'on peut afficher un overlay par-dessus les autres applications. */
        fun canOverlay(ctx: Context): Boolean =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Api23.canDrawOverlays(ctx)

        /**
         * Démarre ou arrête le service selon ce qui doit tourner (alertes vidéo, interface
         * web, hook d'alertes, Veille, enregistrement continu). À appeler quand l'état change.
         */
        fun sync(ctx: Context) {
            val app = ctx.applicationContext
            val p = AlertPrefs.load(app)
            val needAlerts = p.enabled && CameraStore.active(app).any { it.alerts }
            val want = needAlerts || WebHost.wanted(app) || (p.hookOn && AlertHook.allowed(app)) || Veille.on(app) || Continuous.wanted(app)
            WebHost.ensure(app)
            // Le service en marche relit sa configuration.
            val svc = instance
            // The reload is posted and checked again against instance. A service destroyed or
            // replaced before the post runs is therefore not reloaded.
            if (svc != null) svc.main.post { if (instance === svc) svc.reload() }
            try {
                if (want) {
                    val intent = Intent(app, AlertService::class.java)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Api26.startForeground(app, intent)
                    else app.startService(intent)
                } else if (instance != null) {
                    app.stopService(Intent(app, AlertService::class.java))
                }
            } catch (e: Exception) {
                // Android refuse parfois de démarrer le service : on le journalise.
                Diag.log("Alertes : démarrage du service refusé par le système (${e.javaClass.simpleName})")
            }
        }

        /**
         * Alerte venue de l'extérieur (entrée d'alerte) : même parcours qu'une détection
         * du moteur, avec un anti-rebond de 5 s. Si le service est arrêté, l'alerte est
         * perdue et le service est relancé par [sync].
         */
        fun external(ctx: Context, cam: Camera, kind: EvKind) {
            val a = instance
            // With no running service the alert is dropped. sync() only starts the service if
            // something needs it.
            if (a == null) {
                Diag.log("Entrée d'alerte : service des alertes arrêté — alerte « ${cam.name} » perdue")
                sync(ctx)
                return
            }
            // The fixed 5 s replaces the user's cooldown setting for external triggers, and each
            // suppressed trigger is logged.
            a.onDetection(cam, kind, "entrée d'alerte", cooldownMs = 5_000L)
        }
    }
}
