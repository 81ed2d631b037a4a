/*
 * Starts the scan screen from the main activity when invoked.
 */
package com.pelvitra.camview

import android.content.Intent

internal class OpenScanAction (
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent(activity, ScanActivity::class.java))
    }
}
