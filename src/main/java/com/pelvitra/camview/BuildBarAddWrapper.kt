/*
 * Runs activity.kick() before the wrapped action, every time it is invoked.
 */
package com.pelvitra.camview

class BuildBarAddWrapper(
    private val activity: PlayerActivity,
    private val action: () -> Unit
) : () -> Unit {
    override fun invoke() {
        activity.kick()
        action()
    }
}
