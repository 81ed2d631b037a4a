/*
 * Flips the alerts flag on the first list entry sharing this camera's id; without a match nothing
 * changes.
 */
package com.pelvitra.camview

internal class ToggleAlertsAction(private val cam: Camera) : (List<Camera>) -> Unit {
    override fun invoke(list: List<Camera>) { list.firstOrNull { it.id == cam.id }?.let { it.alerts = !it.alerts } }
}
