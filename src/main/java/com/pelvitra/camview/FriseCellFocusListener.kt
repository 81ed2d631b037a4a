/*
 * Forwards each focus change of one frise cell to PlaybackActivity.onCellFocusChanged, with every
 * value captured at construction plus the view and its focus flag; nothing is handled here.
 */
package com.pelvitra.camview

import android.view.View
import android.widget.TextView

import com.pelvitra.camview.events.EvKind
import com.pelvitra.camview.events.EventEntry

import kotlin.jvm.internal.Ref

// Changement de focus d'une case de la frise.

internal class FriseCellFocusListener(
    private val cell: TextView,
    private val camera: Camera,
    private val minute: Int,
    private val selected: Boolean,
    private val recMin: Ref.IntRef,
    private val hour: Int,
    private val events: List<EventEntry>,
    private val name: TextView,
    private val activity: PlaybackActivity,
    private val label: TextView,
    private val kind: EvKind,
    private val future: Boolean,
    private val time: Long
) : View.OnFocusChangeListener {

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        // recMin is passed as the shared Ref.IntRef, not its value, so the handler sees any span
        // that FriseCellSetter stored after this listener was built.
        PlaybackActivity.onCellFocusChanged(
            cell, camera, minute, selected, recMin, hour, events, name, activity, label, kind,
            future, time, view, hasFocus
        )
    }
}
