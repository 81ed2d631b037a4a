/*
 * Stores the chosen HDMI input's id, logs its label, warns CamPlayer of the rebuild, then rebuilds
 * the home activity.
 */
package com.pelvitra.camview

import android.content.SharedPreferences

class HeroHdmiSelect(
    private val hp: SharedPreferences,
    private val x: TvInputs.Hdmi,
    private val activity: HomeActivity,
) : () -> Unit {
    override fun invoke() {
        // apply() updates the in-memory value at once, so build() below sees the new id.
        hp.edit().putString("hdmiId", x.id).apply()
        Diag.log("Accueil : grande case HDMI → « ${x.label} »")
        CamPlayer.screenRebuilding()
        activity.build()
    }
}
