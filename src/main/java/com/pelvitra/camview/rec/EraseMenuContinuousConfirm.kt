/*
 * Requests confirmation before erasing continuous recording, passing the keep text through and
 * supplying EraseMenuContinuousClear as the deletion to run.
 */
package com.pelvitra.camview.rec

import com.pelvitra.camview.L

internal class EraseMenuContinuousConfirm(
  private val keep: String,
  private val activity: RecordingsActivity
) : () -> Unit {
  override operator fun invoke() {
    RecordingsActivity.eraseMenuConfirm(activity
    , L.t("Effacer l'enregistrement continu ?"), keep
    , EraseMenuContinuousClear(activity));
  }
}
