/*
 * Calls activity.veilleCorner with the camera; a null camera makes it a no-op.
 */
package com.pelvitra.camview

class VeilleCornerAction(
    private val cam: Camera?,
    private val activity: HomeActivity,
) : () -> Unit {
    override fun invoke() {
        cam?.let { activity.veilleCorner(it) }
    }
}
