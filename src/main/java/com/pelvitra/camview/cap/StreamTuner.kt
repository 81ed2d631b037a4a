package com.pelvitra.camview.cap

import android.content.Context
import android.content.SharedPreferences
import com.pelvitra.camview.Brand
import com.pelvitra.camview.Camera
import com.pelvitra.camview.CameraStore
import com.pelvitra.camview.Diag
import com.pelvitra.camview.events.EventEngine
import com.pelvitra.camview.events.Http
import com.pelvitra.camview.events.HttpError
import com.pelvitra.camview.onvif.Onvif
import com.pelvitra.camview.profile.DisplayPlan
import org.json.JSONArray
import org.json.JSONObject

/**
 * Réglage du sous-flux des caméras LAN (Dahua, Hikvision, ONVIF) utilisé par
 * la mosaïque : cadence, image clé, codec et Smart Codec.
 *
 * Les anciens réglages sont mémorisés avant toute modification ; « remettre
 * à l'origine » les rétablit et coupe le réglage auto.
 */
object StreamTuner {

    /** Cadence cible du sous-flux multiview. */
    const val MAX_FPS = 25

    /** Vues de mosaïque proposées (libellé, valeur associée). */
    val VIEWS: List<Pair<String, Int>> = listOf("4×4" to 6, "3×3" to 10, "2×2" to 15)

    /** Groupe de caméras partageant un même appareil (même hôte/port/marque). */
    class Device(
        val host: String, val port: Int, val user: String, val pass: String,
        val items: List<Item>, val error: String?, val kind: Kind
    )

    enum class Kind { DAHUA, HIK, ONVIF }

    /** Réglages lus du 2e sous-flux Dahua d'une caméra. */
    class Sub2(val on: Boolean, val fps: Int, val gop: Int, val codec: String, val w: Int = 0)

    /** Une voie du sous-flux à viser : la caméra + ses réglages lus. */
    class Item(
        val cam: Camera, val kind: Kind, val index: Int, val fps: Int, val gop: Int, val codec: String, val w: Int,
        val h: Int, val onvif: Onvif.EncCfg? = null, val hikXml: String? = null,
        /** Index ExtraFormat du sous-flux Dahua visé. */
        val extra: Int = 0, val smart: Boolean? = null,
        /** État du 2e sous-flux Dahua (null si non concerné). */
        val s2: Sub2? = null
    )

    class Result(val ok: Int, val unchanged: Int, val failed: Int, val errors: List<String>)

    private fun url(d: Device, path: String) = "http://${d.host}:${d.port}$path"

    private fun get(d: Device, path: String): String =
        String(Http.get(url(d, path), d.user, d.pass, 4194304), Charsets.UTF_8)

    /** Réponse « clé=valeur » ligne par ligne de l'API Dahua. */
    private fun kv(t: String): Map<String, String> =
        t.lineSequence().mapNotNull { line ->
            val i = line.indexOf('=')
            // Lines without '=' or starting with it are dropped. A repeated key keeps its last
            // value.
            if (i <= 0) null else line.substring(0, i).trim() to line.substring(i + 1).trim()
        }.toMap()

    /**
     * "25.000" gives 25; a missing or non-numeric value gives 0.
     */
    private fun num(s: String?): Int = s?.toDoubleOrNull()?.toInt() ?: 0

    private fun dkey(index: Int, field: String, extra: Int = 0) =
        "table.Encode[$index].ExtraFormat[$extra].Video.$field"

    private fun tag(x: String, n: String): String =
        Regex("<$n>\\s*(.*?)\\s*</$n>", RegexOption.DOT_MATCHES_ALL).find(x)?.groupValues?.get(1) ?: ""

    private fun hikSmart(x: String): Boolean? =
        Regex("<SmartCodec>.*?<enabled>\\s*(true|false)\\s*</enabled>", RegexOption.DOT_MATCHES_ALL)
            .find(x)?.groupValues?.get(1)?.toBoolean()

    /**
     * AJAX cameras and those without an HTTP port are never tuned.
     */
    fun tunable(c: Camera): Boolean =
        c.brand != Brand.AJAX && c.httpPort > 0

    // ---- Scan : lit les réglages actuels, regroupés par appareil ----

    fun scan(ctx: Context, only: Collection<Camera>? = null): List<Device> {
        val cams = (only ?: (CameraStore.active(ctx))).filter { tunable(it) }
        val out = ArrayList<Device>()
        // One Device per host, port and brand, so cameras on the same recorder are read and
        // written together.
        for ((_, group) in cams.groupBy { "${EventEngine.hostOf(it)}:${it.httpPort}:${it.brand}" }) {
            val c0 = group.first()
            out += when (c0.brand) {
                Brand.DAHUA -> scanDahua(c0, group)
                Brand.HIKVISION -> scanHik(c0, group)
                else -> scanOnvif(c0, group)
            }
        }
        return out
    }

    private fun deviceOf(c: Camera, kind: Kind, items: List<Item>, err: String?) =
        Device(EventEngine.hostOf(c), c.httpPort, c.username, c.password, items, err, kind)

    /**
     * Any failure while reading or parsing gives the device with no items and the error text.
     */
    private fun scanDahua(c: Camera, group: List<Camera>): Device = try {
        val base = deviceOf(c, Kind.DAHUA, emptyList(), null)
        val kv = kv(get(base, "/cgi-bin/configManager.cgi?action=getConfig&name=Encode"))
        // Le 2e sous-flux n'est pris en compte que pour une caméra seule sur cette entrée.
        val single = group.size == 1 && c.channel <= 1
        val items = ArrayList<Item>()
        for (cam in group) {
            // Channels count from 1 and Encode indices from 0. Channel 0 also maps to index 0.
            val ch = (cam.channel - 1).coerceAtLeast(0)
            val extra = if (cam.sub2) 1 else 0
            // A channel without a rate for its substream is skipped, not reported.
            if (kv[dkey(ch, "FPS", extra)] == null) continue
            // État + réglages du 2e sous-flux, lus sur la voie principale.
            val s2 = if (!cam.sub2 && single && kv[dkey(ch, "FPS", 1)] != null)
                Sub2(
                    on = kv["table.Encode[$ch].ExtraFormat[1].VideoEnable"]?.toBoolean() == true,
                    fps = num(kv[dkey(ch, "FPS", 1)]),
                    gop = num(kv[dkey(ch, "GOP", 1)]),
                    codec = kv[dkey(ch, "Compression", 1)].orEmpty(),
                    w = num(kv[dkey(ch, "Width", 1)])
                ) else null
            items += Item(
                cam = cam, kind = Kind.DAHUA, index = ch,
                fps = num(kv[dkey(ch, "FPS", extra)]), gop = num(kv[dkey(ch, "GOP", extra)]),
                codec = kv[dkey(ch, "Compression", extra)].orEmpty(),
                w = num(kv[dkey(ch, "Width", extra)]),
                h = num(kv[dkey(ch, "Height", extra)]),
                extra = extra, smart = kv[dkey(ch, "SmartCodec", extra)]?.toBoolean(),
                s2 = s2
            )
        }
        deviceOf(c, Kind.DAHUA, items, if (items.isEmpty()) "sous-flux non fourni par cet appareil" else null)
    } catch (e: Exception) {
        deviceOf(c, Kind.DAHUA, emptyList(), e.message ?: "injoignable")
    }

    /**
     * The channel number is followed by "02": channel 1 → …/channels/102, channel 12 → …/1202.
     * Channel 0 is read as 1.
     */
    private fun hikPath(cam: Camera) = "/ISAPI/Streaming/channels/${cam.channel.coerceAtLeast(1)}02"

    private fun scanHik(c: Camera, group: List<Camera>): Device {
        val base = deviceOf(c, Kind.HIK, emptyList(), null)
        var lastErr: String? = null
        val items = ArrayList<Item>()
        for (cam in group) {
            try {
                val xml = get(base, hikPath(cam))
                val fr = tag(xml, "maxFrameRate")
                if (fr.isNotEmpty()) items += Item(
                    cam, Kind.HIK, cam.channel, num(fr) / 100, num(tag(xml, "GovLength")),
                    tag(xml, "videoCodecType"), num(tag(xml, "videoResolutionWidth")),
                    num(tag(xml, "videoResolutionHeight")), hikXml = xml, smart = hikSmart(xml)
                )
            } catch (e: Exception) {
                lastErr = e.message ?: "injoignable"
                // A 401 stops the remaining channels of the device, which share the same
                // credentials.
                if (e is HttpError && e.code == 401) break   // mauvais mot de passe
            }
        }
        return deviceOf(
            c, Kind.HIK, items,
            if (items.isEmpty()) (lastErr ?: "sous-flux non fourni par cet appareil") else null
        )
    }

    private fun scanOnvif(c: Camera, group: List<Camera>): Device {
        val items = ArrayList<Item>()
        var lastErr: String? = null
        for (cam in group) {
            try {
                val enc = Onvif(EventEngine.hostOf(cam), cam.httpPort, cam.username, cam.password,
                    cam.channel.coerceAtLeast(1)).subEncoder() ?: continue
                items += Item(cam, Kind.ONVIF, cam.channel, enc.fps, enc.gov, enc.encoding, enc.w, enc.h, onvif = enc)
            } catch (e: Exception) { lastErr = e.message ?: "ONVIF indisponible" }
        }
        return deviceOf(c, Kind.ONVIF, items, if (items.isEmpty()) (lastErr ?: "pas de sous-flux ONVIF") else null)
    }

    fun targetFps(item: Item, fps: Int): Int {
        // Une source déjà plus lente que le niveau demandé garde sa cadence.
        return if (item.fps in 1 until fps) item.fps else fps
    }

    /** Toute source supérieure au niveau demandé, avec image clé > fps, à changer de codec,
     *  en Smart Codec ou avec 2e sous-flux doit être écrite. */
    fun needsChange(item: Item, fps: Int) = item.fps > fps || item.gop > targetFps(item, fps) ||
        codecWanted(item) != null ||
        item.smart == true || item.s2 != null

    private fun codecWanted(item: Item, want: Map<String, String> = emptyMap()): String? {
        if (item.kind == Kind.ONVIF) return null
        // Without an entry, the wanted codec is H.264. needsChange passes no map, so it flags
        // every H.265 source.
        val target = want[item.cam.id] ?: "H.264"
        // Anything without "265", including an empty or other codec, is treated as H.264.
        val current = if (item.codec.contains("265")) "H.265" else "H.264"
        return target.takeIf { it != current }
    }

    fun count(devs: List<Device>, fps: Int): Int = devs.sumOf { d -> d.items.count { needsChange(it, fps) } }

    // ---- Application ----

    /** Une écriture planifiée sur une voie ; [fpsDone] reçoit la cadence réellement écrite. */
    private class WriteTarget(
        val item: Item, val fps: Int, val gop: Int, val extra: Int, val codec: String?, val smart: Boolean?,
        val enable2: Boolean?, val d1Resolution: Boolean
    ) {
        /**
         * Defaults to the planned rate; only the Dahua and Hikvision fallbacks lower it.
         */
        var fpsDone: Int = fps
    }

    /** Taille des lots de voies écrites en une requête. */
    private const val CHUNK = 8

    /** Paliers de repli Dahua, du + rapide au + léger. */
    private val DAHUA_FPS: List<Int> = listOf(25, 20, 15, 12, 10, 8, 6)

    /** Paliers Hikvision (maxFrameRate = valeur×100), du + rapide au + léger. */
    private val HIK_FPS: List<Int> = listOf(25, 22, 20, 18, 16, 15, 12, 10, 8, 6, 4, 2, 1)

    private fun write(d: Device, list: List<WriteTarget>, errors: MutableList<String>, progress: (String) -> Unit) {
        when (d.kind) {
            Kind.DAHUA -> {
                // Une requête par lot de voies ; si le lot est refusé, chaque voie
                // est réessayée seule, avec codec/Smart Codec puis sans, en
                // descendant les cadences de repli.
                for (chunk in list.chunked(CHUNK)) {
                    progress("${d.host} : ${chunk.first().item.cam.name}…")
                    val fail = writeSend(d, writeQuery(chunk, { it.fps }))
                    if (fail == null) continue   // lot accepté
                    for (w in chunk) {
                        // Retry rates are the planned rate, then each fallback step below it and
                        // above the source's current rate, then the current rate. Example: w.fps
                        // 25 with the source at 10 gives 25, 20, 15, 12, 10. A source rate of 0 is
                        // dropped by the filter below.
                        val candidates = listOf(w.fps) + DAHUA_FPS
                            .filter { it < w.fps && w.item.fps + 1 <= it } + w.item.fps
                        var lastFail: String? = null
                        var ok = false
                        // Every rate is tried with codec and Smart Codec first. They are dropped
                        // only after all rates have failed with them.
                        loop@ for (withCodec in listOf(true, false)) {
                            for (f in candidates.distinct().filter { it > 0 }) {
                                lastFail = writeSend(d, writeQuery(listOf(w), { f }, withCodec))
                                if (lastFail == null) { w.fpsDone = f; ok = true; break@loop }
                            }
                        }
                        when {
                            !ok -> errors += "${w.item.cam.name} : $lastFail"
                            w.fpsDone != w.fps -> Diag.log("${w.item.cam.name} — l'appareil refuse ${w.fps} i/s sur cette voie : ${w.fpsDone} i/s écrits")
                        }
                    }
                }
            }
            Kind.HIK -> for (w in list) {   // XML différent par voie : 1 écriture chacune
                progress("${d.host} : ${w.item.cam.name}…")
                val xml = try {
                    // The XML read at scan time is reused; only a missing body is fetched again. A
                    // failed fetch skips this channel.
                    w.item.hikXml ?: get(d, hikPath(w.item.cam))
                } catch (e: Exception) {
                    errors += "${w.item.cam.name} : ${e.message}"; continue
                }
                // Same scheme on the Hikvision steps: w.fps 20 with the source at 12 gives 20, 18,
                // 16, 15, 12.
                val candidates = listOf(w.fps) + HIK_FPS.filter { it < w.fps && w.item.fps + 1 <= it }
                    .sortedDescending() + w.item.fps
                var lastFail: String? = null
                var ok = false
                loop@ for (withCodec in listOf(true, false)) {
                    for (f in candidates.distinct()) {
                        if (f <= 0) continue
                        try {
                            Http.send("PUT", url(d, hikPath(w.item.cam)), d.user, d.pass, writeBuild(xml, w, f, withCodec))
                            w.fpsDone = f; ok = true; break@loop
                        } catch (e: Exception) {
                            lastFail = e.message
                            // Only an HTTP 400 moves on to the next rate. Any other error ends
                            // attempts on this channel, including the tries without codec.
                            if (e !is HttpError || e.code != 400) break@loop
                        }
                    }
                }
                when {
                    !ok -> errors += "${w.item.cam.name} : $lastFail"
                    w.fpsDone != w.fps -> Diag.log("${w.item.cam.name} — l'appareil refuse ${w.fps} i/s sur cette voie : ${w.fpsDone} i/s écrits")
                }
            }
            Kind.ONVIF -> for (w in list) {   // une seule écriture par caméra
                progress("${d.host} : ${w.item.cam.name}…")
                try {
                    val c = Onvif(d.host, w.item.cam.httpPort, w.item.cam.username, w.item.cam.password, w.item.cam.channel.coerceAtLeast(1))
                    val enc = c.subEncoder() ?: throw Exception("sous-flux ONVIF introuvable")
                    // A source reporting gov 0 is passed 0 instead of the planned key frame. There
                    // is no rate fallback here, so fpsDone stays at the planned rate.
                    c.setEncoder(enc, w.fps, if (enc.gov > 0) w.gop else 0)
                } catch (e: Exception) {
                    errors += "${w.item.cam.name} : ${e.message}"
                }
            }
        }
    }

    /** Requête setConfig Dahua pour un lot de voies : le préfixe
     *  « &Encode[i].ExtraFormat[j] » est répété par voie ; la résolution (si D1)
     *  et l'activation du 2e sous-flux sont incluses quand fournies, le codec et
     *  le Smart Codec seulement avec [withCodec]. */
    private fun writeQuery(list: List<WriteTarget>, fpsFor: (WriteTarget) -> Int, withCodec: Boolean = true): String {
        val sb = StringBuilder()
        for (w in list) {
            val prefix = "Encode[${w.item.index}].ExtraFormat[${w.extra}]"
            val fps = fpsFor(w)
            // VideoEnable always targets ExtraFormat[1], whatever extra this target writes.
            w.enable2?.let { sb.append("&Encode[${w.item.index}].ExtraFormat[1].VideoEnable=$it") }
            // The key frame is never written above the rate: gop 50 at fps 25 becomes GOP=25.
            sb.append("&$prefix.Video.FPS=$fps&$prefix.Video.GOP=${kotlin.math.min(w.gop, fps)}")
            if (withCodec) w.codec?.let { sb.append("&$prefix.Video.Compression=$it") }
            if (withCodec) w.smart?.let { sb.append("&$prefix.Video.SmartCodec=$it") }
            if (w.d1Resolution) sb.append("&$prefix.Video.Width=704&$prefix.Video.Height=576")
        }
        return sb.toString()
    }

    /** setConfig ; message d'erreur, ou null si la caméra a confirmé OK. */
    private fun writeSend(d: Device, q: String): String? = try {
        val resp = get(d, "/cgi-bin/configManager.cgi?action=setConfig$q").trim()
        // Any answer not starting with OK, in any case, is a failure. Only its first 60 characters
        // are kept.
        if (!resp.startsWith("OK", true)) "réponse « ${resp.take(60)} »" else null
    } catch (e: Exception) {
        e.message ?: "erreur"
    }

    private fun writeBuild(xml: String, w: WriteTarget, fps: Int, withCodec: Boolean = true): String =
        xml.replace(Regex("<maxFrameRate>\\s*\\d+\\s*</maxFrameRate>"), "<maxFrameRate>${fps * 100}</maxFrameRate>")
            .replace(Regex("<GovLength>\\s*\\d+\\s*</GovLength>"), "<GovLength>${kotlin.math.min(w.gop, fps)}</GovLength>")
            .let { body -> if (withCodec) w.codec?.let { body.replace(Regex("<videoCodecType>[^<]*</videoCodecType>"), "<videoCodecType>$it</videoCodecType>") } ?: body else body }
            .let { body -> if (withCodec) w.smart?.let { on ->
                body.replace(Regex("(<SmartCodec>.*?<enabled>)\\s*(true|false)\\s*(</enabled>)", RegexOption.DOT_MATCHES_ALL), "$1$on$3")
            } ?: body else body }

    /** Note dans le magasin de caméras l'usage du 2e sous-flux par les caméras données. */
    private fun setSub2(ctx: Context, camIds: Collection<String>, on: Boolean) {
        if (camIds.isEmpty()) return
        CameraStore.update(ctx) { cams ->
            cams.replaceAll { if (it.id in camIds) it.copy(sub2 = on) else it }
        }
    }

    /**
     * Applique la cadence [fps] aux sous-flux des appareils scannés. Sans [full],
     * la cible ne dépasse ni la valeur d'origine mémorisée ni une source déjà
     * plus lente ; [capFps] plafonne par caméra, [codecFor] fixe le codec voulu.
     * [progress] reçoit l'avancement.
     */
    fun apply(
        ctx: Context,
        devs: List<Device>,
        fps: Int,
        progress: (String) -> Unit = {},
        full: Boolean = false,
        capFps: Map<String, Int> = emptyMap(),
        codecFor: Map<String, String> = emptyMap()
    ): Result {
        var ok = 0; var unchanged = 0; var failed = 0
        val errors = ArrayList<String>()
        val autoLimits = ArrayList<String>()
        val saved = load(ctx)

        // Precedence: full mode takes fps as is. Otherwise a saved original above 0 caps it, then
        // a source already slower keeps its rate, then capFps lowers it further. Example: fps 25,
        // saved 20, cap 17, Hikvision → 17 → 16.
        fun target(byId: Map<String, Saved>, item: Item): Int {
            val first = byId[item.cam.id]
            val requested = when {
                full -> fps
                first != null && first.fps > 0 -> minOf(fps, first.fps)
                item.fps in 1 until fps -> item.fps
                else -> fps
            }
            val limited = capFps[item.cam.id]?.takeIf { it > 0 }?.let {
                minOf(requested, it)
            } ?: requested
            // Hikvision : palier supporté le plus proche par en dessous.
            return if (item.kind == Kind.HIK) HIK_FPS.firstOrNull { it <= limited } ?: 1 else limited
        }

        fun removeIf(id: String) = saved.removeAll { it.camId == id }
        for (d in devs) {
            val error = d.error
            // A device with no readable channel counts as one failure, whatever the number of its
            // cameras.
            if (error != null && d.items.isEmpty()) {
                failed++
                val shown = if (Regex("connect|timed? ?out|unreachable|refused", RegexOption.IGNORE_CASE).containsMatchIn(error))
                    "injoignable sur le réseau (éteint, autre réseau ou adresse IP changée)" else error
                errors += "${d.host} : $shown"; continue
            }
            // This snapshot is taken before this device's originals are appended below. target()
            // therefore sees only values kept from earlier runs or earlier devices. On a first
            // run, a slower source keeps its rate through the third branch instead.
            val byId = saved.associateBy { it.camId }
            val chunk = d.items.filter { item ->
                val t = target(byId, item)
                // A channel is left alone only when its rate equals the target, its key frame is
                // at most the target, no codec switch is wanted, Smart Codec is off and no second
                // substream is offered. A Dahua key frame of 0 still counts as a change.
                !(item.fps == t && item.gop <= t && (item.gop > 0 || item.kind != Kind.DAHUA) &&
                    codecWanted(item, codecFor) == null && item.smart != true && item.s2 == null)
            }
            unchanged += d.items.size - chunk.size
            if (chunk.isEmpty()) continue
            val planned = chunk.map { item ->
                val s2 = item.s2
                when {
                    s2 != null -> {
                        // The original is recorded only once per camera. Repeated runs keep the
                        // values from before the first change, and restore goes back to those.
                        if (saved.none { it.camId == item.cam.id })
                            saved += Saved(item.cam.id, s2.fps, s2.gop, s2.codec, null, true, s2.on)
                        val hasFps = s2.fps > 0
                        // The level is capped by the second substream's own rate when known: fps
                        // 25 with s2.fps 15 gives 15, and s2.fps 0 gives 25. The same number is
                        // used as key frame. capFps and full do not apply here.
                        val atMost25 = minOf(fps, if (hasFps) s2.fps else fps)
                        val finalCodec = codecFor[item.cam.id] ?: "H.264"
                        val currentCodec = if (s2.codec.contains("265")) "H.265" else "H.264"
                        WriteTarget(
                            item, atMost25, atMost25, extra = 1, codec = finalCodec.takeIf { currentCodec != it },
                            smart = null, enable2 = true,
                            d1Resolution = s2.w in 1..639
                        )
                    }
                    else -> {
                        if (saved.none { it.camId == item.cam.id })
                            saved += Saved(item.cam.id, item.fps, item.gop, item.codec, item.smart)
                        val targetFps = target(byId, item)
                        WriteTarget(
                            item, targetFps, targetFps, item.extra, codec = codecWanted(item, codecFor),
                            smart = if (item.smart == true) false else null,
                            enable2 = null,
                            d1Resolution = false
                        )
                    }
                }
            }
            // Valeurs d'origine mémorisées avant l'écriture.
            save(ctx, saved)
            // Write errors only land in errors; success is judged by the rescan below.
            write(d, planned, errors, progress)
            // Cameras moved to the second substream are rescanned with sub2 set. scanDahua then
            // reads ExtraFormat[1] for them and offers no Sub2 again.
            val writtenCams = chunk.map {
                if (it.s2 != null) it.cam.copy(sub2 = true) else it.cam
            }
            // The second-substream flag is stored before verification. Cameras whose write is not
            // confirmed are switched back after the check loop.
            setSub2(ctx, chunk.filter { it.s2 != null }.map { it.cam.id }, true)
            val reportedFailure = mutableListOf<String>()
            val after = rescan(d, writtenCams)
            for (w in planned) {
                val item = w.item; val now = after[item.cam.id]
                // The key frame passes if it is reread within 1..fpsDone. It also passes for ONVIF
                // and Hikvision sources that reported no key frame (0) at scan time.
                val realGopOk = now != null && now.gop in 1..w.fpsDone ||
                    (item.kind == Kind.ONVIF || item.kind == Kind.HIK) && item.gop == 0
                // The reread rate must equal the rate actually written, which may be a fallback
                // step below the planned one.
                if (now != null && now.fps == w.fpsDone && realGopOk) {
                    ok++
                    if (w.codec != null) {
                        val actualH265 = now.codec.contains("265")
                        if ((if (actualH265) "H.265" else "H.264") != w.codec)
                            autoLimits += "${item.cam.name} : garde le ${if (actualH265) "H.265" else "H.264"}"
                    }
                    if (w.smart == false && now.smart == true)
                        autoLimits += "${item.cam.name} : garde le Smart Codec"
                    if (w.enable2 == true) Diag.log("${item.cam.name} — la mosaïque utilise maintenant le 2e sous-flux de la caméra (le 1er reste aux autres applis)")
                } else {
                    failed++
                    errors += "${item.cam.name} : l'appareil garde ${now?.fps ?: "?"} i/s / image clé ${now?.gop ?: "?"}"
                    if (w.enable2 == true) reportedFailure += item.cam.id
                    // Écriture non confirmée : la valeur mémorisée de cette caméra lors de ce passage est retirée.
                    if (item.cam.id !in byId) removeIf(item.cam.id)
                }
            }
            setSub2(ctx, reportedFailure, false)
        }
        save(ctx, saved)
        AutoTune.setLevelFps(ctx, fps)
        Diag.log(
            "Optimiser pour la mosaïque ($fps i/s) : $ok modifiée(s), $unchanged déjà bonnes, $failed refusée(s)" +
                (if (errors.isNotEmpty()) " — " + errors.take(3).joinToString(" ; ") else "") +
                (if (autoLimits.isNotEmpty()) " · " + autoLimits.take(4).joinToString(" ; ") else "")
        )
        // Errors come before autoLimits, six lines at most in total.
        return Result(ok, unchanged, failed, (errors + autoLimits).take(6))
    }

    private fun rescan(d: Device, cams: List<Camera>): Map<String, Item> =
        when (d.kind) {
            Kind.DAHUA -> scanDahua(cams.first(), cams)
            Kind.HIK -> scanHik(cams.first(), cams)
            Kind.ONVIF -> scanOnvif(cams.first(), cams)
        }.items.associateBy { it.cam.id }

    /**
     * Efface l'état auto (et, avec [force], les valeurs mémorisées), puis applique
     * 25 i/s en mode complet, plafonné par la cadence native des Hikvision et
     * avec la répartition des codecs de [codecSplit].
     */
    fun adapt(
        ctx: Context, progress: (String) -> Unit = {}, tvOn: Boolean = false, force: Boolean = true
    ): Result {
        // With force, saved originals are cleared so apply records the current values as new
        // originals. Without it, originals kept from an earlier adaptation stay, so a replayed
        // wizard still restores the settings from before the first one.
        if (force) save(ctx, emptyList())
        prefs(ctx).edit().remove("done").apply()
        AutoTune.reset(ctx)
        val nativeFps = HashMap<String, Int>()
        val scanCams = CameraStore.active(ctx)
        for (camera in scanCams) {
            val streams = DisplayPlan.streams(ctx, camera.id)
            val fps = streams?.main?.fps?.toDouble() ?: 0.0
            // Cadence native arrondie du flux principal, comme plafond des Hikvision.
            if (camera.brand == Brand.HIKVISION && fps >= 1.0) nativeFps[camera.id] = (fps + 0.6).toInt()
        }
        val codecFor = codecSplit(ctx, scanCams, tvOn)
        if (codecFor.isNotEmpty()) Diag.log("Adaptation : limite matérielle par codec → ${codecFor.values.count { it == "H.265" }} caméra(s) en H.265 (${codecFor.filterValues { it == "H.265" }.keys.mapNotNull { id -> scanCams.firstOrNull { it.id == id }?.name }.joinToString(", ")}), les autres en H.264")
        // In full mode, neither saved originals nor slower sources cap the rate; only nativeFps
        // does.
        val result = apply(ctx, scan(ctx), MAX_FPS, progress, true, nativeFps, codecFor)
        Diag.log("Adaptation des caméras : ${result.ok} réglée(s), ${result.unchanged} déjà bonnes, ${result.failed} refusée(s)")
        return result
    }

    /** Répartition des codecs selon la capacité des décodeurs matériels.
     *  Seules les entrées Dahua/Hikvision peuvent passer en H.265. */
    fun codecSplit(ctx: Context, cams: List<Camera>, tvOn: Boolean): Map<String, String> {
        val capacity = DisplayPlan.capacity(ctx)
        // Without both decoder kinds, or with a total below their sum, an empty map is returned
        // and every non-ONVIF source aims at H.264.
        if (capacity.hwAvc <= 0 || capacity.hwHevc <= 0 || capacity.hwTotal < capacity.hwAvc + capacity.hwHevc)
            return emptyMap()
        // With the TV view on, one AVC decoder is set aside.
        val avcAvailable = capacity.hwAvc - if (tvOn) 1 else 0
        val eligible = cams.filter { it.brand == Brand.DAHUA || it.brand == Brand.HIKVISION }
        // Example: hwAvc 4, hwHevc 4, TV on, 6 cameras of which 4 are Dahua/Hikvision → min(4, 6 −
        // 3, 4) = 3 in H.265.
        val hevcCount = minOf(
            capacity.hwHevc, maxOf(0, cams.size - avcAvailable), eligible.size
        )
        if (hevcCount <= 0) return emptyMap()
        val ordered = eligible.sortedBy { it.channel }
        // The highest channel numbers go to H.265.
        val hevcIds = ordered.takeLast(hevcCount).map { it.id }.toSet()
        // Every camera gets an entry, so codecWanted sees an explicit H.264 for the others.
        return cams.associate { camera ->
            camera.id to if (camera.id in hevcIds) "H.265" else "H.264"
        }
    }

    /**
     * Met tous les sous-flux à leur cadence maximale (25 i/s, image clé 25),
     * sauf ceux qui y sont déjà. Efface ensuite les valeurs mémorisées et
     * l'état auto.
     */
    fun maxRate(ctx: Context, progress: (String) -> Unit = {}): Result {
        val MAX = 25
        var ok = 0; var unchanged = 0; var failed = 0
        val errors = ArrayList<String>()
        for (d in scan(ctx)) {
            if (d.items.isEmpty()) {
                failed++
                d.error?.let { errors += "${d.host} : $it" }
                continue
            }
            // Already at maximum means 25 with key frame 25, or an ONVIF source reporting no key
            // frame.
            val chunk = d.items.filterNot { it.fps == MAX && (it.gop == MAX || it.kind == Kind.ONVIF && it.gop == 0) }
            unchanged += d.items.size - chunk.size
            if (chunk.isEmpty()) continue
            // Codec, Smart Codec and second substream are left as they are, and each channel keeps
            // its extra.
            write(d, chunk.map { WriteTarget(it, MAX, MAX, it.extra, null, null, null, false) }, errors, progress)
            val after = rescan(d, chunk.map { it.cam })
            for (it in chunk) {
                val n = after[it.cam.id]
                // 24 i/s relus suffisent pour compter la voie comme réglée.
                if (n != null && n.fps >= 24) ok++ else { failed++; errors += "${it.cam.name} : l'appareil garde ${n?.fps ?: "?"} i/s" }
            }
        }
        // Originals are dropped afterwards, so a later restore has nothing to undo.
        save(ctx, emptyList()); prefs(ctx).edit().remove("done").apply()
        AutoTune.reset(ctx)
        Diag.log("Sous-flux à la cadence maximale (25 i/s) : $ok réglée(s), $unchanged déjà au maximum, $failed refusée(s)" +
            (if (errors.isNotEmpty()) " — " + errors.take(3).joinToString(" ; ") else ""))
        return Result(ok, unchanged, failed, errors.take(6))
    }

    // ---- Restauration des origines ----

    /** Valeurs d'origine d'une caméra, mémorisées avant modification. */
    class Saved(
        val camId: String, val fps: Int, val gop: Int, val codec: String? = null, val smart: Boolean? = null,
        val sub2: Boolean = false, val sub2WasOn: Boolean = false
    )

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("tuner", Context.MODE_PRIVATE)

    fun load(ctx: Context): MutableList<Saved> {
        val out = mutableListOf<Saved>()
        try {
            // A malformed store stops reading; entries parsed before the error are kept.
            val arr = JSONArray(prefs(ctx).getString("saved", "[]"))
            for (i in 0 until arr.length()) arr.getJSONObject(i).let { o ->
                out += Saved(o.getString("cam"), o.getInt("fps"), o.getInt("gop"),
                    o.optString("codec").ifEmpty { null },
                    if (o.has("smart")) o.getBoolean("smart") else null,
                    o.optBoolean("sub2"), o.optBoolean("sub2WasOn"))
            }
        } catch (_: Exception) {}
        return out
    }

    private fun save(ctx: Context, l: List<Saved>) {
        val arr = JSONArray()
        // codec and smart are written only when set, matching how load reads them.
        for (s in l) arr.put(JSONObject().put("cam", s.camId).put("fps", s.fps).put("gop", s.gop).put("sub2", s.sub2).put("sub2WasOn", s.sub2WasOn).also { if (s.codec != null) it.put("codec", s.codec) }.also { if (s.smart != null) it.put("smart", s.smart) })
        prefs(ctx).edit().putString("saved", arr.toString()).apply()
    }

    /**
     * Rétablit sur les appareils les valeurs d'origine mémorisées. [only] limite
     * aux caméras données ; sans lui, le réglage auto est aussi coupé.
     */
    fun restore(
        ctx: Context, only: Set<String>? = null, progress: (String) -> Unit = {}
    ): Result {
        // A full restore turns auto off before any write.
        if (only == null) setAuto(ctx, false)
        val saved = load(ctx)
        val byId = saved.associateBy { it.camId }
        val active = CameraStore.active(ctx)
        val cams = active
            .filter { it.id in byId && (only == null || it.id in only) }
        val errors = ArrayList<String>()
        var ok = 0; var failed = 0
        val thawed = HashSet<String>()
        val thawedSub2 = ArrayList<String>()
        for (d in scan(ctx, cams)) {
            if (d.items.isEmpty()) {   // appareil injoignable : on garde les valeurs
                failed++
                d.error?.let { errors += "${d.host} : $it" }
                continue
            }
            // Success is judged per device. Any new error marks all its channels as failed and
            // keeps all their originals.
            val before = errors.size
            val planned = d.items.map {
                // Every scanned camera comes from cams, so its entry exists.
                val orig = byId.getValue(it.cam.id)
                WriteTarget(
                    it, orig.fps, orig.gop, it.extra,
                    codec = orig.codec?.takeIf { c -> c.isNotBlank() && c != it.codec },
                    smart = orig.smart?.takeIf { s -> s != it.smart },
                    enable2 = if (orig.sub2) orig.sub2WasOn else null,
                    d1Resolution = false
                )
            }
            write(d, planned, errors, progress)
            if (errors.size == before) {
                ok += d.items.size
                thawed += d.items.map { it.cam.id }
                thawedSub2 += d.items.filter { byId.getValue(it.cam.id).sub2 }.map { it.cam.id }
            } else failed += d.items.size
        }
        setSub2(ctx, thawedSub2, false)
        // On ne garde que les caméras actives qu'on n'a pas pu rétablir.
        save(ctx, saved.filter { it.camId !in thawed && active.any { it2 -> it2.id == it.camId } })
        if (only == null) {
            prefs(ctx).edit().remove("done").apply()
            AutoTune.reset(ctx)
        } else {   // seuls les réglages rétablis sortent de l'état « done »
            val done = try { JSONObject(prefs(ctx).getString("done", "{}")) } catch (_: Exception) { JSONObject() }
            for (id in thawed) done.remove(id)
            prefs(ctx).edit().putString("done", done.toString()).apply()
        }
        Diag.log("Retour arrière des sous-flux : $ok rétablie(s), $failed en échec")
        return Result(ok, 0, failed, errors.take(6))
    }

    /** État lisible pour l'UI : caméras réglées, leurs cadences, refus et valeurs gardées. */
    fun status(ctx: Context): String {
        val done = try { JSONObject(prefs(ctx).getString("done", "{}")) } catch (_: Exception) { JSONObject() }
        val activeIds = CameraStore.active(ctx).map { it.id }.toSet()
        var n = 0
        var failed = 0
        val fpss = ArrayList<Int>()
        for (k in done.keys()) {
            // Entries of cameras no longer active are ignored.
            if (k !in activeIds) continue
            val entry = done.optJSONObject(k) ?: continue
            if (entry.optBoolean("fail")) failed++ else {
                n++
                fpss += entry.optInt("fps")
            }
        }
        return (if (auto(ctx)) "mesurée activée · ${AutoTune.status(ctx)}" else "automatique désactivée") +
            (if (n > 0) " · $n caméra(s) réglée(s) (${fpss.distinct().sorted().joinToString("/")} i/s)" else "") +
            (if (failed > 0) " · $failed refusée(s)" else "") +
            " · valeurs d'origine gardées : ${load(ctx).size}"
    }

    fun auto(ctx: Context): Boolean = prefs(ctx).getBoolean("auto", false)

    /**
     * Migration unique : coupe le réglage auto, efface son état et, si des
     * valeurs d'origine sont gardées, les rétablit en arrière-plan.
     */
    fun migrateFullRate(ctx: Context) {
        val prefs = prefs(ctx)
        // The flag is written before the restore runs, so the migration never repeats, even if the
        // restore fails.
        if (prefs.getBoolean("fullRate279", false)) return
        prefs.edit().putBoolean("fullRate279", true).putBoolean("auto", false).apply()
        AutoTune.reset(ctx)
        if (!hasSaved(ctx)) return
        // The application context keeps the background thread from holding the caller's context.
        val appContext = ctx.applicationContext
        // Network writes run off the calling thread; a failure is only logged.
        Thread {
            runCatching {
                Diag.log("Nouvelle base : optimisation automatique coupée, ${load(appContext).size} caméra(s) remise(s) à leur cadence d'origine")
                restore(appContext)
            }.onFailure { Diag.log("Remise à l'origine : ${it.message}") }
        }.start()
    }
    fun setAuto(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("auto", on).apply()
    fun hasSaved(ctx: Context) = load(ctx).isNotEmpty()
}
