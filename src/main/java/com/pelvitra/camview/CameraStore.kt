package com.pelvitra.camview

import android.content.Context
import android.content.SharedPreferences
import com.pelvitra.camview.events.AlertService
import com.pelvitra.camview.events.HealthStore
import com.pelvitra.camview.lic.Access
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

object CameraStore {
    private const val PREFS = "camview"
    private const val KEY_CAMERAS = "cameras"
    private const val KEY_GRID = "grid_size"
    private const val KEY_TOUR = "tour"
    private val lock = Any()
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun load(ctx: Context): List<Camera> {
        val raw = prefs(ctx).getString(KEY_CAMERAS, "[]") ?: "[]"
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { Camera.fromJson(it).apply {
                password = Secret.dec(password); customUrl = Secret.dec(customUrl)
                customSubUrl = Secret.dec(customSubUrl)
            } }
        } catch (e: Exception) {
            // Any parse or decode failure yields an empty list, never an exception.
            emptyList()
        }
    }

    /** Notifié après chaque écriture. */
    fun observe(l: () -> Unit) {
        listeners.add(l)
    }
    fun unobserve(l: () -> Unit) {
        listeners.remove(l)
    }

    /** Caméras activées qui tiennent dans le quota de la licence. */
    fun active(ctx: Context): List<Camera> {
        val all = load(ctx).filter { it.enabled }
        val limit = Access.state(ctx).camLimit
        // La caméra de démo ne compte pas dans le quota.
        val paid = all.filterNot { DemoCam.isDemo(it) }.size
        if (paid <= limit) return all
        // Dépassement du quota : on le note une fois par process.
        if (!limitLogged) {
            limitLogged = true
            Diag.log(
                "Licence : $paid caméras enregistrées, " +
                "${if (Access.state(ctx).free) "Gratuit" else "licence"} $limit caméras" +
                " → les ${paid - limit} dernières ne sont pas affichées")
        }
        // On retire les dernières de la liste ; la démo reste toujours
        // affichée.
        var kept = 0
        // The demo camera is always kept and never counts. Other cameras are kept in list order
        // until `limit` is reached. Example: limit 2 and [A, demo, B, C] gives [A, demo, B].
        return all.filter { DemoCam.isDemo(it) || kept++ < limit }
    }
    @Volatile private var limitLogged = false

    /** Nombre de caméras activées masquées à cause du quota. */
    fun paused(ctx: Context): Int {
        val enabled = load(ctx).count { it.enabled && !DemoCam.isDemo(it) }
        // Example: 5 enabled non-demo cameras with a limit of 3 gives 2. The result is never
        // negative.
        return (enabled - Access.state(ctx).camLimit).coerceAtLeast(0)
    }

    fun update(ctx: Context, change: (MutableList<Camera>) -> Unit): List<Camera> =
        synchronized(lock) {
            val cams = load(ctx).toMutableList()
            change(cams)
            save(ctx, cams)
            cams
        }

    fun remove(ctx: Context, id: String) {
        update(ctx) { it.removeAll { c -> c.id == id } }
        // The snapshot cache and health state of the removed camera are cleared too.
        Img.forget(ctx, "snap:$id")
        HealthStore.states.remove(id)
    }

    /** On ne réordonne que les caméras listées, en réécrivant leurs
     *  emplacements existants ; les autres gardent leur place. */
    fun reorder(ctx: Context, ids: List<String>) {
        update(ctx) { cams ->
            val byId = cams.associateBy { it.id }
            // Example: cams [A, B, C, D] with ids [D, B] gives slots [1, 3], so the list becomes
            // [A, D, C, B]. Unknown ids are dropped, and extra entries beyond the slot count are
            // ignored.
            val slots = cams.indices.filter { ids.contains(cams[it].id) }
            ids.mapNotNull { byId[it] }.forEachIndexed { i, cam ->
                if (i < slots.size) cams[slots[i]] = cam
            }
        }
    }

    /** Slots nommés des vues sauvegardées. */
    val VIEW_SLOTS = listOf("Jour", "Nuit", "Absence", "Perso")

    fun tvSlot(ctx: Context) = prefs(ctx).getInt("tvSlot", 0)
    /**
     * Negative slots are stored as 0.
     */
    fun setTvSlot(ctx: Context, slot: Int) = prefs(ctx).edit().putInt("tvSlot", slot.coerceAtLeast(0)).apply()

    /** TV « épinglée ». */
    fun tvPinned(ctx: Context) = prefs(ctx).getBoolean("tvPinned", false)
    fun setTvPinned(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("tvPinned", on).apply()

    /** Vue sauvegardée d'un slot (JSON), null si absente ou illisible. */
    fun savedView(ctx: Context, slot: String): JSONObject? =
        prefs(ctx).getString("view_$slot", null)?.let {
            try { JSONObject(it) } catch (_: Exception) { null }
        }

    fun saveView(ctx: Context, slot: String, v: JSONObject?) {
        prefs(ctx).edit().apply {
            if (v == null) remove("view_$slot") else putString("view_$slot", v.toString())
        }.apply()
    }

    /** TV : les caméras agrandies suivent la rotation ? (par défaut
     *  non). */
    fun bigFollows(ctx: Context) = prefs(ctx).getBoolean("bigFollows", false)
    fun setBigFollows(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("bigFollows", on).apply()

    /** Notification du défilement auto du mur TV : désactivée par
     *  défaut. */
    fun tourAlert(ctx: Context) = prefs(ctx).getBoolean("tourAlert", false)
    fun setTourAlert(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("tourAlert", on).apply()

    /** ID du switch HDMI affecté au mur TV (null = non affecté). */
    fun hdmiWall(ctx: Context): String? = prefs(ctx).getString("hdmiWall", null)
    fun setHdmiWall(ctx: Context, id: String?) =
        prefs(ctx).edit().apply {
            if (id == null) remove("hdmiWall") else putString("hdmiWall", id)
        }.apply()

    fun setEnabled(ctx: Context, id: String, on: Boolean) {
        update(ctx) { list -> list.firstOrNull { it.id == id }?.enabled = on }
        // On oublie l'état de santé d'une caméra qu'on vient de couper.
        if (!on) HealthStore.states.remove(id)
        Diag.log(
            "Caméra « ${load(ctx).firstOrNull { it.id == id }?.name ?: id} » " +
                if (on) "réactivée" else "désactivée")
    }

    fun save(ctx: Context, list: List<Camera>) = synchronized(lock) {
        // Cache invalidé avant l'écriture.
        TvGate.invalidate()
        saveNow(ctx, list)
    }

    private fun saveNow(ctx: Context, list: List<Camera>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(it.toJson().put("password", Secret.enc(it.password))
                .put("customUrl", encUrl(it.customUrl))
                .put("customSubUrl", encUrl(it.customSubUrl)))
        }
        // commit (synchrone), pas apply.
        prefs(ctx).edit().putString(KEY_CAMERAS, arr.toString()).commit()
        // The write is committed before the sync and the listeners run, so they read the new list.
        AlertService.sync(ctx)
        // A throwing listener is ignored so that the remaining listeners still run.
        listeners.forEach { try { it() } catch (_: Exception) {} }
    }

    /** Chiffre une URL persistée seulement si elle contient des
     *  identifiants ('@'). */
    private fun encUrl(url: String) = if (url.contains('@')) Secret.enc(url) else url

    // ---- grille ----
    fun gridSize(ctx: Context) = prefs(ctx).getInt(KEY_GRID, 2).coerceIn(1, 4)

    fun setGridSize(ctx: Context, n: Int) = prefs(ctx).edit().putInt(KEY_GRID, n).apply()

    fun layout(ctx: Context): com.pelvitra.camview.MosaicLayout {
        val prefs = prefs(ctx)
        // Migration unique vers AUTO : le marqueur autoMigrated évite
        // d'écraser ensuite le choix de l'utilisateur.
        if (!prefs.getBoolean("autoMigrated", false)) {
            // `apply` updates the in-memory values at once, so the read below already sees "AUTO".
            prefs.edit()
                .putBoolean("autoMigrated", true)
                .putString("layout", "AUTO")
                .apply()
        }
        val name = prefs.getString("layout", null) ?: when (gridSize(ctx)) {
            1 -> "L1"
            3 -> "L9"
            4 -> "L16"
            else -> "AUTO"
        }
        // An unknown stored name falls back to L4.
        return runCatching { com.pelvitra.camview.MosaicLayout.valueOf(name) }
            .getOrDefault(com.pelvitra.camview.MosaicLayout.L4)
    }

    fun setLayout(ctx: Context, l: com.pelvitra.camview.MosaicLayout) {
        prefs(ctx).edit().putString("layout", l.name).apply()
    }

    // ---- zone ----
    fun zone(ctx: Context): String = prefs(ctx).getString("zone", "") ?: ""
    fun setZone(ctx: Context, z: String) = prefs(ctx).edit().putString("zone", z).apply()

    // ---- rotation auto ----
    fun tour(ctx: Context) = prefs(ctx).getBoolean(KEY_TOUR, false)
    fun setTour(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean(KEY_TOUR, on).apply()
}
