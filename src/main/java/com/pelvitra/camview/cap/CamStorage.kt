/*
 * Reads disk capacity and per-stream encoding settings from Dahua and Hikvision devices over HTTP,
 * and estimates how many days of recording the disks can hold. refresh runs read on one background
 * thread. read groups the active cameras by host and HTTP port and hands each group to dahua or
 * hik, depending on the brand of its first camera. A device that fails is still kept, as a Device
 * carrying an error message. Results are published through the volatile last and lastAt fields,
 * which json serialises together with busy.
 */
package com.pelvitra.camview.cap

import android.content.Context
import com.pelvitra.camview.Brand
import com.pelvitra.camview.Camera
import com.pelvitra.camview.CameraStore
import com.pelvitra.camview.DeviceProbe
import com.pelvitra.camview.Diag
import com.pelvitra.camview.events.EventEngine
import com.pelvitra.camview.events.Http
import com.pelvitra.camview.events.HttpError
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Santé enregistreur (lecture seule, aucun réglage modifié) :
 *  - capacité réelle total/libre (Dahua storageDevice.cgi, Hikvision /ISAPI/ContentMgmt/Storage)
 *  - bitrate / débit / codec / résolution / fps par flux (config lue)
 *  - estimation de la durée d'enregistrement en jours
 *  - état disque explicite (ok / absent / erreur / inconnu — jamais confondu avec 0 Go)
 */
object CamStorage {

    /**
     * One camera's main-stream settings; any value that could not be read stays 0 or an empty
     * string.
     */
    class Stream(
        val camName: String, val codec: String, val w: Int, val h: Int,
        val fps: Int, val kbps: Int
    )

    /**
     * totalGb and freeGb are decimal gigabytes; state is "ok", "absent", "erreur", "inconnu", a
     * raw Hikvision status, or empty when error is set.
     */
    class Device(
        val host: String, val name: String, val brand: Brand, val recorder: Boolean,
        val totalGb: Double, val freeGb: Double, val state: String, val streams: List<Stream>,
        val error: String?
    ) {
        /**
         * Example: totalGb 1000 at 4000 kbps is 500000 bytes/s, or 43.2e9 bytes/day, so
         * daysContinuous = 950e9 / 43.2e9 ≈ 22.0 and daysEvents ≈ 73.3. Both are 0 when no bitrate
         * or capacity was read.
         */
        val kbps get() = streams.sumOf { it.kbps }

        /** Jours de rétention estimés si enregistrement continu au débit total observé. */
        val daysContinuous: Double
            get() = if (kbps <= 0 || totalGb <= 0) 0.0
            else (totalGb * 1e9 * 0.95) / (kbps * 1000.0 / 8 * 86400)

        /** Estimation pour le mode événementiel : hypothèse de 30 % de temps d'enregistrement. */
        val daysEvents: Double get() = daysContinuous / 0.30
    }

    /**
     * A single worker thread means reads never overlap each other.
     */
    private val exec: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Set to true by refresh before the job is queued, and back to false when that job ends,
     * whether it succeeded or failed.
     */
    @Volatile var busy = false
        private set
    @Volatile var last: List<Device> = emptyList()
        private set
    @Volatile var lastAt: Long = 0
        private set

    /**
     * Relit l'état des enregistreurs en arrière-plan ; ignoré si une lecture est déjà en cours.
     */
    fun refresh(ctx: Context, done: (() -> Unit)? = null) {
        // A skipped call returns at once and never invokes done.
        if (busy) return
        busy = true
        val app = ctx.applicationContext
        exec.execute {
            try {
                // If read throws, last and lastAt keep their previous values.
                last = read(app)
                lastAt = System.currentTimeMillis()
            } catch (e: Exception) { Diag.log("Stockage caméras : ${e.message}") }
            busy = false
            // done runs on the executor thread, not on the caller's thread, and runs after busy
            // has been cleared.
            done?.invoke()
        }
    }

    private fun read(ctx: Context): List<Device> {
        // Other brands are ignored, so they never appear in last.
        val cams = CameraStore.active(ctx).filter {
            it.brand == Brand.DAHUA || it.brand == Brand.HIKVISION
        }
        val out = ArrayList<Device>()
        // Regroupe par adresse et port HTTP : un même appareil n'est interrogé qu'une fois.
        val byHost = cams.groupBy { "${EventEngine.hostOf(it)}:${it.httpPort}" }
        for ((_, group) in byHost) {
            // The first camera of each group supplies the brand, credentials and host for the
            // whole group.
            val c = group.first()
            val host = EventEngine.hostOf(c)
            // A blank host produces no entry at all, not even an error Device.
            if (host.isBlank()) continue
            out.add(try {
                // Any exception, including 401/403 rethrown by dahua or hik, becomes a Device with
                // zero capacity, an empty state and names joined up to 60 characters.
                if (c.brand == Brand.DAHUA) dahua(c, group) else hik(c, group)
            } catch (e: Exception) {
                // Appareil injoignable : il reste dans la liste avec le message d'erreur.
                Device(host = host, name = group.joinToString(", ") { it.name }.take(60),
                    brand = c.brand, recorder = group.size > 1, totalGb = 0.0, freeGb = 0.0,
                    state = "", streams = emptyList(), error = e.message ?: "injoignable")
            })
        }
        return out
    }

    private fun get(c: Camera, path: String): String {
        // The URL is built from the camera's host, HTTP port and the given path, and the body is
        // decoded as UTF-8.
        val body = Http.get("http://${EventEngine.hostOf(c)}:${c.httpPort}$path", c.username, c.password, 1024 * 1024)
        return String(body, Charsets.UTF_8)
    }

    /** Analyse un corps de réponse Dahua du style `cle=valeur` par ligne. */
    private fun kv(t: String): Map<String, String> =
        t.lineSequence().mapNotNull {
            // Splits at the first '=', so a value may itself contain '='; lines with no '=' or a
            // leading '=' are dropped. A duplicate key keeps its last value.
            val i = it.indexOf('='); if (i <= 0) null else it.substring(0, i).trim() to it.substring(i + 1).trim()
        }.toMap()

    // ── Dahua ───────────────────────────────────────────────────────────────
    private fun dahua(c: Camera, cams: List<Camera>): Device {
        val host = EventEngine.hostOf(c)
        // A failed type query leaves dtype empty, so the device name falls back to the first
        // camera's name.
        val dtype = try {
            get(c, "/cgi-bin/magicBox.cgi?action=getDeviceType").let {
                Regex("type=(.*)").find(it)?.groupValues?.get(1)?.trim().orEmpty()
            }
        } catch (_: Exception) { "" }
        val recorder = cams.size > 1 || c.channel > 1 || DeviceProbe.isRecorderName(dtype)

        val info = try {
            get(c, "/cgi-bin/storageDevice.cgi?action=getDeviceAllInfo")
        } catch (e: HttpError) {
            // Authentication failures propagate so read reports them as errors; any other HTTP
            // error gives the "inconnu" Device with no streams.
            if (e.code == 401 || e.code == 403) throw e
            // endpoint absent : on l'indique plutôt que d'afficher 0 Go
            return Device(host, dtype.ifBlank { cams.first().name }, Brand.DAHUA, recorder,
                0.0, 0.0, "inconnu", emptyList(), null)
        }
        val m = kv(info)
        var totalBytes = 0.0; var usedBytes = 0.0
        val states = HashSet<String>()
        // Sums TotalBytes and UsedBytes over every disk entry; an unparsable number adds 0.
        for ((k, v) in m) {
            when {
                k.endsWith(".TotalBytes") -> totalBytes += v.toDoubleOrNull() ?: 0.0
                k.endsWith(".UsedBytes") -> usedBytes += v.toDoubleOrNull() ?: 0.0
                k.endsWith(".IsError") && v == "true" -> states.add("erreur")
                k.matches(Regex("list\\.info\\[\\d+]\\.State")) -> states.add(v)
            }
        }
        val stateTxt = when {
            // A total of zero wins over error flags, so a device with no capacity reads "absent"
            // even if some disk reported IsError=true.
            totalBytes <= 0 -> "absent"
            states.contains("erreur") -> "erreur"
            else -> "ok"
        }

        // Encodage : c'est par là qu'on obtient réellement codec / résolution / fps / bitrate.
        val enc = try {
            kv(get(c, "/cgi-bin/configManager.cgi?action=getConfig&name=Encode"))
        } catch (_: Exception) { emptyMap() }
        // Channel numbers are 1-based while the Encode table index is 0-based: channel 1 reads
        // table.Encode[0], and channel 0 is clamped to index 0 as well.
        val streams = cams.map { cam ->
            val ch = (cam.channel - 1).coerceAtLeast(0)
            val p = "table.Encode[$ch].MainFormat[0].Video."
            Stream(
                camName = cam.name,
                codec = enc[p + "Compression"] ?: "",
                w = enc[p + "Width"]?.toIntOrNull() ?: 0,
                h = enc[p + "Height"]?.toIntOrNull() ?: 0,
                fps = enc[p + "FPS"]?.toDoubleOrNull()?.toInt() ?: 0,
                kbps = enc[p + "BitRate"]?.toIntOrNull() ?: 0
            )
        }
        // Example: 2e12 total bytes with 1.5e12 used gives 2000.0 GB total and 500.0 GB free.
        return Device(host, dtype.ifBlank { cams.first().name }, Brand.DAHUA, recorder,
            totalBytes / 1_000_000_000.0, (totalBytes - usedBytes) / 1_000_000_000.0,
            stateTxt, streams, null)
    }

    // ── Hikvision (ISAPI, XML) ──────────────────────────────────────────────
    private fun tags(x: String, name: String) =
        Regex("<$name>(.*?)</$name>", RegexOption.DOT_MATCHES_ALL)
            .findAll(x).map { it.groupValues[1].trim() }.toList()

    private fun hik(c: Camera, cams: List<Camera>): Device {
        val host = EventEngine.hostOf(c)
        // If the request fails, the body is empty, every tag lookup returns nothing, and model and
        // devType stay blank.
        val info = try { get(c, "/ISAPI/System/deviceInfo") } catch (_: Exception) { "" }
        val model = tags(info, "model").firstOrNull().orEmpty()
        val devType = tags(info, "deviceType").firstOrNull().orEmpty()
        val recorder = cams.size > 1 || c.channel > 1 || DeviceProbe.isRecorderName(model) ||
            devType.contains("NVR", true) || devType.contains("DVR", true)

        // Same rule as Dahua: a 401 or 403 is rethrown, while any other HTTP error returns
        // "inconnu".
        val st = try { get(c, "/ISAPI/ContentMgmt/Storage") } catch (e: HttpError) {
            if (e.code == 401 || e.code == 403) throw e
            return Device(host, model.ifBlank { cams.first().name }, Brand.HIKVISION, recorder,
                0.0, 0.0, "inconnu", emptyList(), null)
        }
        // Les unités de capacité Hikvision sont en Mo (MiB).
        val caps = tags(st, "capacity").mapNotNull { it.toDoubleOrNull() }
        val frees = tags(st, "freeSpace").mapNotNull { it.toDoubleOrNull() }
        val statuses = tags(st, "status").map { it.lowercase() }
        val totalMiB = caps.sum(); val freeMiB = frees.sum()
        // Converts MiB to decimal GB: a capacity of 953869 MiB gives 953869 × 1048576 / 1e9 ≈
        // 1000.2 GB.
        val total = totalMiB * 1_048_576.0 / 1_000_000_000.0
        val free = freeMiB * 1_048_576.0 / 1_000_000_000.0

        // Each camera gets its own request; its main stream id is the channel followed by "01", so
        // channel 2 queries 201 and channel 0 queries 101.
        val streams = cams.map { cam ->
            val xml = try {
                get(cam, "/ISAPI/Streaming/channels/${cam.channel.coerceAtLeast(1)}01")
            } catch (_: Exception) { "" }
            val cbr = tags(xml, "constantBitRate").firstOrNull()?.toIntOrNull()
            val vbr = tags(xml, "vbrUpperCap").firstOrNull()?.toIntOrNull()
            val bitrateType = tags(xml, "videoQualityControlType").firstOrNull().orEmpty()
            Stream(
                camName = cam.name,
                codec = tags(xml, "videoCodecType").firstOrNull().orEmpty(),
                w = tags(xml, "videoResolutionWidth").firstOrNull()?.toIntOrNull() ?: 0,
                h = tags(xml, "videoResolutionHeight").firstOrNull()?.toIntOrNull() ?: 0,
                // maxFrameRate est en centièmes d'image/s (2500 = 25 i/s)
                fps = (tags(xml, "maxFrameRate").firstOrNull()?.toIntOrNull() ?: 0) / 100,
                kbps = when {
                    // For VBR the upper cap is preferred over the constant rate; for any other
                    // type the order is reversed. If neither value is present, kbps is 0.
                    bitrateType.equals("VBR", true) -> vbr ?: cbr
                    else -> cbr ?: vbr
                } ?: 0
            )
        }
        // État : premier statut autre que ok/idle ; absent si aucune capacité.
        val stateTxt = when {
            // Statuses are lowercased; an empty status, "ok" and "idle" are skipped, and the first
            // remaining one is reported as it stands.
            caps.isEmpty() || total <= 0 -> "absent"
            statuses.any { it.isNotEmpty() && it != "ok" && it != "idle" } ->
                statuses.first { it.isNotEmpty() && it != "ok" && it != "idle" }
            else -> "ok"
        }
        return Device(host, model.ifBlank { cams.first().name }, Brand.HIKVISION, recorder,
            total, free, stateTxt, streams, null)
    }

    /** Sérialisation du dernier relevé. */
    fun json(): JSONObject {
        // Reads last, lastAt and busy separately, so while a refresh is running, busy can be true
        // alongside the previous result.
        val arr = JSONArray()
        for (d in last) {
            val streams = JSONArray()
            for (s in d.streams) streams.put(
                JSONObject().put("cam", s.camName).put("codec", s.codec)
                    .put("w", s.w).put("h", s.h).put("fps", s.fps).put("kbps", s.kbps)
            )
            arr.put(
                JSONObject().put("host", d.host).put("name", d.name).put("brand", d.brand.name)
                    .put("recorder", d.recorder).put("totalGb", d.totalGb).put("freeGb", d.freeGb)
                    .put("state", d.state).put("kbps", d.kbps)
                    .put("daysContinuous", d.daysContinuous).put("daysEvents", d.daysEvents)
                    .put("error", d.error ?: JSONObject.NULL).put("streams", streams)
            )
        }
        return JSONObject().put("devices", arr).put("at", lastAt).put("busy", busy)
    }
}
