/*
 * Tells preparation to stop once the activity is finishing.
 */
package com.pelvitra.camview

class PrepareAbort(private val activity: WizardActivity) : () -> Boolean {
    override fun invoke(): Boolean = activity.isFinishing
}
