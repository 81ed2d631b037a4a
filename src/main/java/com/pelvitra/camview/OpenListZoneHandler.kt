/*
 * Switches to a zone and refilters the cameras, keeping the current camera if still listed, else
 * playing the first.
 */
package com.pelvitra.camview

class OpenListZoneHandler(private val activity: PlayerActivity) : (String) -> Unit {
    override fun invoke(zone: String) {
        // Captured before cameras is replaced, so the old camera's id can be looked up in the new
        // list.
        val cur = activity.cam
        activity.group = zone
        CameraStore.setZone(activity, zone)
        activity.cameras = Groups.filter(activity.allCams, zone)
        val k = activity.cameras.indexOfFirst { it.id == cur.id }
        if (k >= 0) {
            activity.index = k
        } else {
            activity.index = 0
            activity.note = ""
            activity.play()
        }
        activity.openList()
    }
}
