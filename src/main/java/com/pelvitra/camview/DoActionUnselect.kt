/*
 * Drops one camera from the checked selection, then reloads and rematches.
 */
package com.pelvitra.camview

internal class DoActionUnselect(private val activity: ScanActivity, private val c: Camera) : () -> Unit {
            override fun invoke() { activity.checked.remove(c.id); activity.reloadCams(); activity.rematch() }
        }
