/*
 * Steps the event-clip quota to the first Clips.QUOTA_CHOICES value that exceeds the current quota
 * and fits within room, wrapping to the first choice when none does. A lower quota starts a
 * background trim, then the change is logged and the screen re-rendered.
 */
package com.pelvitra.camview.cap

import android.widget.Toast
import com.pelvitra.camview.Diag
import com.pelvitra.camview.L
import com.pelvitra.camview.events.Clips

/**
 * "Vidéos des événements : place réservée" — Clips.quota : palier suivant s'il tient dans
 * la place libre, sinon retour au premier palier.
 */
internal class RetainQuota(
    private val quota: Long,
    private val activity: CapacityActivity,
    private val room: Long
) : () -> Unit {
    override fun invoke() {
        val next = Clips.QUOTA_CHOICES.firstOrNull { it > quota && it <= room }
            ?: Clips.QUOTA_CHOICES.first()
        // The toast appears only when the quota stays at the first choice because no larger choice
        // fits.
        if (next == Clips.QUOTA_CHOICES.first() && quota == Clips.QUOTA_CHOICES.first() &&
            Clips.QUOTA_CHOICES.none { it > quota && it <= room })
            Toast.makeText(activity, L.t(
                "La mémoire de la box n'a pas assez de place libre pour plus") +
                " (" + activity.size(room) + ")", Toast.LENGTH_LONG).show()
        val old = quota
        Clips.setQuotaMb(activity, next)
        // Only a decrease needs trimming; it runs off the main thread and ignores failures.
        if (next < old) Thread {
            try { Clips.trim(activity) } catch (_: Exception) {}
            activity.refreshUsage()
        }.start()
        Diag.log("Vidéos des événements : place réservée " + activity.size(next) +
            " (place possible " + room + " Mo)")
        activity.render()
    }
}
