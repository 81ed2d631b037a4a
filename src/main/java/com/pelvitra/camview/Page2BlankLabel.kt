/*
 * Supplies an empty string as label text on every call.
 */
package com.pelvitra.camview

internal object Page2BlankLabel : () -> String {
    override fun invoke() = ""
}
