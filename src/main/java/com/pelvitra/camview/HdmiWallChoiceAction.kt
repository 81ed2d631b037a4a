/*
 * Stores the picked input's id, or null when the index is outside the list, then reruns every
 * refresher so rows update.
 */
package com.pelvitra.camview

internal class HdmiWallChoiceAction(private val activity: SettingsActivity, private val inputs: List<TvInputs.Hdmi>) : (Int) -> Unit {
    override fun invoke(i: Int) {
        CameraStore.setHdmiWall(activity, inputs.getOrNull(i)?.id); activity.refreshers.forEach { it() }
    }
}
