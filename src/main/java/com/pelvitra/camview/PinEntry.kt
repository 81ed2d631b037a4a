/*
 * Accepts an entry of 6 to 8 characters and stores only its Lock.hash in the settings before
 * re-rendering. Any other length shows a long toast and changes nothing.
 */
package com.pelvitra.camview

import android.widget.Toast

class PinEntry(private val activity: WizardActivity) : (String) -> Unit {
    override fun invoke(pin: String) {
        if (pin.length !in 6..8) {
            Toast.makeText(activity,
                    L.t("Le code doit faire 6 à 8 chiffres"),
                    Toast.LENGTH_LONG).show()
            return
        }
        val s = AppSettings.load(activity)
        s.pinHash = Lock.hash(pin)
        s.save(activity)
        activity.render()
    }
}
