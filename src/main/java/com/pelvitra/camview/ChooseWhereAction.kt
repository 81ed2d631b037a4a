/*
 * Reopens the choice of where to save, through Backup.chooseWhere.
 */
package com.pelvitra.camview

import android.app.Activity

private class ChooseWhereAction(private val activity: Activity, private val pwd: String) : () -> Unit {
    override fun invoke() { Backup.chooseWhere(activity, pwd) }
}
