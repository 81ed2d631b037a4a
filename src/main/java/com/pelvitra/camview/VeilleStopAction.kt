/*
 * Stops Veille for the activity, then refreshes the activity's veille icon to match.
 */
package com.pelvitra.camview

import com.pelvitra.camview.events.Veille

internal class VeilleStopAction(
    private val veille: Veille,
    private val activity: HomeActivity
) : () -> Unit {
    override fun invoke() {
        veille.stop(activity)
        activity.veilleIconMode()
    }
}
