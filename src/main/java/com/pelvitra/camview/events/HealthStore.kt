package com.pelvitra.camview.events

import com.pelvitra.camview.Camera
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap

/**
 * État de santé du parc. Sondes légères (connexion TCP sur le port RTSP) plutôt
 * que RTSP complet. Le RTSP complet n'est fait que sur demande ([probe] avec deep).
 */
object HealthStore {
    class State(
        val online: Boolean,
        val latencyMs: Long,
        val time: Long,              // dernier sondage
        val since: Long,             // depuis quand dans cet état (inchangé si l'état ne change pas)
        val problem: String? = null  // message si la connexion répond mais refuse le flux
    )
    val states = ConcurrentHashMap<String, State>()

    /**
     * Sonde légère (TCP sur le port RTSP) et, si demandé, acquittement RTSP complet
     * qui distingue les vrais problèmes (mauvais mot de passe, rejet du flux) d'une
     * caméra simplement injoignable. Met à jour l'état et renvoie vrai si en ligne.
     */
    fun probe(cam: Camera, deep: Boolean = false): Boolean {
        val host = EventEngine.hostOf(cam)
        /**
         * Reports online without recording any state.
         */
        if (host.isEmpty()) return true   // pas d'hôte : rien à sonder
        val port = rtspPort(cam)
        val t0 = System.currentTimeMillis()
        val up = try {
            // 3 s connect timeout. Any exception, including an unresolvable host, counts as
            // offline.
            Socket().use { it.connect(InetSocketAddress(host, port), 3000) }
            true
        } catch (_: Exception) { false }
        /**
         * Includes failed attempts, up to the timeout.
         */
        val dt = System.currentTimeMillis() - t0
        val problem = if (up && deep) {
            try { com.pelvitra.camview.rtsp.RtspClient(cam.url(false)).probe(); null }
            catch (e: com.pelvitra.camview.rtsp.RtspException) {
                if (e.authFailed) "Identifiant ou mot de passe refusé" else (e.message ?: "flux refusé")
            } catch (e: java.io.EOFException) {
                // La caméra a coupé la connexion pendant l'essai.
                "connexion fermée par la caméra"
            } catch (e: Exception) {
                "pas de réponse RTSP (${e.message ?: e.javaClass.simpleName})"
            }
        } else if (up) states[cam.id]?.problem else null
        val now = System.currentTimeMillis()
        val prev = states[cam.id]
        /**
         * since resets only when online flips. A change of problem alone keeps it.
         */
        states[cam.id] = State(up, dt, now, if (prev == null || prev.online != up) now else prev.since, problem)
        return up
    }

    /** Port RTSP du flux principal, tiré de l'URL personnalisée si définie. */
    fun rtspPort(cam: Camera): Int =
        if (cam.customUrl.isNotBlank())
            cam.customUrl.substringAfter("://", "")
                .substringBefore('/').substringAfterLast('@')
                .substringAfterLast(':', "").toIntOrNull() ?: 554
        else cam.port
}
