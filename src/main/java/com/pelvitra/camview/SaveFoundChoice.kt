/*
 * Saves to the found place p, the same call that SaveChoice makes.
 */
package com.pelvitra.camview

import android.app.Activity

private class SaveFoundChoice(private val activity: Activity, private val pwd: String, private val p: Backup.Place) : () -> Unit {

    override fun invoke() { Backup.doSave(activity, pwd, p) }
}
