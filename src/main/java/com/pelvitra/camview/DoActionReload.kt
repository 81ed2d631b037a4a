/*
 * Provides a callback that reloads the activity's camera list.
 */
package com.pelvitra.camview

internal class DoActionReload(private val activity: ScanActivity) : () -> Unit {
            override fun invoke() { activity.reloadCams() }
        }
