/*
 * Closes the player activity by calling finish() when invoked.
 */
package com.pelvitra.camview

class ShowOptionsFinish(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
