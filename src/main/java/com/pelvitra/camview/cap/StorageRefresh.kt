/*
 * Re-renders CapacityActivity through its handler, skipped once the activity is finishing.
 */
package com.pelvitra.camview.cap

private class StorageRefresh(private val activity: CapacityActivity) : () -> Unit {
    override fun invoke() {
        activity.handler.post { if (!activity.isFinishing) activity.render() }
    }
}
