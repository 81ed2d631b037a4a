/*
 * Handles a layout-slot dialog choice. With no saved view, any choice saves the current one.
 * Otherwise 0 applies the view, 1 overwrites it and any other index clears it.
 */
package com.pelvitra.camview

import android.app.Dialog
import android.widget.TextView

internal class PickLayoutSlotClick (
    private val hasView: Boolean,
    private val activity: MainActivity,
    private val slot: String,
    private val label: TextView,
    private val dialog: Dialog
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        if (!hasView || i == 1) {
            activity.saveViewTo(slot)
            label.text = MainActivity.slotLabel(slot, activity)
        } else if (i == 0) {
            // The dialog is dismissed before the view is applied, so the label is not refreshed on
            // this path.
            dialog.dismiss()
            activity.applyView(slot)
        } else {
            CameraStore.saveView(activity, slot, null)
            Diag.log("Vue « $slot » effacée")
            label.text = MainActivity.slotLabel(slot, activity)
        }
    }
}
