/*
 * Confirms a new PIN, storing Lock.hash of it only when the second entry equals the first, then
 * syncs AlertService.
 */
package com.pelvitra.camview

import com.pelvitra.camview.events.AlertService

internal class PinConfirmAction(private val pin: String, private val activity: SettingsActivity) : (String) -> Unit {
    override fun invoke(s: String) {
        // On a mismatch only a toast appears; nothing is saved or synced.
        if (pin != s) { activity.toast(L.t("Les codes ne correspondent pas")); return }
        activity.s.pinHash = Lock.hash(pin); activity.save()
        activity.toast(L.t("Code PIN activé"))
        AlertService.sync(activity)
    }
}
