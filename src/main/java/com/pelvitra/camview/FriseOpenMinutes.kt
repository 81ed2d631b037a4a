/*
 * Closes the minute row opened from an hour cell: it clears the activity's friseMinuteBack hook,
 * hides and empties the row, hands focus back to that hour cell, and returns true.
 */
package com.pelvitra.camview

import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

// Replie les minutes et rend le focus à la case d'heure.

internal class FriseOpenMinutes(
    private val activity: PlaybackActivity,
    private val minutesBox: HorizontalScrollView,
    private val minutes: LinearLayout,
    private val hourCell: View
) : Function0<Boolean> {

    override fun invoke(): Boolean {
        activity.friseMinuteBack = null
        minutesBox.visibility = View.GONE
        minutes.removeAllViews()
        hourCell.requestFocus()

        return true
    }
}
