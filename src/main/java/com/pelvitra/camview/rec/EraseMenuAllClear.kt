/*
 * Clears clips first, then continuous recording, and returns one summary line. Only the count from
 * the Clips.clearAll pair is shown; its byte total is not used.
 */
package com.pelvitra.camview.rec

import com.pelvitra.camview.L
import com.pelvitra.camview.events.Clips
import com.pelvitra.camview.events.Continuous

internal class EraseMenuAllClear(
  private val activity: RecordingsActivity
) : () -> String {
  override operator fun invoke(): String {
    return L.f("%d vidéos", Clips.clearAll(activity).first) + " · " + L.f("%d morceau(x) effacé(s)", Continuous.clear(activity));
  }
}
