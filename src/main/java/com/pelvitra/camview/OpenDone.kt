/*
 * Runs the optional onDone action, and does nothing when it is null.
 */
package com.pelvitra.camview

private class OpenDone(private val onDone: (() -> Unit)?) : () -> Unit {

    override fun invoke() { onDone?.invoke() }
}
