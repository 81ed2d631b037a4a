/*
 * Flips StreamTuner's stored auto setting, then re-renders the activity to show it.
 */
package com.pelvitra.camview.cap

private class TunerAutoToggle(private val activity: CapacityActivity) : () -> Unit {
    override fun invoke() {
        StreamTuner.setAuto(activity, !StreamTuner.auto(activity)); activity.render()
    }
}
