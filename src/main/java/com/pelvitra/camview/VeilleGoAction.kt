/*
 * Calls activity.veilleGo with the camera's id and the corner and size taken from the given
 * Veille.Conf.
 */
package com.pelvitra.camview

import com.pelvitra.camview.events.Veille

class VeilleGoAction(
    private val activity: HomeActivity,
    private val camera: Camera,
    private val conf: Veille.Conf,
) : () -> Unit {
    override fun invoke() {
        activity.veilleGo(camera.id, conf.corner, conf.size)
    }
}
