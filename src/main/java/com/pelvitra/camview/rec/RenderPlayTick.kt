/*
 * Receives a minute, stores it in the sdMin holder and repaints the cell via
 * RecordingsActivity.renderPlayPaint, passing the cell's focus state at that moment.
 */
package com.pelvitra.camview.rec

import android.widget.FrameLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class RenderPlayTick(
  private val sdMin: Ref.IntRef,
  private val cell: FrameLayout,
  private val future: Boolean,
  private val n: Int,
  private val color: Int,
  private val activity: RecordingsActivity,
  private val name: TextView
) : (Int) -> Unit {
  override operator fun invoke(minute: Int) {
    // Stored before the paint call, so renderPlayPaint, which receives sdMin, gets the new minute.
    sdMin.element = minute;
    val layout = cell;
    RecordingsActivity.renderPlayPaint(future, n, color, sdMin, layout, activity, name, layout.isFocused());
  }
}
