/*
 * Returns the activity's current benchCancel value, read anew on every call.
 */
package com.pelvitra.camview

class BenchCancelFlag(private val activity: WizardActivity) : () -> Boolean {
    override fun invoke(): Boolean = activity.benchCancel
}
