package com.pelvitra.camview.events

import android.app.Activity
import android.content.Context
import com.pelvitra.camview.Camera

/** Carte vidéo d'alerte, par-dessus les autres applis ou dans l'écran de l'appli au premier plan. */
object AlertOverlay {
    @Volatile var showing = false
        private set
    /** elapsedRealtime de l'ouverture du lecteur plein écran depuis une alerte. */
    @Volatile var playerOpenedAt = 0L

    fun show(ctx: Context, cam: Camera, kind: EvKind, eventId: Long, prefs: AlertPrefs) {
    }

    fun showWithoutOverlay(ctx: Context, cam: Camera, eventId: Long, prefs: AlertPrefs) {
    }

    fun dismiss(openPlayer: Boolean) {
        showing = false
    }

    /** L'alerte hébergée par cette activité est retirée quand elle disparaît. */
    fun hostGone(a: Activity) {
    }
}
