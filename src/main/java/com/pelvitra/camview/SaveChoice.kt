/*
 * Saves the backup to place p with the given password.
 */
package com.pelvitra.camview

import android.app.Activity

private class SaveChoice(private val activity: Activity, private val pwd: String, private val p: Backup.Place) : () -> Unit {

    override fun invoke() { Backup.doSave(activity, pwd, p) }
}
