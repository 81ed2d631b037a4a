/*
 * Delegates straight to activity.pageCamSimple() each time it is invoked, returning its result.
 */
package com.pelvitra.camview

internal class SettingsSimpleCatsCamAction(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() = activity.pageCamSimple()
}
