/*
 * Calls set(false) on the header icon, then requests focus on its box unless the activity is
 * finishing.
 */
package com.pelvitra.camview

class HeaderBgIconReset(
    private val bgIcon: HomeActivity.HeaderIcon,
    private val activity: HomeActivity,
) : () -> Unit {
    override fun invoke() {
        bgIcon.set(false)
        if (!activity.isFinishing) bgIcon.box.requestFocus()
    }
}
