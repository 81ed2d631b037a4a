package com.pelvitra.camview

import android.widget.TextView

import com.pelvitra.camview.events.EvKind

import kotlin.jvm.internal.Ref

// Fixe la longueur enregistrée de la case, puis la repeint selon son focus.

internal class FriseCellSetter(
    private val recMin: Ref.IntRef,
    private val cell: TextView,
    private val activity: PlaybackActivity,
    private val name: TextView,
    private val kind: EvKind,
    private val future: Boolean
) : Function1<Int, Unit> {

    override fun invoke(span: Int) {
        // paintFriseCell receives recMin, not span, so the new span must be stored first.
        // cell.isFocused keeps the current focus colouring.
        recMin.element = span
        PlaybackActivity.paintFriseCell(
            cell, recMin, activity, name, kind, future, cell.isFocused
        )
    }
}
