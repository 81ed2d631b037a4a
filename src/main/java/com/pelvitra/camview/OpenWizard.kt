/*
 * Launches WizardActivity with an explicit intent built from the home activity.
 */
package com.pelvitra.camview

import android.content.Intent

// Ouvre l'assistant.

class OpenWizard(private val activity: HomeActivity) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent(activity, WizardActivity::class.java))
    }
}
