/*
 * Callback that asks the activity to start a move keyed by this camera, e.g. camera id 7 gives
 * "cam:7".
 */
package com.pelvitra.camview

class CameraMoveAction(
    private val activity: MainActivity,
    private val cam: Camera
) : () -> Unit {
    override fun invoke() {
        activity.startMove("cam:${cam.id}")
    }
}
