/*
 * Runs the batch deletion of the selected cameras once the user confirms.
 */
package com.pelvitra.camview

internal class DeleteCheckedAction(private val sel: List<Camera>, private val activity: ScanActivity) : (Int) -> Unit {
            override fun invoke(which: Int) {
                // Only choice 1 deletes anything, and every other index returns without changes.
                if (which != 1) return
                for (c in sel) CameraStore.remove(activity, c.id)
                // The count logged and shown is the size of the selection passed in.
                Diag.log("Caméras : ${sel.size} caméra(s) supprimée(s) par lot")
                activity.checked.clear()
                activity.status.text = L.f("%d caméra(s) supprimée(s).", sel.size)
                // The list is reloaded before rematch is called.
                activity.reloadCams(); activity.rematch()
            }
        }
