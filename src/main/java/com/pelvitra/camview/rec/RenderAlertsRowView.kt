/*
 * Supplies the alerts Row's v layout, read from the row at each call.
 */
package com.pelvitra.camview.rec

import android.widget.LinearLayout

internal class RenderAlertsRowView(
  private val row: RecordingsActivity.Row
) : () -> LinearLayout {
  override operator fun invoke(): LinearLayout {
    return row.v;
  }
}
