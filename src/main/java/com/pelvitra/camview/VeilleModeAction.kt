/*
 * Sets the Veille mode to 1, then refreshes the activity's icon through veilleIconMode.
 */
package com.pelvitra.camview

import com.pelvitra.camview.events.Veille

class VeilleModeAction(
    private val veille: Veille,
    private val activity: HomeActivity,
) : () -> Unit {
    override fun invoke() {
        veille.setMode(activity, 1)
        activity.veilleIconMode()
    }
}
