/*
 * A no-argument callback whose invocation does nothing at all.
 */
package com.pelvitra.camview

object HeaderBgIconNoop : () -> Unit {
    override fun invoke() { }
}
