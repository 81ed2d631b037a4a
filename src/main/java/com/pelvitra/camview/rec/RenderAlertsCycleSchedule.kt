/*
 * Advances the alert schedule, saves the prefs and calls AlertService.sync. It then re-renders
 * with keepFocus set to "a3".
 */
package com.pelvitra.camview.rec

import com.pelvitra.camview.events.AlertPrefs
import com.pelvitra.camview.events.AlertService

internal class RenderAlertsCycleSchedule(
  private val ap: AlertPrefs,
  private val activity: RecordingsActivity
) : () -> Unit {
  override operator fun invoke() {
    // Wraps round: with three schedules, index 2 becomes (2+1)%3 = 0.
    ap.schedule = (ap.schedule + 1) % AlertPrefs.SCHEDULES.size;
    ap.save(activity);
    AlertService.sync(activity);
    activity.keepFocus = "a3";
    activity.render();
  }
}
