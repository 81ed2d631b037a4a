/*
 * Each invocation calls activity.kick() first, then the wrapped action.
 */
package com.pelvitra.camview

class ShowOptionsAddWrapper(private val activity: PlayerActivity, private val action: () -> Unit) :
    () -> Unit {
    override fun invoke() {
        activity.kick()
        action()
    }
}
