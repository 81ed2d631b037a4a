/*
 * Opens ShareActivity from the given activity when invoked, with no extras.
 */
package com.pelvitra.camview

import android.app.Activity
import android.content.Intent

internal class ShareAction(private val a: Activity) : () -> Unit {
    override fun invoke() {
        a.startActivity(Intent(a, ShareActivity::class.java))
    }
}
