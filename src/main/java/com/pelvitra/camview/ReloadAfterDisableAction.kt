/*
 * Callback that makes the same reloadAfterChange call on the activity as ReloadAfterDeleteAction.
 */
package com.pelvitra.camview

class ReloadAfterDisableAction(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.reloadAfterChange()
    }
}
