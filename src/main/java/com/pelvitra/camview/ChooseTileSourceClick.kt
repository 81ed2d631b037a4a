/*
 * Runs the chosen tile-source action if the index exists, then always returns to page 0 and
 * rebuilds.
 */
package com.pelvitra.camview

internal class ChooseTileSourceClick (
    private val acts: ArrayList<() -> Unit>,
    private val activity: MainActivity
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        acts.getOrNull(i)?.invoke()
        activity.page = 0
        activity.buildPage()
    }
}
