/*
 * Callback that starts the same "tv" move as MoveToTvAction, through the activity.
 */
package com.pelvitra.camview

class MoveToTvFromMenuAction(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.startMove("tv")
    }
}
