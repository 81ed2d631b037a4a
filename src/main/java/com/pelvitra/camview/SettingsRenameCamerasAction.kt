/*
 * Delegates straight to activity.renameCameras() each time it is invoked, returning its result.
 */
package com.pelvitra.camview

internal class SettingsRenameCamerasAction(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() = activity.renameCameras()
}
