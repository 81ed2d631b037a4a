/*
 * Forwards a click on one hour cell of the frise to PlaybackActivity.onHourClicked, along with the
 * clicked view and every value captured when the listener was made; the handler decides what the
 * click does.
 */
package com.pelvitra.camview

import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

import com.pelvitra.camview.events.EventEntry

import java.text.SimpleDateFormat

// Clic sur une case d'heure.

internal class FriseHourClickListener(
    private val camera: Camera,
    private val hour: Int,
    private val day: Int,
    private val entries: List<EventEntry>,
    private val dayStart: Long,
    private val label: TextView,
    private val minutes: LinearLayout,
    private val hourStart: Long,
    private val timeFormat: SimpleDateFormat,
    private val hourCell: TextView,
    private val activity: PlaybackActivity,
    private val minutesBox: HorizontalScrollView
) : View.OnClickListener {

    override fun onClick(view: View) {
        // The argument order must match onHourClicked: dayStart and hourStart are both Long, and
        // label and hourCell are both TextView, so swapping either pair would still compile.
        PlaybackActivity.onHourClicked(
            camera, hour, day, entries, dayStart, label, minutes, hourStart, timeFormat, hourCell,
            activity, minutesBox, view
        )
    }
}
