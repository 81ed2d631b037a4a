/*
 * Clears continuous recording through Continuous.clear and returns the number of removed pieces it
 * reports, formatted as one line.
 */
package com.pelvitra.camview.rec

import com.pelvitra.camview.L
import com.pelvitra.camview.events.Continuous

internal class EraseMenuContinuousClear(
  private val activity: RecordingsActivity
) : () -> String {
  override operator fun invoke(): String {
    return L.f("%d morceau(x) effacé(s)", Continuous.clear(activity));
  }
}
