/*
 * Callback that asks the activity to start a move with the fixed key "tv".
 */
package com.pelvitra.camview

class MoveToTvAction(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.startMove("tv")
    }
}
