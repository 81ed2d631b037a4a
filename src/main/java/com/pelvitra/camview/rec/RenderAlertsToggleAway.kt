/*
 * Flips ap.away and saves it, then calls AlertService.sync after the save. It re-renders with
 * keepFocus set to "a1".
 */
package com.pelvitra.camview.rec

import com.pelvitra.camview.events.AlertPrefs
import com.pelvitra.camview.events.AlertService

internal class RenderAlertsToggleAway(
  private val ap: AlertPrefs,
  private val activity: RecordingsActivity
) : () -> Unit {
  override operator fun invoke() {
    ap.away = !ap.away;
    ap.save(activity);
    AlertService.sync(activity);
    activity.keepFocus = "a1";
    activity.render();
  }
}
