/*
 * Toggles the enabled flag, saves and syncs it, then re-renders with keepFocus set to "a0".
 */
package com.pelvitra.camview.rec

import android.widget.Toast
import com.pelvitra.camview.L
import com.pelvitra.camview.events.AlertPrefs
import com.pelvitra.camview.events.AlertService

internal class RenderAlertsToggleEnabled(
  private val ap: AlertPrefs,
  private val activity: RecordingsActivity
) : () -> Unit {
  override operator fun invoke() {
    ap.enabled = !ap.enabled;
    ap.save(activity);
    AlertService.sync(activity);
    // The toast shows only when alerts were just switched on and AlertService.canOverlay returns
    // false; switching off never shows it.
    if (ap.enabled && !AlertService.canOverlay(activity)) {
      Toast.makeText(activity, L.t("Autorisez « afficher par-dessus les autres applications » : Paramètres → Alertes vidéo."), Toast.LENGTH_LONG).show();
    }
    activity.keepFocus = "a0";
    activity.render();
  }
}
