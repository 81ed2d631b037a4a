/*
 * Adapts focus changes on one playback grid cell into a call to RecordingsActivity.focusChange26.
 * The call carries all the state the cell was built with: camera, day and hour indices, clip and
 * continuous lists, count, start time, colour, labels and the cell itself. The listener holds no
 * logic of its own; each field is passed through unchanged, followed by the view and the focus
 * flag.
 */
package com.pelvitra.camview.rec

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.pelvitra.camview.Camera
import kotlin.jvm.internal.Ref

// Forwards focus changes to the activity together with the captured cell state.
class PlayCellFocusListener(
  val activity: RecordingsActivity,
  val camera: Camera,
  val dayIndex: Int,
  val anchor: View,
  val hourIndex: Int,
  val label: TextView,
  val future: Boolean,
  val clips: List<*>,
  val continuous: List<*>,
  val count: Int,
  val sdMin: Ref.IntRef,
  val day: RecIndex.Day,
  val start: Long,
  val nameLabel: TextView,
  val statusLabel: TextView,
  val selected: Boolean,
  val color: Int,
  val cell: FrameLayout,
  val label2: TextView
) : View.OnFocusChangeListener {
  override fun onFocusChange(
    view: View,
    hasFocus: Boolean
  ) {
    // sdMin is passed as the Ref.IntRef holder, not its value, so the handler reads whatever
    // minute was stored in it after construction.
    RecordingsActivity.focusChange26(
      activity,
      camera,
      dayIndex,
      anchor,
      hourIndex,
      label,
      future,
      clips,
      continuous,
      count,
      sdMin,
      day,
      start,
      nameLabel,
      statusLabel,
      selected,
      color,
      cell,
      label2,
      view,
      hasFocus
    )
  }
}
