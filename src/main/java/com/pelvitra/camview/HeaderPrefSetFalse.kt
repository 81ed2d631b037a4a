package com.pelvitra.camview

import com.pelvitra.camview.events.AlertPrefs

/** ACTION depuis l'entête accueil : met la préférence d'alerte à false. */
class HeaderPrefSetFalse(private val prefs: AlertPrefs, private val activity: HomeActivity) : () -> Unit {
    override fun invoke() {
        // headerSet holds the shared logic; this always passes false.
        HomeActivity.headerSet(prefs, activity, false)
    }
}
