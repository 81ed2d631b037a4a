/*
 * Does nothing when invoked, filling a slot that requires an action.
 */
package com.pelvitra.camview

internal object Page3NoOp14 : () -> Unit {
    override fun invoke() { }
}
