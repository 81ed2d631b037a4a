/*
 * Opens the events screen with no extras, started from the home activity itself.
 */
package com.pelvitra.camview

import android.content.Intent

/** ACTION ouvrir l'écran des événements. */
class OpenEventsAction(private val activity: HomeActivity) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent(activity, EventsActivity::class.java))
    }
}
