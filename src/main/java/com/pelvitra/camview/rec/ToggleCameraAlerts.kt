/*
 * Sets alerts to true on the first camera in the list whose id matches; with no match the list is
 * left untouched.
 */
package com.pelvitra.camview.rec

import com.pelvitra.camview.Camera

internal class ToggleCameraAlerts(
  private val camera: Camera
) : (MutableList<Camera>) -> Unit {
  override operator fun invoke(list: MutableList<Camera>) {
    val match = list.firstOrNull {it.id == camera.id};
    if (match != null) match.alerts = true;
  }
}
