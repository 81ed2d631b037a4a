package com.pelvitra.camview

import android.content.SharedPreferences

/** CALLBACK choix dans le menu HDMI. Ligne 0 = cette entrée HDMI devient la grande case
 *  (choix enregistré dans les préférences) ; les autres lignes ouvrent l'écran
 *  système de l'entrée. */
class HdmiSelectedAction(private val prefs: SharedPreferences, private val hdmi: TvInputs.Hdmi, private val activity: HomeActivity) : (Int) -> Unit {
    override fun invoke(which: Int) {
        if (which == 0) {
            // Clears hdmiOff and stores the input id; apply() writes asynchronously.
            prefs.edit().putBoolean("hdmiOff", false).putString("hdmiId", hdmi.id).apply()
            Diag.log("Accueil : « " + hdmi.label + " » dans la grande case")
            // CamPlayer is notified before build() starts.
            CamPlayer.screenRebuilding()
            activity.build()
        } else TvInputs.openSystem(activity, hdmi)
    }
}
