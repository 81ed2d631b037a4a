/*
 * Goes up one level in the backup browser: when root is set it returns to the top level (null),
 * otherwise to the parent of dir.
 */
package com.pelvitra.camview

import android.app.Activity
import java.io.File

private class NavigateToParent(private val activity: Activity, private val pwd: String, private val root: Boolean, private val dir: File) : () -> Unit {

    override fun invoke() {
        Backup.browse(activity, pwd,
            if (root) null else dir.parentFile)
    }
}
