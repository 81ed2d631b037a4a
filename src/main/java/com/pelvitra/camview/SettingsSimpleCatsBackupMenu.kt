/*
 * Opens Backup.menu for the held activity each time it is invoked.
 */
package com.pelvitra.camview

internal class SettingsSimpleCatsBackupMenu(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() = Backup.menu(activity)
}
