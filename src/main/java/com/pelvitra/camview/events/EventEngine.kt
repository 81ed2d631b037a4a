package com.pelvitra.camview.events

import com.pelvitra.camview.Brand
import com.pelvitra.camview.Camera
import com.pelvitra.camview.DemoCam
import com.pelvitra.camview.Diag
import com.pelvitra.camview.onvif.Onvif
import com.pelvitra.camview.onvif.OnvifException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap

/**
 * Détection d'événements, regroupée par connexion (même type, hôte, port et
 * identifiants).
 *
 * Méthodes, par groupe, dans l'ordre :
 *  - Hikvision ISAPI `alertStream` ;
 *  - Dahua `eventManager.cgi` ;
 *  - ONVIF PullPoint standard ;
 *  - comparaison d'images : facultative, fournie par l'app via [ImageDiff].
 *
 * Si la méthode courante n'est pas la préférée du type, on retente la
 * préférée au bout de 5 min.
 */
class EventEngine(
    cameras: List<Camera>,
    private val onEvent: (Camera, EvKind, String) -> Unit,
    private val diffFactory: (() -> ImageDiff?)? = null,
) {
    /** Implémentation fournie par l'app. */
    interface ImageDiff {
        /** Lit une image pour cette caméra ; true si changement significatif. */
        fun feed(key: String, jpeg: ByteArray): Boolean
    }

    enum class Method(val label: String) {
        HIK("Hikvision ISAPI"),
        DAHUA("Dahua eventManager"),
        ONVIF("ONVIF"),
        DIFF("Comparaison d'images")
    }

    /** Caméras partageant une connexion (même type, hôte, port et identifiants). */
    private inner class Group(val cams: List<Camera>) : Thread("events-" + hostOf(cams[0])) {
        val first: Camera = cams[0]
        val host: String = hostOf(first)
        val port: Int = first.httpPort
        val user: String = first.username
        val pass: String = first.password
        @Volatile var status = "démarrage…"
        @Volatile var count = 0
        private var beat = false    // Dahua a-t-il émis un battement ? (diagnostic silence)
        @Volatile private var conn: HttpURLConnection? = null
        @Volatile private var onvif: Onvif? = null
        private var wasConnected = false    // évite le bruit à chaque retentative
        private var connected = false
        private var mute = false
        private var quiet = false
        @Volatile private var fallbackUntil = 0L

        init {
            isDaemon = true
        }

        /** Arrêt non bloquant : la coupure réseau tourne dans un thread à part. */
        fun shutdown() {
            // The interrupt comes first so sleeps and waits end. disconnect() and unsubscribe()
            // may block, so they run on another thread.
            interrupt()
            val c = conn
            val o = onvif
            Thread {
                if (c != null) try { c.disconnect() } catch (_: Exception) {}
                if (o != null) try { o.unsubscribe() } catch (_: Exception) {}
            }.start()
        }

        override fun run() {
            val order = when (family(first)) {
                "HIK" -> listOf(Method.HIK, Method.ONVIF, Method.DIFF)
                "DAHUA" -> listOf(Method.DAHUA, Method.ONVIF, Method.DIFF)
                else -> listOf(Method.ONVIF, Method.DIFF)
            }.filter { !(it == Method.DIFF && diffFactory == null) }
            var idx = 0
            var backoff = 2000L
            var fails = 0
            var realWork = false
            while (alive()) {
                val m = order[idx]
                connected = false
                status = "${m.label} : connexion…"
                // The deadline is set only while running a method other than order[0]; running the
                // preferred method clears it.
                fallbackUntil = if (idx > 0 && order.size > 1 && order[0] != m) {
                    if (fallbackUntil > 0L) fallbackUntil else System.currentTimeMillis() + RETRY_PRIMARY_MS
                } else 0L
                var err = ""
                var configError = false
                try {
                    when (m) {
                        Method.HIK -> {
                            val url = "http://$host:$port/ISAPI/Event/notification/alertStream"
                            runStream(url, HIK_READ_MS, m) { HikParser().let { p -> { data: String -> p.feed(data) } } }
                        }
                        Method.DAHUA -> {
                            // Après un cycle muet (caméra sans battement), délai de lecture long.
                            val url = "http://$host:$port/cgi-bin/eventManager.cgi?action=attach" +
                                "&codes=[VideoMotion,SmartMotionHuman,SmartMotionVehicle,CrossLineDetection,CrossRegionDetection]&heartbeat=5"
                            runStream(url, if (mute) dahuaMuteMs else dahuaReadMs, m) { DahuaParser().let { p -> { data: String -> p.feed(data) } } }
                        }
                        Method.ONVIF -> runOnvif()
                        Method.DIFF -> runDiff()
                    }
                    err = "flux interrompu"
                    // The continue skips backoff, fail counting and logging, so a silent Dahua
                    // stream is reopened at once.
                    if (quiet) {
                        // Silence attendu (caméra Dahua sans battement) : rouvrir
                        // quasi immédiatement, mais sans bruit dans le journal ni
                        // escalade de paliers (ce n'est pas une panne).
                        quiet = false
                        continue
                    }
                } catch (e: InterruptedException) {
                    break
                } catch (e: Exception) {
                    err = e.message ?: e.javaClass.simpleName
                    // These types are counted as configuration problems and skip the network retry
                    // rule below.
                    configError = e is HttpError || e is OnvifException || e is IllegalStateException
                }
                if (!alive()) break
                if (connected) { backoff = 2000; fails = 0; realWork = true }
                val down = System.currentTimeMillis()
                // 0 means no fallback deadline; a passed deadline skips every retry branch and
                // falls through to idx = 0, so the preferred method is tried again.
                val retry = fallbackUntil in 1..down
                if (wasConnected) {
                    // The loss is logged once per connected period. A planned return to the
                    // preferred method is not logged as a loss.
                    if (!retry) Diag.log("Alertes — $host : ${m.label} : connexion perdue ($err) — reconnexion…")
                    wasConnected = false
                }
                if (retry) {
                    Diag.log("Alertes — $host : nouvel essai de ${order[0].label}")
                } else {
                    // La méthode a déjà fonctionné : simple reconnexion.
                    if (realWork && !configError) {
                        status = "${m.label} : reconnexion ($err)"
                        // Backoff doubles and is capped: 2000, 4000, 8000, then 15000 ms.
                        pause(jitter(backoff)); backoff = (backoff * 2).coerceAtMost(15000L); continue
                    }
                    // Erreur réseau (pas de config) : jusqu'à 4 essais, puis on insiste
                    // tant que l'hôte reste injoignable, sans changer de méthode.
                    if (!configError && ++fails < 4 || !configError && !reachable()) {
                        status = "${m.label} : réseau injoignable, nouvel essai ($err)"
                        pause(jitter(backoff)); backoff = (backoff * 2).coerceAtMost(15000L); continue
                    }
                    idx++
                    if (idx < order.size) {
                        backoff = 2000; fails = 0; realWork = false
                        continue
                    }
                    // Every method failed: after 60 s the loop restarts from the preferred method.
                    status = "aucune source de détection ($err)"
                    Diag.log("Alertes — $host : aucune source de détection ($err)")
                    pause(60000)
                }
                idx = 0; backoff = 2000; fails = 0; realWork = false
            }
            status = "arrêté"
        }

        private fun alive() = running && !isInterrupted

        /** L'hôte accepte-t-il une connexion TCP sur son port (3 s max) ? */
        private fun reachable(): Boolean = try {
            Socket().use { it.connect(InetSocketAddress(host, port), 3000) }
            true
        } catch (_: Exception) { false }

        /**
         * Adds 0 to 20 % of the delay, so groups do not reconnect in step; for example, 8000
         * becomes 8000 to 9599 ms.
         */
        private fun jitter(ms: Long) = ms + (Math.random() * ms * 0.2).toLong()

        private fun pause(ms: Long) {
            // Waiting on wake lets networkBack() cut every group's pause short. Re-interrupting
            // keeps the stop visible to alive().
            try { synchronized(wake) { wake.wait(ms) } } catch (_: InterruptedException) { interrupt() }
        }

        /** Délai de la méthode de repli écoulé : retenter la préférée. */
        fun fallbackExpired(): Boolean {
            val now = System.currentTimeMillis()
            return fallbackUntil in 1..now
        }

        private fun ok(m: Method) {
            connected = true
            status = "${m.label} : connecté"
            if (!wasConnected) { wasConnected = true; Diag.log("Alertes — $host : ${m.label} en service") }
        }

        /** Lecteur de flux HTTP : chaque bloc reçu passe au parseur fourni,
         *  les événements obtenus sont routés vers les caméras. */
        private fun runStream(url: String, read: Int, m: Method, mkParser: () -> ((String) -> List<RawEvent>)) {
            val c = Http.open(url, user, pass, read)
            conn = c
            try {
                var got = false
                try {
                    ok(m)
                    val feed = mkParser()
                    val buf = ByteArray(8192)
                    val rd = c.inputStream
                    while (alive()) {
                        val n = rd.read(buf)
                        // End of stream returns normally, and run() records "flux interrompu".
                        if (n < 0) break
                        if (n == 0) continue
                        got = true
                        // ISO-8859-1 maps each byte to one char, so arbitrary bytes never fail to
                        // decode, even when a multi-byte sequence is split across reads.
                        val chunk = String(buf, 0, n, Charsets.ISO_8859_1)
                        // A heartbeat clears mute, so the next Dahua connection uses the normal
                        // read timeout again.
                        if (chunk.contains("Heartbeat")) { beat = true; mute = false }
                        for (ev in feed(chunk)) dispatch(ev, m)
                    }
                } catch (e: SocketTimeoutException) {
                    // Only Dahua tolerates a read timeout. Data plus a past heartbeat means a
                    // broken channel and a real reconnect; otherwise the camera is marked mute,
                    // and later cycles use dahuaMuteMs.
                    if (m != Method.DAHUA) throw e
                    if (mute) { /* muet déjà connu */ }
                    else if (got && beat) throw e           // channel cassé : on repart
                    else { mute = true
                        Diag.log("Alertes — $host : cette caméra n'envoie pas de battement — silence normal, connexion rouverte toutes les ${dahuaMuteMs / 60000} min sans autre ligne") }
                    // Set on every tolerated Dahua timeout, including ones already known as mute,
                    // so the run loop reopens quietly.
                    quiet = true
                }
            } finally {
                // conn is cleared before the disconnect, so shutdown() only sees a connection that
                // is still live.
                conn = null
                try { c.disconnect() } catch (_: Exception) {}
            }
        }

        private fun runOnvif() {
            val client = Onvif(host, port, user, pass, 1)
            onvif = client
            try {
                client.subscribe()
                // NVR multi-caméras : résoudre le token de chaque canal.
                val tokens = if (cams.size > 1) {
                    client.sourceChannels()
                } else emptyMap()
                ok(Method.ONVIF)
                var created = System.currentTimeMillis()
                while (alive()) {
                    val t0 = System.currentTimeMillis()
                    val body = client.pull(10)
                    val msgs = OnvifEvents.parse(body)
                    for (el in msgs) {
                        val kind = OnvifEvents.kindOf(el) ?: continue
                        val token = OnvifEvents.sourceToken(el)
                        // An unknown or unresolved source token gives channel 0. In a multi-camera
                        // group that matches no camera, because camera channels are at least 1.
                        dispatch(RawEvent(kind, token?.let { tokens[it] } ?: 0), Method.ONVIF)
                    }
                    val now = System.currentTimeMillis()
                    // The subscription is renewed every 50 s. A failed renewal is ignored, and the
                    // next pull surfaces any real loss.
                    if (now - created > 50_000) {
                        try { client.renew() } catch (_: Exception) {}
                        created = now
                    }
                    // If the pull comes back empty in under 1 s, a 1 s sleep keeps the loop from
                    // spinning.
                    if (msgs.isEmpty() && now - t0 < 1000) Thread.sleep(1000)
                    // A normal return lets run() see the expired deadline and switch back to the
                    // preferred method.
                    if (fallbackExpired()) return      // retour au préféré : on relâche
                }
            } finally {
                onvif = null
                // Unsubscribe runs only on stop. It uses its own thread so the network call cannot
                // delay the thread's exit.
                if (!alive()) Thread { client.unsubscribe() }.start()   // arrêt via shutdown : ne pas bloquer
            }
        }

        private fun runDiff() {
            val factory = diffFactory ?: return
            val diff = factory() ?: return
            // Snapshot par caméra du groupe.
            val targets = cams.mapNotNull { c -> snapshotUrl(c)?.let { c to it } }
            if (targets.isEmpty()) throw IllegalStateException("pas d'image instantanée disponible")
            // Examples: 1 camera gives 1500 ms, and 4 cameras give 2800 ms per cycle.
            val cycle = maxOf(1500L, targets.size * 700L)   // cycle d'au moins 1,5 s, 0,7 s par caméra
            var fails = 0
            while (alive()) {
                val t0 = System.currentTimeMillis()
                for ((c, url) in targets) {
                    try {
                        val jpg = Http.get(url, user, pass)
                        fails = 0
                        if (!connected) ok(Method.DIFF)
                        if (diff.feed(c.id, jpg)) fire(c, EvKind.MOTION, Method.DIFF)
                    } catch (e: InterruptedException) { throw e }
                    catch (e: Exception) { if (++fails >= 6) throw e }   // 6 échecs de suite → méthode suivante
                }
                val sleep = cycle - (System.currentTimeMillis() - t0)
                if (sleep > 0) Thread.sleep(sleep)
                if (fallbackExpired()) return
            }
        }

        /** Route un événement (canal en base 1 côté NVR) vers les caméras du groupe. */
        private fun dispatch(ev: RawEvent, m: Method) {
            // A single-camera group takes every event, whatever its channel.
            val targets = if (cams.size == 1) cams else cams.filter { c ->
                val n = c.channel.coerceAtLeast(1)
                // A camera matches by channel, by altChannel or by channel minus 32; for example,
                // event channel 33 reaches the camera on channel 1. Channels below 1 count as 1.
                ev.channel == n || ev.altChannel == n || (ev.channel > 32 && ev.channel - 32 == n)
            }
            for (c in targets) fire(c, ev.kind, m)
        }

        /** Anti-rafale : même (caméra, type) moins de 5 s après → ignoré. */
        private fun fire(c: Camera, kind: EvKind, m: Method) {
            val now = System.currentTimeMillis()
            val key = c.id + kind.name
            // lastFire is shared by all groups of this engine, so suppression is per camera and
            // kind across connections.
            if (now - (lastFire[key] ?: 0L) < 5_000) return
            lastFire[key] = now
            // Only events that get past the 5 s filter are counted.
            count++
            try { onEvent(c, kind, m.label) } catch (_: Exception) {}
        }
    }

    companion object {
        private const val HIK_READ_MS = 35000
        private const val DAHUA_READ_MS = 15000
        @Volatile var dahuaReadMs = 15000   // délai de lecture Dahua (battement demandé : 5 s)
        @Volatile var dahuaMuteMs = 120000  // délai de lecture d'une caméra sans battement
        private const val BACKOFF_MIN = 2000L
        private const val BACKOFF_MAX = 15000L
        private const val RETRY_PRIMARY_MS = 5 * 60 * 1000L
        private const val DAHUA_MUTE_MS = 120000   // pas de battement : une connexion / 2 min

        fun family(c: Camera) = when (c.brand) {
            Brand.HIKVISION -> "HIK"
            Brand.DAHUA -> "DAHUA"
            else -> "ONVIF"
        }

        fun hostOf(c: Camera): String {
            if (c.host.isNotBlank()) return c.host.trim()
            if (DemoCam.isDemo(c)) return ""
            return try {
                val a = c.customUrl.trim().substringAfter("://", "").substringBefore('/')
                a.substringAfterLast('@').let { h ->
                    if (h.startsWith("[")) h.substringBefore(']') + "]" else h.substringBefore(':')
                }
            } catch (_: Exception) { "" }
        }
    }

    @Volatile private var running = false
    private val wake = Object()
    private val groups = cameras
        .filter { hostOf(it).isNotEmpty() }
        .groupBy { "${family(it)}|${hostOf(it)}|${it.httpPort}|${it.username}|${it.password}" }
        .map { (_, cams) -> Group(cams) }
    private val lastFire = ConcurrentHashMap<String, Long>()    // anti-rafale 5 s
    fun networkBack() {
        synchronized(wake) { wake.notifyAll() }
    }

    fun start() {
        running = true
        groups.forEach { it.start() }
    }

    fun stop() {
        running = false
        groups.forEach { it.shutdown() }    // non bloquant : la coupure TCP tourne à part
    }

    /** Ligne d'état par groupe (journal diagnostic). */
    fun statusLines(): List<String> = groups.map {
        "${it.cams.joinToString(", ") { c -> c.name }} (${it.host}) — ${it.status}" +
            if (it.count > 0) " · ${it.count} détection(s)" else ""
    }

    private val snapCache = ConcurrentHashMap<String, String>()

    /** Source d'instantané : Hikvision ISAPI picture, Dahua snapshot.cgi ou
     *  ONVIF GetSnapshotUri ; une absence est mémorisée sous forme de chaîne vide. */
    fun snapshotUrl(c: Camera): String? {
        // Once a camera id is resolved, its URL or its absence is reused without a new lookup.
        snapCache[c.id]?.let { return it.ifEmpty { null } }
        val host = hostOf(c)
        if (host.isEmpty()) return null
        val ch = c.channel.coerceAtLeast(1)
        val url = when (c.brand) {
            // The ISAPI id is the channel followed by "01"; for example, channel 2 gives "201".
            Brand.HIKVISION -> "http://$host:${c.httpPort}/ISAPI/Streaming/channels/${ch}01/picture"
            Brand.DAHUA -> "http://$host:${c.httpPort}/cgi-bin/snapshot.cgi?channel=$ch"
            else -> try { Onvif(host, c.httpPort, c.username, c.password, ch).snapshotUri() } catch (_: Exception) { return null }
        }
        snapCache[c.id] = url ?: ""
        return url
    }

    /** Instantané JPEG (null si indisponible). Appel bloquant : hors UI. */
    fun snapshot(c: Camera): ByteArray? {
        return try {
            val u = snapshotUrl(c) ?: return null
            Http.get(u, c.username, c.password)
        } catch (_: Exception) {
            null
        }
    }
}
