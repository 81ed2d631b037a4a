/*
 * Sets alerts to the constructor's on flag for every camera given; an empty list changes nothing.
 */
package com.pelvitra.camview

internal class SettingsSetAllAlerts(private val on: Boolean) : (List<Camera>) -> Unit {
    override fun invoke(cams: List<Camera>) {
        cams.forEach { it.alerts = on }
    }
}
