/*
 * Delegates straight to activity.page2() each time it is invoked, returning its result.
 */
package com.pelvitra.camview

internal class SettingsSimpleCatsPage2Action(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() = activity.page2()
}
