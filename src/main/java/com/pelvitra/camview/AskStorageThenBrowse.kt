/*
 * Asks for storage access through PickActivity.askStorage, then opens the backup browser from its
 * top level.
 */
package com.pelvitra.camview

import android.app.Activity

private class AskStorageThenBrowse(private val activity: Activity, private val pwd: String) : () -> Unit {

    override fun invoke() { PickActivity.askStorage(activity, BrowseAfterPermission(activity, pwd)) }
}
