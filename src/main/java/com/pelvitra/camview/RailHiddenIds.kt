/*
 * Gives a new array holding the four rail-hidden view IDs on each call.
 */
package com.pelvitra.camview

internal object RailHiddenIds : () -> IntArray {
    override operator fun invoke() = intArrayOf(
        R.id.btn_nav_search, R.id.btn_nav_tv, R.id.btn_nav_apps, R.id.page_row
    )
}
