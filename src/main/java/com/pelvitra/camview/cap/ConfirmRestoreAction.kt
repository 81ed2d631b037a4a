/*
 * Wraps CapacityActivity.confirmRestore as a no-argument callback; each invocation forwards
 * directly.
 */
package com.pelvitra.camview.cap

private class ConfirmRestoreAction(private val activity: CapacityActivity) : () -> Unit {
    override fun invoke() { activity.confirmRestore() }
}
