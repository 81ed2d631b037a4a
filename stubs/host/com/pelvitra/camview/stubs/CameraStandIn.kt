/*
 * STAND-IN CAMERA (test scope, not built into the app). No camera is reachable here, so this small
 * server plays one on 127.0.0.1 only: an ONVIF camera, a Hikvision one (ISAPI + ONVIF) or a Dahua
 * one (CGI + ONVIF), or a recorder of that make when started with several channels. It asks for
 * the credentials it was started with (HTTP Digest, or the ONVIF UsernameToken) and answers the
 * requests camview sends, from its own state: device information, PTZ position and presets,
 * encoder settings, its card and the recordings on it, events, JPEG snapshots. Its RTSP port
 * (StandInRtsp) serves a demo clip behind Digest.
 * Its own control request: GET /standin/event?type=motion|line|intrusion|human|vehicle&channel=N
 * sends an event to the Hikvision alertStream, the Dahua eventManager stream and ONVIF PullPoints.
 * A Dahua one also answers the Dahua discovery search on UDP 127.0.0.1:37810 once asked to
 * (answerDiscovery), as the device does on its network.
 * Start: see the README (make, HTTP port, user, password [, RTSP port [, channels]]).
 */
package com.pelvitra.camview.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.system.exitProcess

class CameraStandIn(
    val make: Make,
    httpPort: Int,
    val user: String,
    val pass: String,
    rtspPort: Int = 0,
    val channels: Int = 1,
    clip: File = File("src/main/assets/demo/entree_640x360_12fps.h264"),
) : Closeable {

    enum class Make { ONVIF, HIKVISION, DAHUA }

    val recorder = channels > 1
    val manufacturer = when (make) { Make.ONVIF -> "Loopback"; Make.HIKVISION -> "Hikvision"; Make.DAHUA -> "Dahua" }
    val model = when (make) {
        Make.ONVIF -> if (recorder) "LB-REC$channels" else "LB-CAM1"
        Make.HIKVISION -> if (recorder) "DS-76${channels}0NI-STANDIN" else "DS-2CD-STANDIN"
        Make.DAHUA -> if (recorder) "NVR$channels-STANDIN" else "IPC-HFW-STANDIN"
    }
    var mac = "02:5A:00:00:00:01"
    val serial = "SI${model.hashCode().toUInt()}"
    val realm = "StandIn $serial"

    /** One encoder: stream 1 = main, 2 = sub, 3 = second sub (Dahua ExtraFormat[1]). */
    class Enc(var codec: String, var w: Int, var h: Int, var fps: Int, var gop: Int, var kbps: Int,
              var smart: Boolean = false, var on: Boolean = true)
    private val enc = HashMap<String, Enc>().apply {
        for (ch in 1..channels) {
            put("$ch/1", Enc("H.264", 640, 360, 25, 50, 2048))
            put("$ch/2", Enc("H.264", 640, 360, 25, 50, 512))
            put("$ch/3", Enc("H.264", 352, 288, 15, 30, 256, on = false))
        }
    }
    fun encoder(ch: Int, stream: Int): Enc = enc["$ch/$stream"] ?: throw Fault(400, "no such encoder")

    /** PTZ head: pan/tilt in -1..1, zoom in 0..1, moving at the last ContinuousMove speed (units/s). */
    inner class Ptz {
        private val p = FloatArray(3); private val v = FloatArray(3); private var t = System.nanoTime()
        val presets = LinkedHashMap<String, Pair<String, FloatArray>>()
        @Synchronized fun position(): FloatArray {
            val now = System.nanoTime(); val dt = (now - t) / 1e9f; t = now
            for (i in 0..2) p[i] = (p[i] + v[i] * dt).coerceIn(if (i == 2) 0f else -1f, 1f)
            return p.copyOf()
        }
        @Synchronized fun move(vx: Float, vy: Float, vz: Float) { position(); v[0] = vx; v[1] = vy; v[2] = vz }
        @Synchronized fun goTo(to: FloatArray) { position(); v.fill(0f); to.copyInto(p) }
    }
    val ptz = (1..channels).associateWith { Ptz() }

    /** What the card holds, per channel, start and end in ms since the epoch. */
    class Rec(val ch: Int, val start: Long, val end: Long)
    val recordings = CopyOnWriteArrayList<Rec>().apply {
        // Twenty minutes at the top of each of the last 24 hours.
        val h0 = System.currentTimeMillis() / 3_600_000 * 3_600_000
        for (ch in 1..channels) for (i in 1..24) add(Rec(ch, h0 - i * 3_600_000L, h0 - i * 3_600_000L + 1_200_000))
    }
    var cardMb = 30_720
    var cardFreeMb = 10_240

    /** Events so far; streams and subscriptions remember how many they have passed on. */
    class Ev(val type: String, val ch: Int, val at: Long)
    private val events = ArrayList<Ev>()
    private val lock = Object()
    @Volatile private var closed = false

    fun trigger(type: String, ch: Int = 1) {
        if (type !in EVENT_TYPES || ch !in 1..channels) throw Fault(400, "unknown event $type/$ch")
        synchronized(lock) { events += Ev(type, ch, System.currentTimeMillis()); lock.notifyAll() }
    }

    private fun eventCount() = synchronized(lock) { events.size }

    /** Events after the first [from], waiting up to [ms] for one. */
    private fun await(from: Int, ms: Long): List<Ev> = synchronized(lock) {
        val end = System.currentTimeMillis() + ms
        while (events.size <= from && !closed) {
            val left = end - System.currentTimeMillis()
            if (left <= 0) break
            lock.wait(left)
        }
        ArrayList(events.subList(minOf(from, events.size), events.size))
    }

    private class Sub(var seen: Int, @Volatile var until: Long)
    private val subs = ConcurrentHashMap<Int, Sub>()
    private var nextSub = 1

    private val nonces = ConcurrentHashMap.newKeySet<String>()

    // ---- network ----

    private val rtsp = StandInRtsp(this, rtspPort, clip)
    val rtspPort get() = rtsp.port
    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 16).apply {
        executor = Executors.newCachedThreadPool { r -> Thread(r, "standin-http").apply { isDaemon = true } }
        createContext("/") { ex ->
            try { route(ex) } catch (f: Fault) { reply(ex, f.code, "text/plain", f.message ?: "") } catch (_: IOException) {
            } finally { ex.close() }
        }
        start()
    }
    val httpPort get() = http.address.port

    private var dhip: DatagramSocket? = null

    /** Answers "DHDiscover.search" (32-byte DHIP header + JSON) on 127.0.0.1:37810 with its type, MAC and ports. */
    fun answerDiscovery(): CameraStandIn = apply {
        check(make == Make.DAHUA) { "only a Dahua device answers this search" }
        val s = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 37810)).also { dhip = it }
        Thread({
            val buf = ByteArray(4096)
            while (!s.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                try { s.receive(p) } catch (_: IOException) { break }
                if (p.length < 32 || String(buf, 4, 4) != "DHIP" || !String(buf, 32, p.length - 32).contains("DHDiscover.search")) continue
                val json = ("{\"mac\":\"$mac\",\"method\":\"client.notifyDevInfo\",\"params\":{\"deviceInfo\":{" +
                    "\"DeviceType\":\"$model\",\"HttpPort\":$httpPort,\"IPv4Address\":{\"IPAddress\":\"127.0.0.1\"}," +
                    "\"Mac\":\"$mac\",\"SerialNo\":\"$serial\"}}}\n").toByteArray()
                val hdr = ByteArray(32)
                for ((at, v) in listOf(0 to 0x20, 16 to json.size, 24 to json.size)) for (i in 0..3) hdr[at + i] = (v shr (8 * i)).toByte()
                "DHIP".toByteArray().copyInto(hdr, 4)
                s.send(DatagramPacket(hdr + json, hdr.size + json.size, p.socketAddress))
            }
        }, "standin-dhip").apply { isDaemon = true }.start()
    }

    override fun close() {
        closed = true
        dhip?.close()
        synchronized(lock) { lock.notifyAll() }
        http.stop(0); rtsp.close()
    }

    class Fault(val code: Int, msg: String) : Exception(msg)

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val get = ex.requestMethod == "GET"
        when {
            path == "/standin/event" && get -> {
                val q = query(ex)
                trigger(q["type"] ?: "", q["channel"]?.toIntOrNull() ?: 1)
                reply(ex, 200, "text/plain", "OK")
            }
            make == Make.ONVIF && path == "/onvif/snapshot" && get -> if (authed(ex)) jpeg(ex, query(ex)["channel"])
            path.startsWith("/onvif/") && ex.requestMethod == "POST" -> onvif(ex, path)
            make == Make.HIKVISION && path.startsWith("/ISAPI/") -> if (authed(ex)) hik(ex, path)
            make == Make.DAHUA && path.startsWith("/cgi-bin/") -> if (authed(ex)) dahua(ex, path)
            else -> reply(ex, 404, "text/plain", "Not Found")
        }
    }

    // ---- ONVIF (SOAP 1.2) ----

    private fun onvif(ex: HttpExchange, path: String) {
        val xml = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val op = Regex("<(?:\\w+:)?Body[^>]*>\\s*<(?:\\w+:)?(\\w+)").find(xml)?.groupValues?.get(1)
        if (op != "GetSystemDateAndTime" && !wsseOk(xml) && !authed(ex)) return
        val body = try {
            when {
                op == null -> throw Fault(400, "no request")
                path == "/onvif/device_service" -> device(op)
                path == "/onvif/media_service" -> media(op, xml)
                path == "/onvif/ptz_service" -> ptzOp(op, xml)
                path == "/onvif/event_service" && op == "CreatePullPointSubscription" -> subscribe(xml)
                path.startsWith("/onvif/subscription/") -> subscription(op, xml, path.substringAfterLast('/').toIntOrNull())
                else -> throw Fault(400, "ActionNotSupported")
            }
        } catch (f: Fault) {
            // ONVIF names a fault such as ActionNotSupported in an env:Subcode below env:Sender.
            // This stub sends only env:Sender and puts that name in the Reason text, so a client
            // that reads the subcode finds none there.
            reply(ex, f.code, SOAP_TYPE, envelope("<env:Fault><env:Code><env:Value>env:Sender</env:Value></env:Code>" +
                "<env:Reason><env:Text xml:lang=\"en\">${f.message}</env:Text></env:Reason></env:Fault>"))
            return
        }
        reply(ex, 200, SOAP_TYPE, envelope(body))
    }

    /** WS-Security UsernameToken: Base64(SHA-1(nonce + Created + password)), Created near the camera's clock. */
    private fun wsseOk(xml: String): Boolean {
        val created = tag(xml, "Created") ?: return false
        val nonce = try { Base64.getDecoder().decode(tag(xml, "Nonce") ?: return false) } catch (_: Exception) { return false }
        // WS-Security Created is an xs:dateTime, which may carry fractional seconds. This stub
        // parses only the yyyy-MM-ddTHH:mm:ssZ form. A value such as "…:00.123Z" therefore fails
        // at the literal Z after the seconds, and the token is refused, which leaves the request
        // to the Digest check in onvif.
        val at = try { utcFormat().parse(created).time } catch (_: Exception) { return false }
        if (tag(xml, "Username") != user || Math.abs(at - now()) > 300_000) return false
        val d = MessageDigest.getInstance("SHA-1").apply { update(nonce); update(created.toByteArray()); update(pass.toByteArray()) }.digest()
        return Base64.getEncoder().encodeToString(d) == tag(xml, "Password")
    }

    private fun device(op: String): String = when (op) {
        "GetSystemDateAndTime" -> {
            val c = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = now() }
            fun f(n: String, v: Int) = "<tt:$n>$v</tt:$n>"
            "<tds:GetSystemDateAndTimeResponse><tds:SystemDateAndTime><tt:DateTimeType>NTP</tt:DateTimeType>" +
                "<tt:DaylightSavings>false</tt:DaylightSavings><tt:UTCDateTime><tt:Time>" +
                f("Hour", c.get(11)) + f("Minute", c.get(12)) + f("Second", c.get(13)) + "</tt:Time><tt:Date>" +
                f("Year", c.get(1)) + f("Month", c.get(2) + 1) + f("Day", c.get(5)) +
                "</tt:Date></tt:UTCDateTime></tds:SystemDateAndTime></tds:GetSystemDateAndTimeResponse>"
        }
        "GetCapabilities" -> {
            fun x(s: String, svc: String, extra: String = "") = "<tt:$s><tt:XAddr>http://127.0.0.1:$httpPort/onvif/$svc</tt:XAddr>$extra</tt:$s>"
            "<tds:GetCapabilitiesResponse><tds:Capabilities>" + x("Device", "device_service") +
                x("Events", "event_service", "<tt:WSPullPointSupport>true</tt:WSPullPointSupport>") +
                x("Media", "media_service") + x("PTZ", "ptz_service") + "</tds:Capabilities></tds:GetCapabilitiesResponse>"
        }
        "GetDeviceInformation" -> "<tds:GetDeviceInformationResponse><tds:Manufacturer>$manufacturer</tds:Manufacturer>" +
            "<tds:Model>$model</tds:Model><tds:FirmwareVersion>1.0</tds:FirmwareVersion>" +
            "<tds:SerialNumber>$serial</tds:SerialNumber><tds:HardwareId>1.0</tds:HardwareId></tds:GetDeviceInformationResponse>"
        else -> throw Fault(400, "ActionNotSupported")
    }

    /** Profile P{ch}{s}, encoder VE{ch}{s}: s = 1 main, 2 sub. */
    private fun token(xml: String, name: String, prefix: String): Pair<Int, Int> {
        val t = tag(xml, name) ?: throw Fault(400, "no $name")
        val ch = t.removePrefix(prefix).dropLast(1).toIntOrNull()
        val s = t.last().digitToIntOrNull()
        if (!t.startsWith(prefix) || ch == null || ch !in 1..channels || s !in 1..2) throw Fault(400, "NoProfile $t")
        return ch to s!!
    }

    private fun encXml(ch: Int, s: Int): String = encoder(ch, s).let { e ->
        "<tt:Name>VE$ch$s</tt:Name><tt:UseCount>1</tt:UseCount><tt:Encoding>${e.codec.replace(".", "")}</tt:Encoding>" +
            "<tt:Resolution><tt:Width>${e.w}</tt:Width><tt:Height>${e.h}</tt:Height></tt:Resolution><tt:Quality>4</tt:Quality>" +
            "<tt:RateControl><tt:FrameRateLimit>${e.fps}</tt:FrameRateLimit><tt:EncodingInterval>1</tt:EncodingInterval>" +
            "<tt:BitrateLimit>${e.kbps}</tt:BitrateLimit></tt:RateControl><tt:H264><tt:GovLength>${e.gop}</tt:GovLength>" +
            "<tt:H264Profile>Main</tt:H264Profile></tt:H264>"
    }

    private fun media(op: String, xml: String): String = when (op) {
        "GetProfiles" -> "<trt:GetProfilesResponse>" + (1..channels).joinToString("") { ch ->
            (1..2).joinToString("") { s ->
                "<trt:Profiles token=\"P$ch$s\" fixed=\"true\"><tt:Name>ch$ch-$s</tt:Name>" +
                    "<tt:VideoSourceConfiguration token=\"VSC$ch\"><tt:Name>VSC$ch</tt:Name><tt:UseCount>2</tt:UseCount>" +
                    "<tt:SourceToken>VS$ch</tt:SourceToken><tt:Bounds x=\"0\" y=\"0\" width=\"640\" height=\"360\"/></tt:VideoSourceConfiguration>" +
                    "<tt:VideoEncoderConfiguration token=\"VE$ch$s\">${encXml(ch, s)}</tt:VideoEncoderConfiguration>" +
                    (if (s == 1) "<tt:PTZConfiguration token=\"PTZ$ch\"><tt:Name>PTZ$ch</tt:Name><tt:NodeToken>PTZNODE</tt:NodeToken></tt:PTZConfiguration>" else "") +
                    "</trt:Profiles>"
            }
        } + "</trt:GetProfilesResponse>"
        "GetStreamUri" -> token(xml, "ProfileToken", "P").let { (ch, s) ->
            "<trt:GetStreamUriResponse><trt:MediaUri><tt:Uri>${esc(rtspUri(ch, s))}</tt:Uri><tt:InvalidAfterConnect>false</tt:InvalidAfterConnect>" +
                "<tt:InvalidAfterReboot>false</tt:InvalidAfterReboot><tt:Timeout>PT0S</tt:Timeout></trt:MediaUri></trt:GetStreamUriResponse>"
        }
        "GetSnapshotUri" -> token(xml, "ProfileToken", "P").let { (ch, _) ->
            "<trt:GetSnapshotUriResponse><trt:MediaUri><tt:Uri>${esc(snapshotUri(ch))}</tt:Uri></trt:MediaUri></trt:GetSnapshotUriResponse>"
        }
        "GetVideoEncoderConfiguration" -> token(xml, "ConfigurationToken", "VE").let { (ch, s) ->
            "<trt:GetVideoEncoderConfigurationResponse><trt:Configuration token=\"VE$ch$s\">${encXml(ch, s)}</trt:Configuration></trt:GetVideoEncoderConfigurationResponse>"
        }
        "SetVideoEncoderConfiguration" -> {
            val t = Regex("<(?:\\w+:)?Configuration\\b[^>]*token=\"VE(\\d+)([12])\"").find(xml)
                ?: throw Fault(400, "NoConfig")
            val e = encoder(t.groupValues[1].toInt(), t.groupValues[2].toInt())
            val fps = tag(xml, "FrameRateLimit")?.toIntOrNull() ?: e.fps
            val gop = tag(xml, "GovLength")?.toIntOrNull() ?: e.gop
            if (fps !in 1..25 || gop !in 1..400) throw Fault(400, "ConfigModify: $fps/$gop")
            e.fps = fps; e.gop = gop
            tag(xml, "Width")?.toIntOrNull()?.let { e.w = it }; tag(xml, "Height")?.toIntOrNull()?.let { e.h = it }
            "<trt:SetVideoEncoderConfigurationResponse/>"
        }
        else -> throw Fault(400, "ActionNotSupported")
    }

    private fun ptzOp(op: String, xml: String): String {
        val ch = token(xml, "ProfileToken", "P").first
        val head = ptz.getValue(ch)
        fun f(v: String) = v.toFloat().coerceIn(-1f, 1f)
        return when (op) {
            "ContinuousMove" -> {
                val pt = Regex("<(?:\\w+:)?PanTilt\\b[^>]*\\bx=\"([-\\d.]+)\"[^>]*\\by=\"([-\\d.]+)\"").find(xml)
                val z = Regex("<(?:\\w+:)?Zoom\\b[^>]*\\bx=\"([-\\d.]+)\"").find(xml)
                head.move(pt?.let { f(it.groupValues[1]) } ?: 0f, pt?.let { f(it.groupValues[2]) } ?: 0f, z?.let { f(it.groupValues[1]) } ?: 0f)
                "<tptz:ContinuousMoveResponse/>"
            }
            "Stop" -> { head.move(0f, 0f, 0f); "<tptz:StopResponse/>" }
            "GotoPreset" -> {
                val p = synchronized(head) { head.presets[tag(xml, "PresetToken")] } ?: throw Fault(400, "NoToken")
                head.goTo(p.second); "<tptz:GotoPresetResponse/>"
            }
            "GetPresets" -> "<tptz:GetPresetsResponse>" + synchronized(head) { head.presets.entries.toList() }.joinToString("") { (t, p) ->
                "<tptz:Preset token=\"${esc(t)}\"><tt:Name>${esc(p.first)}</tt:Name><tt:PTZPosition><tt:PanTilt x=\"${p.second[0]}\" y=\"${p.second[1]}\"/>" +
                    "<tt:Zoom x=\"${p.second[2]}\"/></tt:PTZPosition></tptz:Preset>"
            } + "</tptz:GetPresetsResponse>"
            "SetPreset" -> {
                val pos = head.position()
                val t = synchronized(head) {
                    val t = unesc(tag(xml, "PresetToken") ?: ((1..999).first { "$it" !in head.presets }).toString())
                    head.presets[t] = unesc(tag(xml, "PresetName") ?: t) to pos; t
                }
                "<tptz:SetPresetResponse><tptz:PresetToken>${esc(t)}</tptz:PresetToken></tptz:SetPresetResponse>"
            }
            else -> throw Fault(400, "ActionNotSupported")
        }
    }

    private fun subscribe(xml: String): String {
        val id = synchronized(subs) { nextSub++ }
        val sub = Sub(eventCount(), now() + duration(tag(xml, "InitialTerminationTime")))
        subs[id] = sub
        return "<tev:CreatePullPointSubscriptionResponse><tev:SubscriptionReference><wsa:Address>" +
            "http://127.0.0.1:$httpPort/onvif/subscription/$id</wsa:Address></tev:SubscriptionReference>" +
            "<wsnt:CurrentTime>${utc(now())}</wsnt:CurrentTime><wsnt:TerminationTime>${utc(sub.until)}</wsnt:TerminationTime>" +
            "</tev:CreatePullPointSubscriptionResponse>"
    }

    private fun subscription(op: String, xml: String, id: Int?): String {
        val sub = subs[id]?.takeIf { it.until > now() } ?: throw Fault(400, "ResourceUnknown")
        return when (op) {
            "PullMessages" -> {
                val limit = tag(xml, "MessageLimit")?.toIntOrNull() ?: 32
                val evs = await(sub.seen, duration(tag(xml, "Timeout"))).take(limit)
                sub.seen += evs.size
                "<tev:PullMessagesResponse><tev:CurrentTime>${utc(now())}</tev:CurrentTime><tev:TerminationTime>${utc(sub.until)}</tev:TerminationTime>" +
                    evs.joinToString("") { e ->
                        val (topic, item) = ONVIF_TOPICS.getValue(e.type)
                        "<wsnt:NotificationMessage><wsnt:Topic Dialect=\"http://www.onvif.org/ver10/tev/topicExpression/ConcreteSet\">$topic</wsnt:Topic>" +
                            "<wsnt:Message><tt:Message UtcTime=\"${utc(e.at)}\" PropertyOperation=\"Changed\"><tt:Source>" +
                            "<tt:SimpleItem Name=\"VideoSourceConfigurationToken\" Value=\"VSC${e.ch}\"/><tt:SimpleItem Name=\"Rule\" Value=\"Rule1\"/></tt:Source>" +
                            "<tt:Data><tt:SimpleItem Name=\"$item\" Value=\"true\"/></tt:Data></tt:Message></wsnt:Message></wsnt:NotificationMessage>"
                    } + "</tev:PullMessagesResponse>"
            }
            "Renew" -> {
                sub.until = now() + duration(tag(xml, "TerminationTime"))
                "<wsnt:RenewResponse><wsnt:TerminationTime>${utc(sub.until)}</wsnt:TerminationTime><wsnt:CurrentTime>${utc(now())}</wsnt:CurrentTime></wsnt:RenewResponse>"
            }
            "Unsubscribe" -> { subs.remove(id); "<wsnt:UnsubscribeResponse/>" }
            else -> throw Fault(400, "ActionNotSupported")
        }
    }

    // ---- Hikvision ISAPI ----

    private fun hikChannel(ch: Int, s: Int) = encoder(ch, s).let { e ->
        "<StreamingChannel version=\"2.0\"><id>${ch}0$s</id><channelName>Cam $ch</channelName><enabled>true</enabled>" +
            "<Video><enabled>true</enabled><videoInputChannelID>$ch</videoInputChannelID><videoCodecType>${e.codec}</videoCodecType>" +
            "<videoResolutionWidth>${e.w}</videoResolutionWidth><videoResolutionHeight>${e.h}</videoResolutionHeight>" +
            "<videoQualityControlType>VBR</videoQualityControlType><constantBitRate>${e.kbps}</constantBitRate>" +
            "<vbrUpperCap>${e.kbps}</vbrUpperCap><maxFrameRate>${e.fps * 100}</maxFrameRate><GovLength>${e.gop}</GovLength>" +
            "<SmartCodec><enabled>${e.smart}</enabled></SmartCodec></Video></StreamingChannel>"
    }

    private fun hik(ex: HttpExchange, path: String) {
        val get = ex.requestMethod == "GET"
        val sc = Regex("/ISAPI/Streaming/channels/(\\d+)0([12])(/picture)?").matchEntire(path)
        val ch = sc?.groupValues?.get(1)?.toIntOrNull()
        when {
            get && path == "/ISAPI/System/deviceInfo" -> xml(ex, "<DeviceInfo version=\"2.0\"><deviceName>$model</deviceName>" +
                "<deviceID>$serial</deviceID><model>$model</model><serialNumber>$serial</serialNumber><macAddress>$mac</macAddress>" +
                "<firmwareVersion>V1.0</firmwareVersion><deviceType>${if (recorder) "NVR" else "IPCamera"}</deviceType></DeviceInfo>")
            get && path == "/ISAPI/Streaming/channels" -> xml(ex, "<StreamingChannelList version=\"2.0\">" +
                (1..channels).joinToString("") { hikChannel(it, 1) + hikChannel(it, 2) } + "</StreamingChannelList>")
            sc != null && ch in 1..channels && sc.groupValues[3].isNotEmpty() ->
                if (get && sc.groupValues[2] == "1") jpeg(ex, "$ch") else reply(ex, 404, "text/plain", "Not Found")
            sc != null && ch in 1..channels && get -> xml(ex, hikChannel(ch!!, sc.groupValues[2].toInt()))
            sc != null && ch in 1..channels && ex.requestMethod == "PUT" && sc.groupValues[2] == "2" -> {
                val x = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                val e = encoder(ch!!, sc.groupValues[2].toInt())
                val fps = tag(x, "maxFrameRate")?.toIntOrNull() ?: (e.fps * 100)
                val gop = tag(x, "GovLength")?.toIntOrNull() ?: e.gop
                val codec = tag(x, "videoCodecType") ?: e.codec
                if (fps % 100 != 0 || fps / 100 !in 1..25 || gop !in 1..400 || codec !in CODECS) {
                    xml(ex, status(4, "Invalid Content"), 400); return
                }
                e.fps = fps / 100; e.gop = gop; e.codec = codec
                Regex("<SmartCodec>.*?<enabled>\\s*(true|false)", RegexOption.DOT_MATCHES_ALL).find(x)?.let { e.smart = it.groupValues[1].toBoolean() }
                xml(ex, status(1, "OK"))
            }
            get && path == "/ISAPI/ContentMgmt/Storage" -> xml(ex, "<storage version=\"2.0\"><hddList><hdd><id>1</id><hddName>card</hddName>" +
                "<status>ok</status><capacity>$cardMb</capacity><freeSpace>$cardFreeMb</freeSpace></hdd></hddList></storage>")
            ex.requestMethod == "POST" && path == "/ISAPI/ContentMgmt/search" -> xml(ex, search(ex.requestBody.readBytes().toString(Charsets.UTF_8)))
            get && path == "/ISAPI/Event/notification/alertStream" ->
                stream(ex, "multipart/mixed; boundary=boundary", "--boundary", "application/xml; charset=\"UTF-8\"", 10_000) { e ->
                    val (type, target) = HIK_TYPES.getValue(e?.type ?: "motion")
                    "<EventNotificationAlert version=\"2.0\"><ipAddress>127.0.0.1</ipAddress><portNo>$httpPort</portNo><protocol>HTTP</protocol>" +
                        "<macAddress>$mac</macAddress><channelID>${e?.ch ?: 1}</channelID><dateTime>${utc(e?.at ?: now())}</dateTime>" +
                        "<activePostCount>1</activePostCount>" + (if (e == null) "<eventType>videoloss</eventType><eventState>inactive</eventState>"
                        else "<eventType>$type</eventType><eventState>active</eventState>" + (target?.let { "<detectionTarget>$it</detectionTarget>" } ?: "")) +
                        "<eventDescription>${e?.type ?: "heartbeat"}</eventDescription></EventNotificationAlert>"
                }
            else -> reply(ex, 404, "text/plain", "Not Found")
        }
    }

    private fun status(code: Int, s: String) =
        "<ResponseStatus version=\"2.0\"><statusCode>$code</statusCode><statusString>$s</statusString></ResponseStatus>"

    /** CMSearchDescription → CMSearchResult, from the recordings of the track's channel. */
    private fun search(x: String): String {
        val track = tag(x, "trackID")?.toIntOrNull() ?: 0
        val f = utcFormat()
        val from = tag(x, "startTime")?.let { f.parse(it).time } ?: 0L
        val to = tag(x, "endTime")?.let { f.parse(it).time } ?: Long.MAX_VALUE
        val max = (tag(x, "maxResults")?.toIntOrNull() ?: 40).coerceIn(1, 100)
        val pos = tag(x, "searchResultPostion")?.toIntOrNull() ?: 0
        val all = recordings.filter { it.ch * 100 + 1 == track && it.end > from && it.start < to }.sortedBy { it.start }
        val page = all.drop(pos).take(max)
        val u = utcFormat("yyyyMMdd'T'HHmmss'Z'")
        val state = when { page.isEmpty() -> "NO MATCHES"; pos + page.size < all.size -> "MORE"; else -> "OK" }
        return "<CMSearchResult version=\"2.0\"><searchID>${tag(x, "searchID") ?: ""}</searchID><responseStatus>true</responseStatus>" +
            "<responseStatusStrg>$state</responseStatusStrg><numOfMatches>${page.size}</numOfMatches><matchList>" +
            page.joinToString("") { r ->
                "<searchMatchItem><sourceID>$serial</sourceID><trackID>$track</trackID><timeSpan><startTime>${utc(r.start)}</startTime>" +
                    "<endTime>${utc(r.end)}</endTime></timeSpan><mediaSegmentDescriptor><contentType>video</contentType><codecType>H.264-BP</codecType>" +
                    "<playbackURI>${esc("rtsp://127.0.0.1:$rtspPort/Streaming/tracks/$track/?starttime=${u.format(Date(r.start))}&endtime=${u.format(Date(r.end))}")}</playbackURI>" +
                    "</mediaSegmentDescriptor><metadataMatches><metadataDescriptor>recordType.meta.std-cgi.com/CMR</metadataDescriptor></metadataMatches></searchMatchItem>"
            } + "</matchList></CMSearchResult>"
    }

    // ---- Dahua CGI ----

    private fun dahua(ex: HttpExchange, path: String) {
        val q = query(ex)
        fun text(t: String) = reply(ex, 200, "text/plain", t)
        fun formats(ch: Int) = listOf("MainFormat[0]" to encoder(ch, 1), "ExtraFormat[0]" to encoder(ch, 2), "ExtraFormat[1]" to encoder(ch, 3))
        when ("$path?${q["action"] ?: ""}") {
            "/cgi-bin/magicBox.cgi?getDeviceType" -> text("type=$model\r\n")
            "/cgi-bin/magicBox.cgi?getProductDefinition" ->
                if (q["name"] == "MaxRemoteInputChannels") text("table.MaxRemoteInputChannels=${if (recorder) channels else 0}\r\n")
                else reply(ex, 400, "text/plain", "Error\r\nBad Request!")
            "/cgi-bin/devVideoInput.cgi?getCollect" -> text("result=${if (recorder) 0 else 1}\r\n")
            "/cgi-bin/configManager.cgi?getConfig" -> when (q["name"]) {
                "ChannelTitle" -> text((1..channels).joinToString("") { "table.ChannelTitle[${it - 1}].Name=Cam $it\r\n" })
                "Encode" -> text((1..channels).joinToString("") { ch ->
                    formats(ch).joinToString("") { (fmt, e) ->
                        val p = "table.Encode[${ch - 1}].$fmt"
                        "$p.Video.BitRate=${e.kbps}\r\n$p.Video.Compression=${e.codec}\r\n$p.Video.FPS=${e.fps}\r\n$p.Video.GOP=${e.gop}\r\n" +
                            "$p.Video.Height=${e.h}\r\n$p.Video.SmartCodec=${e.smart}\r\n$p.Video.Width=${e.w}\r\n$p.VideoEnable=${e.on}\r\n"
                    }
                })
                else -> reply(ex, 400, "text/plain", "Error\r\nBad Request!")
            }
            "/cgi-bin/configManager.cgi?setConfig" -> {
                // All or nothing: every key must name a known setting with a valid value.
                val changes = q.filterKeys { it != "action" }.map { (k, v) ->
                    val m = Regex("Encode\\[(\\d+)]\\.(MainFormat\\[0]|ExtraFormat\\[[01]])\\.(Video\\.(\\w+)|VideoEnable)").matchEntire(k)
                        ?: return text("Error\r\n")
                    val e = formats(m.groupValues[1].toInt() + 1).first { it.first == m.groupValues[2] }.second
                    val n = v.toIntOrNull() ?: -1
                    val ok = when (m.groupValues[4].ifEmpty { "Enable" }) {
                        "FPS" -> n in 1..25; "GOP" -> n in 1..400; "Width", "Height" -> n in 64..4096
                        "Compression" -> v in CODECS; "SmartCodec", "Enable" -> v == "true" || v == "false"
                        else -> false
                    }
                    if (!ok) return text("Error\r\n")
                    Triple(e, m.groupValues[4].ifEmpty { "Enable" }, v)
                }
                for ((e, field, v) in changes) when (field) {
                    "FPS" -> e.fps = v.toInt(); "GOP" -> e.gop = v.toInt(); "Width" -> e.w = v.toInt(); "Height" -> e.h = v.toInt()
                    "Compression" -> e.codec = v; "SmartCodec" -> e.smart = v.toBoolean(); "Enable" -> e.on = v.toBoolean()
                }
                text("OK\r\n")
            }
            "/cgi-bin/storageDevice.cgi?getDeviceAllInfo" -> text("list.info[0].Detail[0].IsError=false\r\n" +
                "list.info[0].Detail[0].TotalBytes=${cardMb * 1_048_576L}.000000\r\nlist.info[0].Detail[0].UsedBytes=${(cardMb - cardFreeMb) * 1_048_576L}.000000\r\n" +
                "list.info[0].Name=/dev/sda\r\nlist.info[0].State=Success\r\n")
            "/cgi-bin/snapshot.cgi?" -> jpeg(ex, q["channel"])
            "/cgi-bin/eventManager.cgi?attach" -> {
                val codes = q["codes"]?.trim('[', ']')?.split(',')?.map { it.trim() } ?: emptyList()
                val beat = (q["heartbeat"]?.toLongOrNull() ?: 0L) * 1000
                stream(ex, "multipart/x-mixed-replace; boundary=myboundary", "--myboundary", "text/plain", if (beat > 0) beat else 60_000,
                    { it == null && beat > 0 || it != null && (DAHUA_CODES.getValue(it.type) in codes || "All" in codes) }) { e ->
                    if (e == null) "Heartbeat" else "Code=${DAHUA_CODES.getValue(e.type)};action=Start;index=${e.ch - 1}"
                }
            }
            else -> reply(ex, 400, "text/plain", "Error\r\nBad Request!")
        }
    }

    /** A long-lived multipart answer: one part per event, or [part] of null when [idleMs] pass without one. */
    private fun stream(ex: HttpExchange, type: String, boundary: String, partType: String, idleMs: Long,
                       wanted: (Ev?) -> Boolean = { true }, part: (Ev?) -> String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        var seen = eventCount()
        while (!closed) {
            val evs = await(seen, idleMs)
            seen += evs.size
            for (e in (if (evs.isEmpty()) listOf(null) else evs).filter(wanted)) {
                val b = (part(e) + "\r\n").toByteArray()
                out.write("$boundary\r\nContent-Type: $partType\r\nContent-Length: ${b.size}\r\n\r\n".toByteArray())
                out.write(b); out.write("\r\n".toByteArray())
            }
            out.flush()
        }
    }

    // ---- shared ----

    fun rtspUri(ch: Int, s: Int) = "rtsp://127.0.0.1:$rtspPort" + when (make) {
        Make.HIKVISION -> "/Streaming/Channels/${ch}0$s"
        Make.DAHUA -> "/cam/realmonitor?channel=$ch&subtype=${s - 1}"
        Make.ONVIF -> "/live/ch${ch - 1}_${s - 1}"
    }

    /** Paths the RTSP port serves: this make's live paths on its channels, and playback from a
     *  time its card holds (Hikvision reads it as UTC, Dahua in this machine's zone). */
    internal fun rtspPathOk(p: String): Boolean {
        val m = when (make) {
            Make.HIKVISION -> Regex("/Streaming/(?:Channels|tracks)/(\\d+)0[12]/?(?:\\?.*)?", RegexOption.IGNORE_CASE)
            Make.DAHUA -> Regex("/cam/(?:realmonitor|playback)\\?channel=(\\d+)&subtype=[0-2](?:&.*)?")
            Make.ONVIF -> Regex("/live/ch(\\d+)_[01]")
        }.matchEntire(p) ?: return false
        val ch = m.groupValues[1].toInt() + if (make == Make.ONVIF) 1 else 0
        val hik = Regex("starttime=(\\d{8}T\\d{6})Z").find(p)?.let { utcFormat("yyyyMMdd'T'HHmmss").parse(it.groupValues[1]).time }
        val dahua = Regex("starttime=(\\d{4}(?:_\\d\\d){5})").find(p)?.let { SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).parse(it.groupValues[1]).time }
        val at = hik ?: dahua ?: return ch in 1..channels
        return recordings.any { it.ch == ch && at >= it.start && at < it.end }
    }

    private fun snapshotUri(ch: Int) = "http://127.0.0.1:$httpPort" + when (make) {
        Make.HIKVISION -> "/ISAPI/Streaming/channels/${ch}01/picture"
        Make.DAHUA -> "/cgi-bin/snapshot.cgi?channel=$ch"
        Make.ONVIF -> "/onvif/snapshot?channel=$ch"
    }

    /** A plain picture: one shade per channel, changed by each event, so image comparison sees them. */
    private fun jpeg(ex: HttpExchange, channel: String?) {
        val ch = channel?.toIntOrNull()?.takeIf { it in 1..channels } ?: return reply(ex, 404, "text/plain", "Not Found")
        val img = BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color(40 * ch % 256, (eventCount() * 60) % 256, 120); fillRect(0, 0, 640, 360); dispose() }
        val b = ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
        ex.responseHeaders.add("Content-Type", "image/jpeg")
        ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.write(b)
    }

    internal fun challenge(qop: Boolean): String {
        val n = UUID.randomUUID().toString().replace("-", "")
        nonces += n
        return "Digest realm=\"$realm\", nonce=\"$n\"" + (if (qop) ", qop=\"auth\"" else "") + ", algorithm=MD5"
    }

    /** HTTP/RTSP Digest, with or without qop; [uri] null takes the one the client hashed. */
    internal fun digestOk(auth: String?, method: String, uri: String?): Boolean {
        if (auth == null || !auth.startsWith("Digest ", true)) return false
        val p = HashMap<String, String>()
        Regex("(\\w+)\\s*=\\s*(\"([^\"]*)\"|[^,\\s]+)").findAll(auth.substring(7)).forEach {
            p[it.groupValues[1].lowercase()] = if (it.groupValues[2].startsWith("\"")) it.groupValues[3] else it.groupValues[2]
        }
        val u = p["uri"] ?: return false
        if (p["username"] != user || p["realm"] != realm || p["nonce"] !in nonces || uri != null && u != uri) return false
        val ha1 = md5("$user:$realm:$pass")
        val ha2 = md5("$method:$u")
        val qop = p["qop"]
        return p["response"] == if (qop == null) md5("$ha1:${p["nonce"]}:$ha2")
            else md5("$ha1:${p["nonce"]}:${p["nc"]}:${p["cnonce"]}:$qop:$ha2")
    }

    /** True when the request carries valid Digest credentials; otherwise answers 401 with a challenge. */
    private fun authed(ex: HttpExchange): Boolean {
        if (digestOk(ex.requestHeaders.getFirst("Authorization"), ex.requestMethod, ex.requestURI.rawPath +
                (ex.requestURI.rawQuery?.let { "?$it" } ?: ""))) return true
        ex.responseHeaders.add("WWW-Authenticate", challenge(true))
        ex.sendResponseHeaders(401, -1)
        return false
    }

    private fun reply(ex: HttpExchange, code: Int, type: String, body: String) {
        val b = body.toByteArray()
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (b.isEmpty()) -1 else b.size.toLong())
        if (b.isNotEmpty()) ex.responseBody.write(b)
    }

    private fun xml(ex: HttpExchange, body: String, code: Int = 200) =
        reply(ex, code, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>$body")

    private fun envelope(body: String) = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><env:Envelope " +
        "xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:tt=\"http://www.onvif.org/ver10/schema\" " +
        "xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\" " +
        "xmlns:tptz=\"http://www.onvif.org/ver20/ptz/wsdl\" xmlns:tev=\"http://www.onvif.org/ver10/events/wsdl\" " +
        "xmlns:wsnt=\"http://docs.oasis-open.org/wsn/b-2\" xmlns:wsa=\"http://www.w3.org/2005/08/addressing\" " +
        "xmlns:tns1=\"http://www.onvif.org/ver10/topics\"><env:Body>$body</env:Body></env:Envelope>"

    private fun query(ex: HttpExchange): Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&')
        .filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    private fun now() = System.currentTimeMillis()
    private fun utcFormat(f: String = "yyyy-MM-dd'T'HH:mm:ss'Z'") = SimpleDateFormat(f, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private fun utc(ms: Long) = utcFormat().format(Date(ms))
    /**
     * ONVIF timeouts and WS-BaseNotification termination times are xs:duration values, which may
     * also carry days or hours. InitialTerminationTime and Renew's TerminationTime may instead be
     * an absolute xs:dateTime. This stub reads only the PT…M…S form and takes 60 000 ms for
     * anything else, so "PT1H" or an absolute time gives a one-minute subscription or pull wait
     * rather than the span asked for.
     */
    private fun duration(d: String?): Long = Regex("PT(?:(\\d+)M)?(?:(\\d+)S)?").matchEntire(d?.trim() ?: "")
        ?.let { ((it.groupValues[1].toLongOrNull() ?: 0) * 60 + (it.groupValues[2].toLongOrNull() ?: 0)) * 1000 } ?: 60_000L

    companion object {
        private const val SOAP_TYPE = "application/soap+xml; charset=utf-8"
        private val CODECS = setOf("H.264", "H.265")
        val EVENT_TYPES = setOf("motion", "line", "intrusion", "human", "vehicle")
        private val HIK_TYPES = mapOf("motion" to ("VMD" to null), "line" to ("linedetection" to null),
            "intrusion" to ("fielddetection" to null), "human" to ("VMD" to "human"), "vehicle" to ("VMD" to "vehicle"))
        private val DAHUA_CODES = mapOf("motion" to "VideoMotion", "line" to "CrossLineDetection",
            "intrusion" to "CrossRegionDetection", "human" to "SmartMotionHuman", "vehicle" to "SmartMotionVehicle")
        private val ONVIF_TOPICS = mapOf("motion" to ("tns1:RuleEngine/CellMotionDetector/Motion" to "IsMotion"),
            "line" to ("tns1:RuleEngine/LineDetector/Crossed" to "IsCrossed"),
            "intrusion" to ("tns1:RuleEngine/FieldDetector/ObjectsInside" to "IsInside"),
            "human" to ("tns1:RuleEngine/PeopleDetector/People" to "IsPeople"),
            "vehicle" to ("tns1:RuleEngine/VehicleDetector/Vehicle" to "IsVehicle"))

        private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
        /**
         * An XML parser resolves namespaces, CDATA and character entities. This stub takes the
         * text of the first element whose local name matches, in any namespace, up to the next
         * closing tag, and leaves entities as written. A UsernameToken user sent as "a&amp;b" is
         * therefore compared in that escaped form, not as "a&b"; only SetPreset's token and name
         * pass through unesc.
         */
        private fun tag(x: String, n: String) = Regex("<(?:\\w+:)?$n\\b[^>]*>(.*?)</", RegexOption.DOT_MATCHES_ALL)
            .find(x)?.groupValues?.get(1)?.trim()
        private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        private fun unesc(s: String) = s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")
    }
}

fun main(args: Array<String>) {
    val make = args.getOrNull(0)?.let { a -> CameraStandIn.Make.values().firstOrNull { it.name.startsWith(a.uppercase()) } }
    if (make == null || args.size < 4) {
        System.err.println("usage: CameraStandIn onvif|hikvision|dahua HTTP_PORT USER PASSWORD [RTSP_PORT (8554)] [CHANNELS (1)]")
        exitProcess(2)
    }
    val cam = CameraStandIn(make, args[1].toInt(), args[2], args[3], args.getOrNull(4)?.toInt() ?: 8554, args.getOrNull(5)?.toInt() ?: 1)
    println("Stand-in ${cam.manufacturer} ${cam.model}: http://127.0.0.1:${cam.httpPort}/ , ${cam.rtspUri(1, 1)}")
    println("Event: curl 'http://127.0.0.1:${cam.httpPort}/standin/event?type=motion&channel=1'")
    Thread.currentThread().join()
}
