/*
 * Opens the backup browser on the chosen entry f, passing the same password along.
 */
package com.pelvitra.camview

import android.app.Activity
import java.io.File

private class BrowseItem(private val activity: Activity, private val pwd: String, private val f: File) : () -> Unit {

    override fun invoke() { Backup.browse(activity, pwd, f) }
}
