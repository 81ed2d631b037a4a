/*
 * Calls the activity's finishWizard each time it is invoked.
 */
package com.pelvitra.camview

class FinishWizard(private val activity: WizardActivity) : () -> Unit {
    override fun invoke() { activity.finishWizard() }
}
