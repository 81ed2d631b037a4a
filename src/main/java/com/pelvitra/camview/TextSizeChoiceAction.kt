/*
 * Saves the picked text size index, logs its AppSettings.TEXT_SIZES entry, calls
 * CamPlayer.screenRebuilding, then recreates the activity.
 */
package com.pelvitra.camview

internal class TextSizeChoiceAction(private val activity: SettingsActivity) : (Int) -> Unit {
    override fun invoke(i: Int) {
        activity.s.textSize = i; activity.save()
        Diag.log("Paramètres : taille du texte « ${AppSettings.TEXT_SIZES[i]} »")
        CamPlayer.screenRebuilding()
        activity.recreate()
    }
}
