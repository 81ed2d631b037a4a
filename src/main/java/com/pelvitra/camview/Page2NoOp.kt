/*
 * Does nothing when invoked, filling a slot that requires an action.
 */
package com.pelvitra.camview

internal object Page2NoOp : () -> Unit {
    override fun invoke() { }
}
