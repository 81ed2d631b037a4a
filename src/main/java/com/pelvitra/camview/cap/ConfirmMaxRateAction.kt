/*
 * Wraps CapacityActivity.confirmMaxRate as a no-argument callback; each invocation forwards
 * directly.
 */
package com.pelvitra.camview.cap

private class ConfirmMaxRateAction(private val activity: CapacityActivity) : () -> Unit {
    override fun invoke() { activity.confirmMaxRate() }
}
