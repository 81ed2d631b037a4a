package com.pelvitra.camview

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.media.tv.TvContract
import android.media.tv.TvInputInfo
import android.media.tv.TvInputManager
import android.os.Build
import android.widget.Toast
import com.pelvitra.camview.cap.BoxCaps

/** Entrées matérielles de la TV (HDMI1…), telles qu’expose Android.
 * On s’en tient aux entrées passthrough réelles (vraies prises). */
object TvInputs {

    class Hdmi(val id: String, val label: String, val connected: Boolean)

    /** Liste imposée (aperçu) : remplace la détection réelle, et l’ouverture
     * passe alors par openSystem. Null en temps normal. */
    @Volatile var fake: List<Hdmi>? = null

    @Volatile private var logged = false

    /** Socs où le mode « en tuiles » est désactivé par défaut. */
    private val CROP_SOCS = listOf("mt5867")

    /** Ce que fera le mode en tuiles si l’utilisateur n’a encore rien choisi. */
    fun inTilesDefault(ctx: android.content.Context): Boolean = try {
        // The match is on the lowercased soc name, and any failure leaves tiles on.
        val soc = BoxCaps.info(ctx).soc.lowercase()
        CROP_SOCS.none { soc.contains(it) }
    } catch (e: Throwable) { true }

    /** Le mode en tuiles : choix enregistré, sinon valeur par défaut du soc. */
    fun inTiles(ctx: android.content.Context): Boolean =
        when (ctx.getSharedPreferences("hdmi", 0).getInt("tile", -1)) {
            0 -> false
            1 -> true
            else -> inTilesDefault(ctx)
        }

    /** Enregistre le choix du mode et oublie le réglage « fit ». */
    fun setInTiles(ctx: android.content.Context, on: Boolean) {
        // Every mode change also drops the saved "fit" value.
        ctx.getSharedPreferences("hdmi", 0).edit()
            .putInt("tile", if (on) 1 else 0).remove("fit").apply()
    }

    /** La ligne qui dit l’état du mode. */
    fun inTilesLabel(ctx: android.content.Context, on: Boolean = inTiles(ctx)): String =
        L.t(if (on) "oui" else "non : rangée des sources seulement")

    /** Les entrées qui ont un appareil branché. */
    fun hdmi(ctx: Context): List<Hdmi> = all(ctx).filter { it.connected }

    /** Toutes les entrées passthrough (même sans signal) : c’est ce que le
     * sélecteur montre. */
    fun all(ctx: Context): List<Hdmi> {
        // A preview list skips detection entirely; hdmi() still filters it by connected.
        fake?.let { return it }
        return try {
            val tv = ctx.getSystemService(Context.TV_INPUT_SERVICE) as? TvInputManager
                ?: return emptyList()
            val list = tv.tvInputList
                // 1007 = HDMI ; isPassthroughInput ne garde que les vraies prises.
                .filter { it.type == TvInputInfo.TYPE_HDMI && it.isPassthroughInput }
                .map { info ->
                    val label = try { info.loadLabel(ctx).toString() } catch (e: Exception) { "HDMI" }
                    // getInputState exists only from API 24; below that every input counts as
                    // connected, so hdmi() then returns all of them.
                    val state = if (Build.VERSION.SDK_INT >= 24) TvInputsApi24.state(tv, info.id)
                    else TvInputManager.INPUT_STATE_CONNECTED
                    // Every state other than disconnected, such as standby or unknown, counts as
                    // connected. Blank labels fall back to "HDMI".
                    Hdmi(info.id, label.ifBlank { "HDMI" }, state != TvInputManager.INPUT_STATE_DISCONNECTED)
                }
            // The flag is set before logging, so the input list is normally written to the log
            // once per process, not on every call.
            if (!logged) {
                logged = true
                Diag.log(
                    "Entrées de la TV : " + if (list.isEmpty()) "aucune (box : sortie HDMI seulement)"
                    else list.joinToString(" · ") { "${it.label} [${it.id.substringAfterLast('/')}] " +
                        if (it.connected) "branchée" else "rien de branché" }
                )
            }
            list
        } catch (e: Throwable) { emptyList() }
    }

    /** Le sélecteur d’entrées ; false s’il n’y en a aucune. */
    fun picker(a: Activity): Boolean {
        val inputs = all(a)
        if (inputs.isEmpty()) return false
        AlertDialog.Builder(a, R.style.CamDialog)
            .setTitle(L.t("Sources de la TV (HDMI)"))
            .setItems(inputs.map { it.label + if (it.connected) "" else "  (${L.t("rien de branché")})" }.toTypedArray()) { _, i ->
                open(a, inputs[i])
            }
            .setNegativeButton(L.t("Fermer"), null)
            .showTv()
        return true
    }

    /** Ouvre l’entrée dans notre lecteur, ou par la TV en mode aperçu. */
    fun open(a: Activity, h: Hdmi) {
        Diag.log("Entrée de la TV : ouverture de « ${h.label} » [${h.id.substringAfterLast('/')}]" +
            if (!h.connected) " (signalée sans appareil branché)" else "")
        // With a preview list set, HdmiActivity is never started.
        if (fake != null) return openSystem(a, h)
        // Notre lecteur plein écran.
        a.startActivity(Intent(a, HdmiActivity::class.java)
            .putExtra("id", h.id).putExtra("label", h.label))
    }

    /** Demander à la TV d'ouvrir l'entrée par elle-même. */
    fun openSystem(a: Activity, h: Hdmi) {
        // In preview, only a toast is shown and no intent is sent.
        fake?.let { Toast.makeText(a, "HDMI : ${h.label}", Toast.LENGTH_SHORT).show(); return }
        try {
            val uri = TvContract.buildChannelUriForPassthroughInput(h.id)
            val host = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // L’intent ne nomme rien : c’est l’appli de la TV qui décide. On
            // consigne laquelle.
            val host2 = try { a.packageManager.resolveActivity(host, 0)?.activityInfo
                ?.let { "${it.packageName}/${it.name.substringAfterLast('.')}" } } catch (e: Throwable) { null }
            Diag.log("Entrée de la TV : « ${h.label} » confiée à ${host2 ?: "aucune appli trouvée"}")
            a.startActivity(host)
        } catch (e: Exception) {
            Diag.log("HDMI : ouverture de « ${h.label} » refusée par la TV (${e.javaClass.simpleName})")
            Toast.makeText(a, L.t("La TV n'autorise pas l'ouverture de cette entrée depuis l'appli"),
                Toast.LENGTH_LONG).show()
        }
    }
}
