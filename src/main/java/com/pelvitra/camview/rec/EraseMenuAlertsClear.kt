/*
 * Clears alert clips through Clips.clearAll. It returns a summary joining the cleared count, a
 * word and the freed bytes formatted by StorageUse.mb.
 */
package com.pelvitra.camview.rec

import com.pelvitra.camview.L
import com.pelvitra.camview.StorageUse
import com.pelvitra.camview.events.Clips

internal class EraseMenuAlertsClear(
  private val activity: RecordingsActivity
) : () -> String {
  override operator fun invoke(): String {
    val (count, bytes) = Clips.clearAll(activity);
    return L.f("%d vidéos", count) + " " + L.t("effacées") + " · " + StorageUse.mb(bytes);
  }
}
