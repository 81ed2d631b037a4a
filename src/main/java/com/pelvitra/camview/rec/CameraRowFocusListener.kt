/*
 * Adapts focus events on a camera row into one static call, RecordingsActivity.focusChange24. It
 * passes the row's anchor, labels and camera captured at construction, then the focused view and
 * its new focus state.
 */
package com.pelvitra.camview.rec

import android.view.View
import android.widget.TextView
import com.pelvitra.camview.Camera

// Forwards focus changes to the activity together with the captured views.
class CameraRowFocusListener(
  val anchor: View,
  val activity: RecordingsActivity,
  val label0: TextView,
  val camera: Camera,
  val label1: TextView,
  val label2: TextView,
  val label3: TextView
) : View.OnFocusChangeListener {
  override fun onFocusChange(
    view: View,
    hasFocus: Boolean
  ) {
    RecordingsActivity.focusChange24(
      anchor,
      activity,
      label0,
      camera,
      label1,
      label2,
      label3,
      view,
      hasFocus
    )
  }
}
