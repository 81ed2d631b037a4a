package com.pelvitra.camview

import com.pelvitra.camview.events.AlertPrefs

/** ACTION depuis l'entête accueil : met la préférence d'alerte à true. */
class HeaderPrefSetTrue(private val prefs: AlertPrefs, private val activity: HomeActivity) : () -> Unit {
    override fun invoke() {
        // headerSet holds the shared logic; this always passes true.
        HomeActivity.headerSet(prefs, activity, true)
    }
}
