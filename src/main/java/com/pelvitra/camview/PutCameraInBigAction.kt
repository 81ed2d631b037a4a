/*
 * Puts the given camera into the large view of the main activity.
 */
package com.pelvitra.camview

internal class PutCameraInBigAction (
    private val activity: MainActivity,
    private val camera: Camera
) : () -> Unit {
    override fun invoke() {
        activity.putInBig(camera)
    }
}
