/*
 * After a rename, reloads and refilters the cameras, then relabels the player and info.
 */
package com.pelvitra.camview

class ShowOptionsRenameDone(
    private val activity: PlayerActivity,
    private val camera: Camera
) : () -> Unit {
    override fun invoke() {
        activity.allCams = CameraStore.active(activity)
        activity.cameras = Groups.filter(activity.allCams, activity.group)
        // A camera missing from the filtered list gives -1, coerced to 0, so the first camera is
        // selected.
        activity.index = activity.cameras.indexOfFirst { it.id == camera.id }.coerceAtLeast(0)
        activity.player?.relabel(activity.cam.name)
        activity.showInfo()
    }
}
