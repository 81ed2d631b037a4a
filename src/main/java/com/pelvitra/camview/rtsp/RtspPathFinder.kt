package com.pelvitra.camview.rtsp

import android.net.Uri
import com.pelvitra.camview.Diag

/**
 * Recherche automatique du ou des chemin(s) RTSP d'une caméra/enregistreur.
 * Essaie des motifs connus et SONDE reellement : un chemin est “trouve” si
 * le client RTSP y annonce une piste video (un echec d'authentification
 * remonte en exception). L’auth est fournie dans l’URL (userinfo) pour les
 * modeles qui exigent l’authentification meme pour decouvrir.
 */
object RtspPathFinder {

    /**
     * Only the main path receives the channel, user and password placeholders. A null sub means
     * there is no secondary stream to probe.
     */
    class Tpl(val name: String, val main: String, val sub: String?)

    /** Motifs connus. {c}=canal 1.., {c0}=canal 0.., {cc}=canal sur 2 chiffres. */
    val TEMPLATES = listOf(
        // Xiongmai / XMeye : stream=0 = principal, stream=1 = secondaire.
        Tpl("Xiongmai / XMeye", "/user={u}&password={p}&channel={c}&stream=0.sdp?real_stream",
                                "/user={u}&password={p}&channel={c}&stream=1.sdp?real_stream"),
        Tpl("Uniview", "/unicast/c{c}/s0/live", "/unicast/c{c}/s1/live"),
        Tpl("Uniview caméra", "/media/video1", "/media/video2"),
        Tpl("Hanwha NVR", "/LiveChannel/{c0}/media.smp", null),
        Tpl("Hanwha caméra", "/profile2/media.smp", "/profile3/media.smp"),
        Tpl("Axis", "/axis-media/media.amp?camera={c}",
                     "/axis-media/media.amp?camera={c}&resolution=640x360"),
        Tpl("Reolink", "/Preview_{cc}_main", "/Preview_{cc}_sub"),
        Tpl("Reolink (ancien)", "/h264Preview_{cc}_main", "/h264Preview_{cc}_sub"),
        Tpl("Luminys", "/video/livemedia?Ch={c}&Streamtype=0",
                       "/video/livemedia?Ch={c}&Streamtype=1"),
        Tpl("Sunell", "/{c}/1", "/{c}/2"),
        Tpl("TP-Link Tapo / VIGI", "/stream1", "/stream2"),
        Tpl("Générique ch0", "/live/ch{c0}_0", "/live/ch{c0}_1"),
        Tpl("Générique h264", "/ch{c0}_0.h264", "/ch{c0}_1.h264"),
        Tpl("Générique 11/12", "/{c}1", "/{c}2"),
        Tpl("Générique live", "/live/main", "/live/sub"),
        Tpl("Générique av0", "/av0_0", "/av0_1"),
        Tpl("Générique onvif", "/onvif1", "/onvif2"),
        Tpl("Racine", "/", null),
    )

    /**
     * Example: ch=3 gives {c0}=2, {cc}=03 and {c}=3. Credentials are percent-encoded so that
     * characters like '&' or '=' cannot split the query.
     */
    fun fill(path: String, ch: Int, user: String, pass: String) = path
        .replace("{c0}", (ch - 1).toString())
        .replace("{cc}", "%02d".format(ch))
        .replace("{c}", ch.toString())
        .replace("{u}", Uri.encode(user))
        .replace("{p}", Uri.encode(pass))

    /**
     * Percent-encoding keeps ':' or '@' in a password from breaking the userinfo. With a blank
     * user, no userinfo is sent and the password is dropped.
     */
    private fun url(host: String, port: Int, user: String, pass: String, path: String): String =
        "rtsp://" + (if (user.isBlank()) "" else "${Uri.encode(user)}:${Uri.encode(pass)}@") +
            "$host:$port" + path

    /** Seam de test : le sondage RTSP reel ouvre un reseau et tournerait
     *  ~3 s a vide. Les tests substituent la reponse. */
    @JvmStatic
    var testHook: ((String) -> Boolean)? = null

    /**
     * true si l’URL sert un flux : le client y annonce une piste video. Un
     * echec d'authentification est remonte en RtspException (authFailed).
     */
    fun answers(u: String, ms: Long = 3000): Boolean {
        // With a test hook set, no thread or socket is opened.
        testHook?.let { return it(u) }
        val client = RtspClient(u)
        var ok = false
        var authFailed: RtspException? = null
        val lock = Object()
        // client.run blocks, so it runs on its own thread while the caller waits at most ms.
        val t = Thread({
            try {
                client.run(object : RtspListener {
                    override fun onTrack(track: VideoTrack) {
                        // ok is set before the notify, and close() ends run so the thread can exit
                        // early.
                        ok = true
                        synchronized(lock) { lock.notifyAll() }
                        client.close()
                    }
                    override fun onAccessUnit(
                        au: ByteArray,
                        nalTypes: IntArray,
                        rtpTimestamp: Long
                    ) = Unit
                })
            } catch (e: RtspException) {
                // Only authentication failures are kept. Any other error just counts as "does not
                // answer".
                if (e.authFailed) authFailed = e
            } catch (_: Throwable) {
            }
            // Wakes the caller once run ends for any reason, so a refused connection does not cost
            // the full timeout.
            synchronized(lock) { lock.notifyAll() }
        }, "rtsp-path")
        t.isDaemon = true
        t.start()
        // Checking ok and isAlive under the lock skips the wait when the thread has already
        // finished.
        synchronized(lock) { if (!ok && t.isAlive) lock.wait(ms) }
        // Stops a probe still connecting after the timeout.
        client.close()
        // An auth failure is rethrown only if no track was seen. It propagates out of find().
        authFailed?.let { if (!ok) throw it }
        return ok
    }

    private fun noAuth(u: String) = u.replaceFirst(Regex("^rtsp://[^/@]*@"), "rtsp://")

    class Found(val tpl: Tpl, val streams: List<Pair<String, String?>>)

    /**
     * Cherche sur chaque canal 1..[maxCh] (arret au premier canal muet), puis
     * s'arrete au premier motif trouve. null = rien de fiable.
     */
    fun find(host: String, port: Int, user: String, pass: String,
             maxCh: Int = 64): Found? {
        // List order is priority. The first template whose channel-1 main stream answers wins, and
        // the rest are never tried.
        for (tpl in TEMPLATES) {
            if (!answers(url(host, port, user, pass, fill(tpl.main, 1, user, pass))))
                continue
            val streams = mutableListOf<Pair<String, String?>>()
            // Templates without a channel placeholder yield a single entry.
            val multi = tpl.main.contains("{c")
            for (ch in 1..maxCh) {
                val main = url(host, port, user, pass, fill(tpl.main, ch, user, pass))
                // Channel 1 was already probed above. The scan stops at the first silent channel,
                // so later channels after a gap are not found.
                if (ch > 1 && !answers(main)) break
                val sub = tpl.sub?.let {
                    val s = url(host, port, user, pass, fill(it, ch, user, pass))
                    if (answers(s)) s else null
                }
                streams.add(noAuth(main) to sub?.let { noAuth(it) })
                if (!multi) break
            }
            Diag.log("Recherche RTSP $host : chemin « ${tpl.name} » trouvé · " +
                "${streams.size} canal(aux)" +
                if (streams.any { it.second != null }) " · avec sous-flux" else " · sans sous-flux")
            return Found(tpl, streams)
        }
        Diag.log("Recherche RTSP $host : aucun chemin connu ne répond " +
            "(${TEMPLATES.size} essayés) — URL personnalisée nécessaire")
        return null
    }
}
