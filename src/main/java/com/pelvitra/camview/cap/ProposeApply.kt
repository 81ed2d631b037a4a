package com.pelvitra.camview.cap

import android.app.Activity
import com.pelvitra.camview.AppSettings

/** Proposition post-mesure : change le mode de flux si besoin, applique la limite d'affichage puis appelle [done]. */
private class ProposeApply(
    private val mainProblem: Boolean,
    private val activity: Activity,
    private val m: BoxCaps.Measured,
    private val done: () -> Unit
) : (Boolean) -> Unit {
    override fun invoke(yes: Boolean) {
        // When the main stream is the problem, stream mode 1 is saved whatever the user answers.
        if (mainProblem) {
            AppSettings.load(activity)
                .also { it.streamMode = 1; it.save(activity) }
        }
        // Accepting caps the view at m.sub, never below 1; declining stores 0.
        BoxCaps.setMaxView(activity, if (yes) Math.max(1, m.sub) else 0)
        done()
    }
}
