/*
 * When invoked, asks RecordingsActivity.eraseMenuConfirm to confirm the alert-video erase, passing
 * the keep text and deferring deletion to EraseMenuAlertsClear.
 */
package com.pelvitra.camview.rec

import com.pelvitra.camview.L

internal class EraseMenuAlertsConfirm(
  private val keep: String,
  private val activity: RecordingsActivity
) : () -> Unit {
  override operator fun invoke() {
    RecordingsActivity.eraseMenuConfirm(activity
    , L.t("Effacer les vidéos des alertes ?"), keep
    , EraseMenuAlertsClear(activity));
  }
}
