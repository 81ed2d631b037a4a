package com.pelvitra.camview.cap

import android.app.Activity

/** Choix après l'auto-test : 1 → test des capacités, sinon proposition masquée pour ces caméras. */
private class AutoTestChoice(private val activity: Activity) : (Int) -> Unit {
    /**
     * Any index other than 1 hides the offer for the current camera signature.
     */
    override fun invoke(which: Int) {
        if (which == 1) CapacityActivity.launch(activity)
        else BoxCaps.setDismissed(activity, BoxCaps.camSig(activity))
    }
}
