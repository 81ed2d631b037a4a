package com.pelvitra.camview

import android.content.Context
import android.util.Base64
import com.pelvitra.camview.events.HealthStore
import com.pelvitra.camview.web.NetScanner
import com.pelvitra.camview.web.WebBackend
import com.pelvitra.camview.web.WebError
import com.pelvitra.camview.web.WebHost
import org.json.JSONArray
import org.json.JSONObject

/** Réglages servis par l'interface web : caméras, configuration, captures et logo de la box. */
class AndroidBackend(private val ctx: Context) : WebBackend {

    /** Publique : nom affiché, code exigé, et l'état des caméras sans leurs identifiants. */
    override fun info(): String {
        val s = AppSettings.load(ctx)
        val cams = JSONArray()
        CameraStore.load(ctx).forEach { c ->
            cams.put(JSONObject().put("id", c.id).put("name", c.name).put("brand", c.brand.name)
                .put("enabled", c.enabled).put("online", HealthStore.states[c.id]?.online))
        }
        return JSONObject().put("name", s.title).put("pinRequired", pinRequired())
            .put("cameras", cams).toString()
    }

    override fun pinRequired(): Boolean = AppSettings.load(ctx).let { it.pinHash.isNotEmpty() || it.webCode }

    /** Le PIN parental s'il existe ; sinon le code de session du QR quand il est exigé. */
    override fun checkPin(pin: String): Boolean {
        val s = AppSettings.load(ctx)
        return when {
            s.pinHash.isNotEmpty() -> Lock.check(ctx, pin)
            s.webCode -> WebHost.sessionCode.isNotEmpty() && pin == WebHost.sessionCode
            else -> true
        }
    }

    override fun page(): String = raw(R.raw.web)
    override fun simplePage(): String = raw(R.raw.dashboard)

    private fun raw(id: Int): String =
        ctx.resources.openRawResource(id).use { it.readBytes().toString(Charsets.UTF_8) }

    override fun listCaptures(): String = JSONArray().apply {
        Captures.list(ctx).forEach { put(JSONObject().put("name", it.name).put("title", Captures.title(it))) }
    }.toString()

    override fun capture(name: String): ByteArray =
        Captures.byName(ctx, name)?.readBytes() ?: throw WebError(404, "Introuvable")

    override fun deleteCapture(name: String): String {
        val f = Captures.byName(ctx, name) ?: throw WebError(404, "Introuvable")
        f.delete()
        return ok("Capture supprimée")
    }

    override fun deleteCamera(id: String): String {
        if (CameraStore.load(ctx).none { it.id == id }) throw WebError(404, "Caméra introuvable")
        CameraStore.remove(ctx, id)
        return ok("Caméra supprimée")
    }

    override fun addCamera(json: String): String {
        val o = try { JSONObject(json) } catch (_: Exception) { throw WebError(400, "JSON invalide") }
        val cam = Camera.fromJson(o)
        if (cam.host.isBlank() && cam.customUrl.isBlank()) throw WebError(400, "Entrez l'adresse IP de la caméra ou du NVR")
        CameraStore.update(ctx) { it.add(cam) }
        return ok("Caméra ajoutée")
    }

    override fun importConfig(json: String, add: Boolean): String = ok(ConfigIO.import_(ctx, json, add))

    override fun exportConfig(): String = ConfigIO.export(ctx)

    override fun setLogo(base64: String): String {
        val b = try { Base64.decode(base64.substringAfter(','), Base64.DEFAULT) } catch (_: Exception) { null }
        if (b == null || b.isEmpty()) throw WebError(400, "Image invalide")
        AppSettings.logoFile(ctx).writeBytes(b)
        return ok("Logo enregistré")
    }

    override fun deleteLogo(): String {
        AppSettings.logoFile(ctx).delete()
        return ok("Logo supprimé")
    }

    private val scanner by lazy { NetScanner(ctx) }

    /**
     * La recherche de l'assistant web : POST /api/scan la lance (« nets » : sous-réseaux a.b.c en plus),
     * GET /api/scan donne son état et les appareils, POST /api/scan/add ajoute « ips » avec « user »/« pass ».
     */
    override fun extra(method: String, path: String, q: Map<String, String>, body: String): String? {
        val o = { try { JSONObject(body.ifBlank { "{}" }) } catch (_: Exception) { throw WebError(400, "JSON invalide") } }
        fun list(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getString(it) }
        return when {
            path == "/api/scan" && method == "GET" -> scanner.json()
            path == "/api/scan" && method == "POST" -> { scanner.start(list(o().optJSONArray("nets"))); scanner.json() }
            path == "/api/scan/add" && method == "POST" -> o().let { j ->
                val ips = list(j.optJSONArray("ips"))
                if (ips.isEmpty()) throw WebError(400, "Aucun appareil sélectionné")
                scanner.add(ips, j.optString("user", "admin"), j.optString("pass"))
            }
            else -> null
        }
    }

    private fun ok(msg: String) = JSONObject().put("ok", true).put("message", L.t(msg)).toString()
}
