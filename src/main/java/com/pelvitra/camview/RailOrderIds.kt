/*
 * Gives the twelve rail view IDs in a fixed order, as a new array on each call.
 */
package com.pelvitra.camview

internal object RailOrderIds : () -> IntArray {
    override operator fun invoke() = intArrayOf(
        R.id.menu_head, R.id.btn_home, R.id.btn_layout, R.id.btn_zone,
        R.id.btn_tour, R.id.btn_nav_rec, R.id.btn_tv, R.id.btn_alerts,
        R.id.btn_armed, R.id.btn_events, R.id.btn_add, R.id.btn_scan
    )
}
