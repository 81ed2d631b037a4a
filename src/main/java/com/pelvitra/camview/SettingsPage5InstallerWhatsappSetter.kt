/*
 * Stores v as installerWhatsapp on activity.s, then calls activity.save() right after.
 */
package com.pelvitra.camview

internal class SettingsPage5InstallerWhatsappSetter(private val activity: SettingsActivity) : (String) -> Unit {
    override fun invoke(v: String) {
        activity.s.installerWhatsapp = v
        activity.save()
    }
}
