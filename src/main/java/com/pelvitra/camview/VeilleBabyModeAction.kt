/*
 * Sets the Veille mode to 2 for the activity, then refreshes its veille icon.
 */
package com.pelvitra.camview

import com.pelvitra.camview.events.Veille

internal class VeilleBabyModeAction(
    private val veille: Veille,
    private val activity: HomeActivity
) : () -> Unit {
    override fun invoke() {
        veille.setMode(activity, 2)
        activity.veilleIconMode()
    }
}
