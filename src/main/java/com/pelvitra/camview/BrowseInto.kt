/*
 * Reopens the backup browser inside dir, passing the same password along.
 */
package com.pelvitra.camview

import android.app.Activity
import java.io.File

private class BrowseInto(private val activity: Activity, private val pwd: String, private val dir: File) : () -> Unit {

    override fun invoke() { Backup.browse(activity, pwd, dir) }
}
