/*
 * Adapts CapacityActivity.chooseTune into a no-argument callback, forwarding each call unchanged.
 */
package com.pelvitra.camview.cap

private class ChooseTuneAction(private val activity: CapacityActivity) : () -> Unit {
    override fun invoke() { activity.chooseTune() }
}
