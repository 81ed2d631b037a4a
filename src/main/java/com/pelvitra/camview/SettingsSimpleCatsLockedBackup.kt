/*
 * Calls Lock.require with the activity and a fresh SettingsSimpleCatsBackupMenu, the action that
 * opens Backup.menu.
 */
package com.pelvitra.camview

internal class SettingsSimpleCatsLockedBackup(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        Lock.require(activity, SettingsSimpleCatsBackupMenu(activity))
    }
}
