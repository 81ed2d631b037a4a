/*
 * Calls activity.veilleSize with the camera and the conf's corner; a null camera makes it a no-op.
 */
package com.pelvitra.camview

import com.pelvitra.camview.events.Veille

class VeilleSizeAction(
    private val cam: Camera?,
    private val activity: HomeActivity,
    private val cf: Veille.Conf,
) : () -> Unit {
    override fun invoke() {
        cam?.let { activity.veilleSize(it, cf.corner) }
    }
}
