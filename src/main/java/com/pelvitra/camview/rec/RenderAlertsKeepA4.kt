/*
 * Stores "a4" in keepFocus, then re-renders the activity.
 */
package com.pelvitra.camview.rec

internal class RenderAlertsKeepA4(
  private val activity: RecordingsActivity
) : () -> Unit {
  override operator fun invoke() {
    activity.keepFocus = "a4";
    activity.render();
  }
}
