/*
 * Returns the disk Row's v layout, read from the row at each invocation.
 */
package com.pelvitra.camview.rec

import android.widget.LinearLayout

internal class RenderDiskRowView(
  private val row: RecordingsActivity.Row
) : () -> LinearLayout {
  override operator fun invoke(): LinearLayout {
    return row.v;
  }
}
