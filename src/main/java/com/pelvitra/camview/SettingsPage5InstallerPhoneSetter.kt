/*
 * Stores v as installerPhone on activity.s, then calls activity.save() right after.
 */
package com.pelvitra.camview

internal class SettingsPage5InstallerPhoneSetter(private val activity: SettingsActivity) : (String) -> Unit {
    override fun invoke(v: String) {
        activity.s.installerPhone = v
        activity.save()
    }
}
