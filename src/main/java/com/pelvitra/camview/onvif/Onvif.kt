/*
 * Drives an ONVIF camera over SOAP/HTTP: it discovers service addresses, lists profiles and stream
 * URIs, moves PTZ, manages presets, reads and rewrites the sub-stream encoder, and pulls events.
 * discover() runs once per object and caches the clock offset, capabilities and Media URL.
 * profiles() caches GetProfiles, and both are shared by every later lookup. connect() must succeed
 * before move, stop, gotoPreset, presets or setPreset, and subscribe() must come before pull,
 * renew or unsubscribe. Every request goes through post(), which adds a WS-Security header by
 * default and switches for good to HTTP Digest after a 401 carrying a Digest challenge.
 */
package com.pelvitra.camview.onvif

import com.pelvitra.camview.rtsp.B64
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * ONVIF minimal (SOAP/HTTP) :
 *  · Media : GetProfiles, GetStreamUri, GetSnapshotUri, configuration d'encodeur.
 *  · PTZ   : ContinuousMove (vitesse continue pan/tilt/zoom ∈ [-1..1]),
 *            Stop, préréglages.
 *  · Événements : abonnement PullPoint.
 * Auth WS-Security UsernameToken, ou HTTP Digest si la caméra le demande.
 */
class Onvif(private val host: String, private val port: Int,
            private val user: String, private val pass: String,
            private val channel: Int = 1 /* numéro canal logique 1..N */) {

    /**
     * Set by connect() from the PTZ XAddr; it can be set even when profile selection then fails.
     */
    private var ptzUrl: String? = null
    private var mediaUrl: String? = null
    private var eventsUrl: String? = null
    private var profile: String? = null
    /**
     * Camera UTC minus the local clock, added to the WS-Security Created time. For example, camera
     * 12:00:05 against local 12:00:00 gives +5000 ms.
     */
    private var clockOffsetMs: Long = 0
    /**
     * Once true, body() stops emitting the WS-Security header and post() sends a Digest header
     * built from lastChallenge on the first try.
     */
    private var useHttpDigest = false
    private var lastChallenge: String? = null
    /**
     * Digest nonce count, incremented for each header built with qop=auth during the object's
     * lifetime.
     */
    private var nc = 0
    private var caps: String? = null            // GetCapabilities brut (lazy)
    private var profilesXml: String? = null     // GetProfiles brut (lazy, partagé)
    private var subUrl: String? = null          // abonnement aux événements
    /**
     * Raw inner XML of ReferenceParameters, appended verbatim after the WS-Addressing headers of
     * every subscription request.
     */
    private var subRef = ""                     // en-têtes de réf. d'abonnement

    /**
     * True only after connect() has stored both a PTZ URL and a profile token.
     */
    val ready get() = profile != null && ptzUrl != null

    /**
     * Returns at once when caps is cached. The time step swallows every error and leaves the
     * offset at 0. Errors from GetCapabilities propagate and leave caps null, so the next call
     * retries. GetSystemDateAndTime is sent unauthenticated because the offset it yields feeds the
     * WS-Security timestamp.
     */
    private fun discover() {
        if (caps != null) return
        val dev = "http://$host:$port/onvif/device_service"
        try {
            // 1) Décalage d'horloge (pour le Created de WS-Security).
            val td = post(dev, DEVICE_NS, "<tds:GetSystemDateAndTime/>", false)
            // Captures the content of the first element whose name ends in UTCDateTime, whatever
            // its prefix.
            val u = Regex("<[^>]*UTCDateTime>(.*?)</[^>]*UTCDateTime>", RegexOption.DOT_MATCHES_ALL)
                .find(td)?.groupValues?.get(1)
            if (u != null) {
                // Reads the digits of the first tag ending in the given name inside that block,
                // and returns 0 when the tag is missing.
                val f = fun(n: String) = Regex("<[^>]*:?$n>(\\d+)<").find(u)?.groupValues?.get(1)?.toInt() ?: 0
                val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
                    // clear() zeroes milliseconds and other fields. The month is reduced by 1
                    // because Calendar months start at 0, so ONVIF month 3 becomes March.
                    clear(); set(f("Year"), f("Month") - 1, f("Day"), f("Hour"), f("Minute"), f("Second"))
                }.timeInMillis
                clockOffsetMs = utc - System.currentTimeMillis()
            }
        } catch (e: Exception) {
        }
        // 2) Capacités (URL du service Media).
        val c = post(dev, DEVICE_NS,
            "<tds:GetCapabilities><tds:Category>All</tds:Category></tds:GetCapabilities>", true, timeoutMs = 6000)
        // Falls back to the conventional media_service path on the configured host when no Media
        // XAddr is announced.
        mediaUrl = xaddr(c, "Media") ?: "http://$host:$port/onvif/media_service"
        // caps is assigned last, so the early return in discover() only triggers after a
        // successful capabilities fetch.
        caps = c                                  // on garde en cache
    }

    /**
     * Caches the first successful GetProfiles reply. mediaUrl must already be set by discover().
     */
    private fun profiles(): String = profilesXml
        ?: post(mediaUrl!!, MEDIA_NS, "<trt:GetProfiles/>", true, timeoutMs = 6000).also { profilesXml = it }

    /**
     * Throws OnvifException when no PTZ XAddr exists or no profile can be chosen. The profile is
     * picked for this object's channel.
     */
    fun connect() {
        discover()
        val c = caps!!
        ptzUrl = xaddr(c, "PTZ") ?: throw OnvifException("Cette caméra ne propose pas de PTZ (ONVIF)")
        profile = pickProfile(profiles()) ?: throw OnvifException("Aucun profil vidéo ONVIF")
    }

    // ---- Événements ONVIF (PullPoint) ----

    /** S'abonne aux événements (CreatePullPointSubscription). */
    fun subscribe() {
        discover()
        // Resolved once and reused. It falls back to the conventional event_service path.
        if (eventsUrl == null) eventsUrl = xaddr(caps!!, "Events")
            ?: "http://$host:$port/onvif/event_service"
        val act = "http://www.onvif.org/ver10/events/wsdl/EventPortType/CreatePullPointSubscriptionRequest"
        // Asks for a relative 120-second lifetime, so the caller must renew() before it lapses.
        val resp = post(eventsUrl!!, EVENTS_NS,
            "<tev:CreatePullPointSubscription><tev:InitialTerminationTime>PT120S</tev:InitialTerminationTime></tev:CreatePullPointSubscription>",
            true, wsa(act, eventsUrl!!), timeoutMs = 6000)
        // Without a SubscriptionReference, the subscription is treated as refused.
        val ref = Regex("<[^>/]*:?SubscriptionReference>(.*?)</[^>]*:?SubscriptionReference>",
            RegexOption.DOT_MATCHES_ALL).find(resp)?.groupValues?.get(1)
            ?: throw OnvifException("ONVIF : abonnement aux événements refusé")
        // The manager address is rewritten to the configured host and port. Without an Address,
        // requests go to the events service itself.
        subUrl = Regex("<[^>/]*:?Address>(.*?)</", RegexOption.DOT_MATCHES_ALL)
            .find(ref)?.groupValues?.get(1)?.trim()?.let(::fixHost) ?: eventsUrl
        subRef = Regex("<[^>/]*:?ReferenceParameters>(.*?)</[^>]*:?ReferenceParameters>",
            RegexOption.DOT_MATCHES_ALL).find(ref)?.groupValues?.get(1)?.trim() ?: ""
    }

    /** Tire les notifications (PullMessages) — bloque jusqu'à [waitSec] s. Sur
     *  l'URL d'abonnement : readTimeout dédié (attente + 15 s). */
    fun pull(waitSec: Int = 10): String {
        // Throws until subscribe() has succeeded, or after unsubscribe().
        val u = subUrl ?: throw OnvifException("ONVIF : pas d'abonnement")
        val act = "http://www.onvif.org/ver10/events/wsdl/PullPointSubscription/PullMessagesRequest"
        // The read timeout exceeds the camera-side wait, so waitSec 10 gives 25000 ms. A long poll
        // with no events therefore doesn't trip the socket timeout. The raw response XML is
        // returned for the caller to parse.
        return post(u, EVENTS_NS,
            "<tev:PullMessages><tev:Timeout>PT${waitSec}S</tev:Timeout><tev:MessageLimit>32</tev:MessageLimit></tev:PullMessages>",
            true, wsa(act, u) + subRef, timeoutMs = (waitSec + 15) * 1000)
    }

    /**
     * Does nothing without a subscription. Request failures propagate.
     */
    fun renew() {
        val u = subUrl ?: return
        val act = "http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager/RenewRequest"
        post(u, WSNT_NS, "<wsnt:Renew><wsnt:TerminationTime>PT120S</wsnt:TerminationTime></wsnt:Renew>",
            true, wsa(act, u) + subRef)
    }

    /**
     * subUrl is cleared before the request, so the object counts as unsubscribed even if the
     * camera call fails. Failures are ignored.
     */
    fun unsubscribe() {
        val u = subUrl ?: return
        subUrl = null
        try {
            val act = "http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager/UnsubscribeRequest"
            post(u, WSNT_NS, "<wsnt:Unsubscribe/>", true, wsa(act, u) + subRef, timeoutMs = 3000)
        } catch (e: Exception) {
        }
    }

    /** Mapping SourceToken → n° de canal logique (1..N), ordre d'apparition. */
    fun sourceChannels(): Map<String, Int> {
        // Numbers sources from 1 by the order in which their SourceToken first appears. Profiles
        // A(V0), B(V0), C(V1) give V0→1 and V1→2. Profiles without a SourceToken are skipped.
        discover()
        val x = profiles()
        val profs = Regex("<[^>/]*:?Profiles\\b([^>]*)>(.*?)</[^>]*:?Profiles>", RegexOption.DOT_MATCHES_ALL)
            .findAll(x).toList()
        val order = mutableListOf<String>()
        val m = HashMap<String, Int>()
        profs.forEach { p ->
            val sector = p.groupValues[2]
            val s = Regex("<[^>/]*:?SourceToken>(.*?)</", RegexOption.DOT_MATCHES_ALL)
                .find(sector)?.groupValues?.get(1)?.trim() ?: return@forEach
            if (s !in order) order.add(s)
            // Repeats of a source recompute the same index, so the map value stays stable.
            m[s] = order.indexOf(s) + 1
            // Le token de la configuration de source vidéo (VSC) mène au même canal.
            Regex("<[^>/]*:?VideoSourceConfiguration\\b[^>]*token=\"([^\"]+)\"").find(sector)
                ?.let { m[it.groupValues[1]] = order.indexOf(s) + 1 }
        }
        return m
    }

    /** Infos du périphérique ONVIF : (fabricant, modèle, n° série). */
    fun deviceInfo(): Triple<String, String, String> {
        // discover() runs first so the WS-Security Created time uses the clock offset. The device
        // path is fixed rather than taken from the capabilities.
        discover()
        val x = post("http://$host:$port/onvif/device_service", DEVICE_NS,
            "<tds:GetDeviceInformation/>", true, timeoutMs = 6000)
        // Returns an empty string for any field the reply lacks.
        fun t(n: String) = Regex("<[^>/]*:?$n>(.*?)</", RegexOption.DOT_MATCHES_ALL)
            .find(x)?.groupValues?.get(1)?.trim() ?: ""
        return Triple(t("Manufacturer"), t("Model"), t("SerialNumber"))
    }

    /** Par source : (RTSP flux principal, RTSP sous-flux ou null). */
    fun streamsBySource(): List<Pair<String, String?>> {
        // Groups profile tokens per source in GetProfiles order. The first token of each group
        // gives the main stream and the second, if present, the sub-stream.
        discover()
        val x = profiles()
        val profs = Regex("<[^>/]*:?Profiles\\b([^>]*)>(.*?)</[^>]*:?Profiles>", RegexOption.DOT_MATCHES_ALL)
            .findAll(x).toList()
        // tokens-profils par source, dans l'ordre de GetProfiles
        val bySrc = LinkedHashMap<String, MutableList<String>>()
        profs.forEach { p ->
            val tok = Regex("token=\"([^\"]+)\"").find(p.groupValues[1])?.groupValues?.get(1) ?: return@forEach
            val s = Regex("<[^>/]*:?SourceToken>(.*?)</", RegexOption.DOT_MATCHES_ALL)
                .find(p.groupValues[2])?.groupValues?.get(1)?.trim() ?: tok
            bySrc.getOrPut(s) { mutableListOf() }.add(tok)
        }
        // streamUri() yields null on any failure. A failed main URI becomes empty, and that source
        // is dropped by the filter below.
        return bySrc.values.map { toks -> streamUri(toks[0]).orEmpty() to toks.getOrNull(1)?.let { streamUri(it) } }
            .filter { it.first.isNotEmpty() }
    }

    /**
     * Returns 0 when the tag is missing or its value doesn't fit an Int.
     */
    private fun tagInt(x: String, n: String): Int =
        Regex("<[^>/]*:?$n>\\s*(\\d+)\\s*</").find(x)?.groupValues?.get(1)?.toIntOrNull() ?: 0

    /** Encodeur vidéo du SOUS-FLUX (2e encodeur de la source du canal) : ses
     *  paramètres + le XML <Configuration> brut à renvoyer dans Set + les
     *  déclarations de namespaces de la réponse. */
    fun subEncoder(): EncCfg? {
        // Selects source number channel−1 (clamped at 0), so channel 2 takes the second source. It
        // then takes that source's second encoder token in profile order. Returns null when either
        // is missing.
        discover()
        val x = profiles()
        val profs = Regex("<[^>/]*:?Profiles\\b([^>]*)>(.*?)</[^>]*:?Profiles>", RegexOption.DOT_MATCHES_ALL)
            .findAll(x).toList()
        val bySrc = LinkedHashMap<String, MutableList<String>>() // source → toks d'encodeur
        profs.forEach { p ->
            val src = Regex("<[^>/]*:?SourceToken>(.*?)</", RegexOption.DOT_MATCHES_ALL)
                .find(p.groupValues[2])?.groupValues?.get(1)?.trim() ?: return@forEach
            Regex("<[^>/]*:?VideoEncoderConfiguration\\b[^>]*token=\"([^\"]+)\"").find(p.groupValues[2])
                ?.let { bySrc.getOrPut(src) { mutableListOf() }.add(it.groupValues[1]) }
        }
        val src = bySrc.keys.toList().getOrNull((channel - 1).coerceAtLeast(0)) ?: return null
        val tok = bySrc[src]?.getOrNull(1) ?: return null
        val cfg = post(mediaUrl!!, MEDIA_NS,
            "<trt:GetVideoEncoderConfiguration><trt:ConfigurationToken>$tok</trt:ConfigurationToken></trt:GetVideoEncoderConfiguration>",
            true, timeoutMs = 6000)
        // \b keeps ConfigurationToken from matching. The greedy capture runs from the first
        // Configuration open tag to the last closing one.
        val inner = Regex("<[^>/]*:?Configuration\\b[^>]*>(.*)</[^>]*:?Configuration>", RegexOption.DOT_MATCHES_ALL)
            .find(cfg)?.groupValues?.get(1) ?: return null
        // Every distinct xmlns:prefix declaration in the reply is kept, so setEncoder can
        // redeclare them on the Configuration element and the copied inner tags still resolve.
        val declared = Regex("xmlns:(\\w+)=\"([^\"]+)\"").findAll(cfg)
            .map { it.value }.distinct().joinToString(" ")
        return EncCfg(tok, inner, declared, tagInt(inner, "FrameRateLimit"), tagInt(inner, "GovLength"),
            Regex("<[^>/]*:?Encoding>(.*?)</").find(inner)?.groupValues?.get(1)?.trim() ?: "",
            tagInt(inner, "Width"), tagInt(inner, "Height"))
    }

    /** Réécrit le FPS (et le GOP si > 0) du sous-flux dans la config brute
     *  et la renvoie (SetVideoEncoderConfiguration). */
    fun setEncoder(cfg: EncCfg, fps: Int, gov: Int) {
        // Rewrites every FrameRateLimit value, trimming spaces: "<tt:FrameRateLimit> 25 </" with
        // fps 10 becomes "<tt:FrameRateLimit>10</". GovLength is left as read when gov ≤ 0. Needs
        // mediaUrl, which subEncoder() has set.
        var inner = cfg.inner
            .replace(Regex("(<[^>/]*:?FrameRateLimit>)\\s*\\d+\\s*(</)"), "$1${fps}$2")
        if (gov > 0) inner = inner.replace(Regex("(<[^>/]*:?GovLength>)\\s*\\d+\\s*(</)"), "$1${gov}$2")
        post(mediaUrl!!, MEDIA_NS,
            "<trt:SetVideoEncoderConfiguration><trt:Configuration token=\"${cfg.token}\" ${cfg.ns}>$inner</trt:Configuration>"
                + "<trt:ForcePersistence>true</trt:ForcePersistence></trt:SetVideoEncoderConfiguration>",
            true, timeoutMs = 6000)
    }

    /**
     * Snapshot of the encoder as read. inner and ns are raw XML fragments sent back unchanged
     * apart from the rewritten values.
     */
    class EncCfg(val token: String, val inner: String, val ns: String, val fps: Int, val gov: Int,
                 val encoding: String, val w: Int, val h: Int)

    /**
     * Requests RTSP over RTP unicast for one profile token. Any failure, including auth errors,
     * becomes null. Unlike the snapshot URI, the host in the reply is kept as announced.
     */
    private fun streamUri(token: String): String? = try {
        val x = post(mediaUrl!!, MEDIA_NS,
            "<trt:GetStreamUri><trt:StreamSetup><tt:Stream>RTP-Unicast</tt:Stream><tt:Transport><tt:Protocol>RTSP</tt:Protocol></tt:Transport></trt:StreamSetup><trt:ProfileToken>$token</trt:ProfileToken></trt:GetStreamUri>",
            true, timeoutMs = 6000)
        Regex("<(?:\\w+:)?Uri>([^<]*)<").find(x)?.groupValues?.get(1)?.trim()?.replace("&amp;", "&")
    } catch (e: Exception) {
        null
    }

    /** URI de SNAPSHOT ONVIF (image JPEG) du profil du canal si le service
     *  Media l'annonce. null sinon. */
    fun snapshotUri(): String? {
        // Chooses the profile with the same rule as connect(), but independently of it. Errors
        // from the request propagate.
        discover()
        val tok = pickProfile(profiles()) ?: return null
        val x = post(mediaUrl!!, MEDIA_NS,
            "<trt:GetSnapshotUri><trt:ProfileToken>$tok</trt:ProfileToken></trt:GetSnapshotUri>",
            true, timeoutMs = 6000)
        return Regex("<(?:\\w+:)?Uri>([^<]*)<").find(x)?.groupValues?.get(1)?.trim()
            ?.replace("&amp;", "&")?.let(::fixHost)
    }

    /** En-têtes WS-Addressing (Action/To), utilisés pour les services
     *  d'événements. */
    private fun wsa(action: String, to: String) =
        "<wsa:Action>$action</wsa:Action><wsa:To>${xmlEsc(to)}</wsa:To>"

    /**
     * Does nothing before connect(). Pan and tilt are sent together whenever either is non-zero,
     * and a zero zoom is omitted. With all three at zero, an empty Velocity is sent.
     */
    fun move(pan: Float, tilt: Float, zoom: Float) {
        val tok = profile ?: return
        val sb = StringBuilder("<tptz:Velocity>")
        if (pan != 0f || tilt != 0f) sb.append("<tt:PanTilt x=\"${fmt(pan)}\" y=\"${fmt(tilt)}\"/>")
        if (zoom != 0f) sb.append("<tt:Zoom x=\"${fmt(zoom)}\"/>")
        sb.append("</tptz:Velocity>")
        post(ptzUrl!!, PTZ_NS,
            "<tptz:ContinuousMove><tptz:ProfileToken>$tok</tptz:ProfileToken>$sb</tptz:ContinuousMove>", true, timeoutMs = 6000)
    }

    /**
     * Stops both pan/tilt and zoom for the selected profile.
     */
    fun stop() {
        val tok = profile ?: return
        post(ptzUrl!!, PTZ_NS,
            "<tptz:Stop><tptz:ProfileToken>$tok</tptz:ProfileToken><tptz:PanTilt>true</tptz:PanTilt><tptz:Zoom>true</tptz:Zoom></tptz:Stop>", true, timeoutMs = 6000)
    }

    /**
     * The number's decimal text is used as the preset token, so 3 becomes "3".
     */
    fun gotoPreset(n: Int) = gotoPreset(n.toString())

    /** Rappel d'un préréglage par son TOKEN brut. */
    fun gotoPreset(token: String) {
        // Does nothing before connect(). The token is escaped before it goes into the XML.
        val tok = profile ?: return
        post(ptzUrl!!, PTZ_NS,
            "<tptz:GotoPreset><tptz:ProfileToken>$tok</tptz:ProfileToken><tptz:PresetToken>${xmlEsc(token)}</tptz:PresetToken></tptz:GotoPreset>",
            true, timeoutMs = 6000)
    }

    /** Prépositionnés du profil : (token, nom). ONVIF GetPresets. */
    fun presets(): List<Pair<String, String>> {
        // Returns an empty list before connect(). Presets without a token attribute are dropped,
        // and a missing Name gives "".
        val tok = profile ?: return emptyList()
        val x = post(ptzUrl!!, PTZ_NS,
            "<tptz:GetPresets><tptz:ProfileToken>$tok</tptz:ProfileToken></tptz:GetPresets>", true, timeoutMs = 6000)
        return Regex("<[^>/]*:?Preset\\b([^>]*)>(.*?)</[^>]*:?Preset>", RegexOption.DOT_MATCHES_ALL)
            .findAll(x).mapNotNull { p ->
                val t = Regex("token=\"([^\"]+)\"").find(p.groupValues[1])?.groupValues?.get(1) ?: return@mapNotNull null
                val name = Regex("<[^>/]*:?Name>(.*?)</", RegexOption.DOT_MATCHES_ALL)
                    .find(p.groupValues[2])?.groupValues?.get(1)?.trim() ?: ""
                // Only &amp;, &lt; and &gt; are decoded in the name.
                t to name.replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
            }.toList()
    }

    /** Enregistre la position courante comme préréglage (SetPreset) sous
     *  [token] et [name]. Retente SANS token si la caméra rejette la requête
     *  (sauf refus d'identifiants). Renvoie le token retenu par la caméra,
     *  sinon [token]. */
    fun setPreset(token: String, name: String): String {
        // Unlike the other PTZ calls, this one throws before connect().
        val tok = profile ?: throw OnvifException("PTZ non connecté")
        fun send(withToken: Boolean) = post(ptzUrl!!, PTZ_NS,
            "<tptz:SetPreset><tptz:ProfileToken>$tok</tptz:ProfileToken>" +
            "<tptz:PresetName>${xmlEsc(name)}</tptz:PresetName>" +
            (if (withToken) "<tptz:PresetToken>${xmlEsc(token)}</tptz:PresetToken>" else "") +
            "</tptz:SetPreset>", true, timeoutMs = 6000)
        // A failure whose message contains "refusé" is the credential error from post() and is
        // rethrown. Any other OnvifException triggers one retry without a token.
        // Non-OnvifException errors propagate.
        val resp = try { send(true) } catch (e: OnvifException) {
            if (e.message?.contains("refusé") == true) throw e else send(false)
        }
        // The camera's token wins. A missing or blank PresetToken in the reply falls back to the
        // requested token.
        return Regex("<[^>/]*:?PresetToken>(.*?)</", RegexOption.DOT_MATCHES_ALL)
            .find(resp)?.groupValues?.get(1)?.trim()?.ifEmpty { null } ?: token
    }

    /**
     * Clamps to [-1, 1] and formats with a dot and two decimals, so 1.5 gives "1.00" and -0.333
     * gives "-0.33".
     */
    private fun fmt(f: Float) = String.format(Locale.US, "%.2f", f.coerceIn(-1f, 1f))

    /**
     * Takes the first XAddr that follows the opening of the named service element and points it at
     * the configured host.
     */
    private fun xaddr(caps: String, service: String): String? {
        val r = Regex("<[^>/]*:?$service>.*?<[^>/]*:?XAddr>(.*?)</", RegexOption.DOT_MATCHES_ALL).find(caps)
        return r?.groupValues?.get(1)?.trim()?.let(::fixHost)
    }

    // Ne garde que le chemin de l'URL annoncée : l'hôte et le port sont ceux configurés.
    private fun fixHost(u: String): String =
        try { "http://$host:$port${URL(u).file}" } catch (e: Exception) { u }

    private class ProfileCandidate(val token: String, val source: String, val ptz: Boolean)

    /**
     * Chooses a source by channel (falling back to the first source when out of range), then
     * prefers a profile of that source with a PTZConfiguration. With channel 2 and profiles
     * P1(V0,ptz), P3(V1), P4(V1,ptz), it returns P4.
     */
    private fun pickProfile(xml: String): String? {
        val profs = Regex("<[^>/]*:?Profiles\\b([^>]*)>(.*?)</[^>]*:?Profiles>", RegexOption.DOT_MATCHES_ALL).findAll(xml).toList()
        if (profs.isEmpty()) return null
        val candidates = profs.mapNotNull { p ->
            val tok = Regex("token=\"([^\"]+)\"").find(p.groupValues[1])?.groupValues?.get(1) ?: return@mapNotNull null
            val inner = p.groupValues[2]
            val src = Regex("<[^>/]*:?SourceToken>(.*?)</", RegexOption.DOT_MATCHES_ALL).find(inner)?.groupValues?.get(1)?.trim() ?: tok
            ProfileCandidate(tok, src, inner.contains("PTZConfiguration"))
        }
        val sourceOrder = candidates.map { it.source }.distinct()
        val sourceIndex = (channel - 1).coerceAtLeast(0)
        val source = sourceOrder.getOrNull(sourceIndex) ?: sourceOrder.firstOrNull()
        val sameSource = candidates.filter { it.source == source }
        return sameSource.firstOrNull { it.ptz }?.token ?: sameSource.firstOrNull()?.token ?: candidates.first().token
    }

    // ---- SOAP ----
    private fun body(ns: String, inner: String, auth: Boolean = true, extraHeader: String = "") =
        """<?xml version="1.0" encoding="UTF-8"?><s:Envelope xmlns:s="http://www.w3.org/2003/05/soap-envelope" $ns xmlns:tt="http://www.onvif.org/ver10/schema" xmlns:wsa="http://www.w3.org/2005/08/addressing"><s:Header>${if (auth && user.isNotEmpty() && !useHttpDigest) wsse() else ""}$extraHeader</s:Header><s:Body>$inner</s:Body></s:Envelope>"""

    /**
     * PasswordDigest is SHA-1 over nonce bytes, Created text and password, passed through
     * B64.encode. A fresh 16-byte random nonce is drawn on every call, and Created is local time
     * shifted by clockOffsetMs.
     */
    private fun wsse(): String {
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val created = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(System.currentTimeMillis() + clockOffsetMs))
        val pwDigest = MessageDigest.getInstance("SHA-1").apply { update(nonce); update(created.toByteArray()); update(pass.toByteArray()) }.digest()
        val pwB64 = B64.encode(pwDigest)
        val nonceB64 = B64.encode(nonce)
        return """<wsse:Security s:mustUnderstand="1" xmlns:wsse="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd" xmlns:wsu="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd"><wsse:UsernameToken><wsse:Username>${xmlEsc(user)}</wsse:Username><wsse:Password Type="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest">$pwB64</wsse:Password><wsse:Nonce EncodingType="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary">$nonceB64</wsse:Nonce><wsu:Created>$created</wsu:Created></wsse:UsernameToken></wsse:Security>"""
    }

    /**
     * & is replaced first so the ampersands added for < and > aren't escaped twice.
     */
    private fun xmlEsc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * Sends one SOAP request, handles auth and turns failures into OnvifException. It returns the
     * body only for a 2xx reply with no NotAuthorized in it.
     */
    private fun post(url: String, ns: String, inner: String, auth: Boolean = true,
                     extraHeader: String = "", timeoutMs: Int = 6000): String {
        // The request path is the Digest uri. A URL that can't be parsed uses "/".
        val path = try { URL(url).file.ifEmpty { "/" } } catch (e: Exception) { "/" }
        fun send(authz: String?): Triple<Int, String, String?> {
            // The envelope is rebuilt on each send, so a retry gets a new WS-Security nonce, or no
            // WS-Security at all once Digest is active.
            val xml = body(ns, inner, auth, extraHeader)
            return rawPost(url, xml, authz, timeoutMs)
        }
        // With a cached challenge, the Digest header is sent up front to avoid a 401 round trip.
        var (code, resp, challenge) =
            if (useHttpDigest && lastChallenge != null) send(digestHeader(lastChallenge!!, path))
            else send(null)
        // Retries once when a 401 carries a Digest challenge. The switch to Digest persists for
        // all later requests, and only this first challenge is stored.
        if (code == 401 && auth && user.isNotEmpty() && challenge?.startsWith("Digest", true) == true) {
            useHttpDigest = true
            lastChallenge = challenge
            val second = send(digestHeader(challenge, path))
            code = second.first
            resp = second.second
        }
        // This message contains "refusé", which setPreset relies on to tell credential failures
        // apart. A 2xx body containing NotAuthorized also lands here.
        if (code == 401 || resp.contains("NotAuthorized"))
            throw OnvifException("ONVIF : identifiant/mot de passe refusé (activez l'utilisateur ONVIF sur la caméra)")
        // The first Text element, usually the SOAP fault reason, is appended to the error code.
        if (code !in 200..299) {
            val fault = Regex("<[^>]*:?Text[^>]*>(.*?)</", RegexOption.DOT_MATCHES_ALL).find(resp)?.groupValues?.get(1)
            throw OnvifException("ONVIF : erreur $code" + (if (fault != null) " ($fault)" else ""))
        }
        return resp
    }

    private fun digestHeader(chal: String, uri: String): String {
        // Paramètres du défi (après "Digest"), clés en minuscules ; valeur entre guillemets ou brute.
        val params = HashMap<String, String>()
        // substring(6) drops the "Digest" scheme word. Keys are lowercased, and quoted values lose
        // their quotes while bare tokens are kept whole.
        Regex("(\\w+)\\s*=\\s*(\"([^\"]*)\"|[^,\\s]+)").findAll(chal.substring(6)).forEach {
            params[it.groupValues[1].lowercase(Locale.ROOT)] = it.groupValues[3].ifEmpty { it.groupValues[2] }
        }
        val realm = params["realm"] ?: ""
        val nonce = params["nonce"] ?: ""
        fun md5(value: String): String =
            MessageDigest.getInstance("MD5").digest(value.toByteArray())
                .joinToString("") { "%02x".format(it) }
        // HA1 and HA2 follow RFC 2617, with method POST and the request path as the uri.
        val ha1 = md5("$user:$realm:$pass")
        val ha2 = md5("POST:$uri")
        // Only qop "auth" is used. A challenge offering "auth,auth-int" selects "auth"; one
        // without it uses the legacy response.
        val qop = params["qop"]?.split(',')?.map { it.trim() }?.firstOrNull { it == "auth" }
        val response: String
        val qopPart: String
        if (qop != null) {
            nc += 1
            // Eight hex digits, so the first qop request sends nc=00000001.
            val ncValue = "%08x".format(nc)
            // The client nonce is 16 hex characters taken from an MD5 of the current nanoTime.
            val cnonce = md5(System.nanoTime().toString()).take(16)
            response = md5("$ha1:$nonce:$ncValue:$cnonce:$qop:$ha2")
            qopPart = ", qop=$qop, nc=$ncValue, cnonce=\"$cnonce\""
        } else {
            response = md5("$ha1:$nonce:$ha2")
            qopPart = ""
        }
        // opaque is echoed back only when the challenge carried it.
        val opaque = params["opaque"]?.let { ", opaque=\"$it\"" }.orEmpty()
        return "Digest username=\"$user\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\"" +
            ", response=\"$response\"" + qopPart + opaque
    }

    /** POST SOAP brut : (code HTTP, corps, en-tête WWW-Authenticate). En cas
     *  d'erreur HTTP, le corps d'erreur est renvoyé quand même (laissé à
     *  l'appelant pour les faults SOAP). */
    private fun rawPost(url: String, xml: String, authz: String?,
                        timeoutMs: Int = 6000): Triple<Int, String, String?> {
        // Connect timeout is fixed at 4 s while the read timeout comes from the caller. I/O errors
        // propagate as-is.
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 4000
        c.readTimeout = timeoutMs
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8")
        if (authz != null) c.setRequestProperty("Authorization", authz)
        try {
            c.outputStream.use { it.write(xml.toByteArray()) }
            val code = c.responseCode
            // Error replies are read from errorStream, which can be null and then yields "".
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            // WWW-Authenticate is returned so post() can detect a Digest challenge.
            val auth = c.getHeaderField("WWW-Authenticate")
            return Triple(code, text, auth)
        } finally { c.disconnect() }
    }

    /**
     * Each constant is an xmlns attribute placed on the Envelope by body(), and its prefix must
     * match the tags in the request body. WSNT is used by renew and unsubscribe.
     */
    companion object {
        private const val EVENTS_NS = "xmlns:tev=\"http://www.onvif.org/ver10/events/wsdl\""
        private const val WSNT_NS = "xmlns:wsnt=\"http://docs.oasis-open.org/wsn/b-2\""
        private const val DEVICE_NS = "xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\""
        private const val MEDIA_NS = "xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\""
        private const val PTZ_NS = "xmlns:tptz=\"http://www.onvif.org/ver20/ptz/wsdl\""
    }
}
