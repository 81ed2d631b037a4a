/*
 * Delegates straight to activity.chooseLanguage() each time it is invoked, returning its result.
 */
package com.pelvitra.camview

internal class SettingsSimpleCatsLanguageAction(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() = activity.chooseLanguage()
}
