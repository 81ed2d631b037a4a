package com.pelvitra.camview

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.pelvitra.camview.lic.Access

/** Avis automatiques au lancement de l'app. */
object HomeNotices {
    private const val PREFS = "notices"

    // Réglages modifiables par les tests.
    @JvmStatic
    @Volatile
    var delayMs: Long = 4000

    @JvmStatic
    @Volatile
    var testNow: Long? = null
    /**
     * When testNow is set it replaces the clock, so day counts can be fixed in tests.
     */
    private fun now() = testNow ?: System.currentTimeMillis()

    /** Pose au plus un avis. Vrai si un avis est affiché. */
    fun maybeShow(a: Activity): Boolean {
        // At most one notice per launch. The licence-end reminder wins over the free-mode notice,
        // and the update check runs only when neither was shown.
        if (licenceEnd(a)) return true
        if (freeInfo(a)) return true
        UpdateCheck.check(a)
        return false
    }

    /** Paliers : 15 j avant au plus (avis), 3 j avant au plus (alerte), jour J (confirmation). */
    fun stage(left: Int): Int? = when {
        // Example: 10 days left gives 15, 2 gives 3, 0 gives 0. More than 15 days, or an end
        // already past, gives no reminder.
        left < 0 -> null
        left == 0 -> 0
        left <= 3 -> 3
        left <= 15 -> 15
        else -> null
    }

    /** Consigne le rappel UNE fois par palier et par fin (un renouvellement = nouvelle fin = reverrouille). */
    private fun licenceEnd(a: Activity): Boolean {
        val st = Access.state(a)
        if (st.kind != Access.Kind.LICENSED) return false
        val lic = st.license ?: return false
        // Lifetime licences have no end day, so they never get a reminder.
        if (lic.lifetime) return false
        val left = lic.daysLeft(now())
        val stage = stage(left) ?: return false
        val prefs = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val key = "end_${lic.endDay}"
        // The stored stage per end day starts at 99, so the first eligible stage always shows and
        // later only a lower one does. Example: stored 15, then 9 days left gives 15 again and is
        // skipped, while 3 days left gives 3 and shows.
        if (stage >= prefs.getInt(key, 99)) return false
        val title = if (left == 0) L.t("Votre licence se termine aujourd'hui")
                    else L.f("Votre licence se termine dans %d jours (le %s)", left, lic.endLabel())
        val fin = L.f(
            "Ensuite %s repasse en mode Gratuit (%d caméras). Rien n'est effacé ; un nouveau code remet tout.",
            appName(), 2
        )
        val acts = listOf(
            Notice.Action(L.t("Renouveler"), true) {
                a.startActivity(Intent(a, LicenseActivity::class.java))
            },
            Notice.Action(L.t("Plus tard"))
        )
        if (Notice.show(a, "⏳", title, fin, acts) == null) return false  // non affiché : à recontrôler au prochain lancement
        prefs.edit().putInt(key, stage).apply()
        Diag.log("Licence : avis de fin ($left jour(s) restant(s), fin le ${lic.endLabel()})")
        return true
    }

    /** Avis unique : « X caméras en direct, Y gardées en pause » + la remontée. */
    private fun freeInfo(a: Activity): Boolean {
        val st = Access.state(a)
        if (!st.free) return false
        val deferred = CameraStore.paused(a)
        // With no paused cameras there is nothing to explain, and the one-time flag stays unset.
        if (deferred == 0) return false
        val prefs = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean("freeInfo", false)) return false

        val premium = Access.play
        val title = L.f("Mode Gratuit : %d caméras en direct. Les %d autres sont gardées, en pause.",
            2, deferred)
        val text = L.t(if (premium)
            "Premium les remet toutes en direct, avec les alertes par-dessus les autres applis."
        else
            "Une licence (1 an ou à vie) les remet toutes en direct, avec les alertes par-dessus les autres applis.")
        val acts = listOf(
            Notice.Action(L.t(if (premium) "Premium" else "Obtenir un code"), true) {
                a.startActivity(Intent(a, LicenseActivity::class.java))
            },
            Notice.Action(L.t("Plus tard"))
        )
        // Posée seulement si affichée : la prochaine ouverture recontrôle au lieu de griller le « unique ».
        if (Notice.show(a, "ⓘ", title, text, acts) == null) return false
        prefs.edit().putBoolean("freeInfo", true).apply()
        return true
    }

    fun appName(): String = "GraviCam"
}
