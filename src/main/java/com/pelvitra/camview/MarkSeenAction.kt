package com.pelvitra.camview

import com.pelvitra.camview.events.EventLog

/** CALLBACK marque les événements comme vus puis met à jour l'indicateur. */
class MarkSeenAction(private val activity: HomeActivity) : () -> Unit {
    override fun invoke() {
        // Marks events as seen first, so updateEvents reads the cleared state.
        EventLog.markSeen(activity)
        activity.updateEvents()
    }
}
