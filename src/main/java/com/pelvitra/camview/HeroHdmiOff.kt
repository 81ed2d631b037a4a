/*
 * Marks the hero HDMI tile off in the given preferences, logs it, warns CamPlayer of the rebuild,
 * then rebuilds the home activity.
 */
package com.pelvitra.camview

import android.content.SharedPreferences

class HeroHdmiOff(
    private val hp: SharedPreferences,
    private val activity: HomeActivity,
) : () -> Unit {
    override fun invoke() {
        hp.edit().putBoolean("hdmiOff", true).apply()
        Diag.log("Accueil : grande case HDMI éteinte (rallumer : rangée « Sources de la TV », OK maintenu)")
        CamPlayer.screenRebuilding()
        activity.build()
    }
}
