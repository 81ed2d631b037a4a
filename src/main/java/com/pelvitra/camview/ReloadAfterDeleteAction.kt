/*
 * Callback that has the activity reload its state by calling reloadAfterChange.
 */
package com.pelvitra.camview

class ReloadAfterDeleteAction(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.reloadAfterChange()
    }
}
