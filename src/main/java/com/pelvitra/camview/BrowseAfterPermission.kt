/*
 * Opens the backup browser at its top level, with the same password, once the storage request has
 * answered.
 */
package com.pelvitra.camview

import android.app.Activity

internal class BrowseAfterPermission(private val activity: Activity, private val pwd: String) : (Boolean) -> Unit {

    override fun invoke(granted: Boolean) { Backup.browse(activity, pwd, null) }
}
