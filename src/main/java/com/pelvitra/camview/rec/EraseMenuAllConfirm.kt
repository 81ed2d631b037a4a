/*
 * Opens the erase-everything confirmation via RecordingsActivity.eraseMenuConfirm, handing it
 * EraseMenuAllClear as the action that performs the deletion.
 */
package com.pelvitra.camview.rec

import com.pelvitra.camview.L

internal class EraseMenuAllConfirm(
  private val keep: String,
  private val activity: RecordingsActivity
) : () -> Unit {
  override operator fun invoke() {
    RecordingsActivity.eraseMenuConfirm(activity
    , L.t("Effacer toutes les vidéos ?"), keep
    , EraseMenuAllClear(activity));
  }
}
