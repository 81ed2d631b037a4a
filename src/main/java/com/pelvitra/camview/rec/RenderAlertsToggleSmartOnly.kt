/*
 * Flips the smart-only alert flag, saves it and calls AlertService.sync. It then re-renders the
 * activity with keepFocus set to "a2".
 */
package com.pelvitra.camview.rec

import com.pelvitra.camview.events.AlertPrefs
import com.pelvitra.camview.events.AlertService

internal class RenderAlertsToggleSmartOnly(
  private val ap: AlertPrefs,
  private val activity: RecordingsActivity
) : () -> Unit {
  override operator fun invoke() {
    ap.smartOnly = !ap.smartOnly;
    ap.save(activity);
    AlertService.sync(activity);
    activity.keepFocus = "a2";
    activity.render();
  }
}
