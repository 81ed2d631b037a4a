/*
 * Supplies an empty string as label text on every call.
 */
package com.pelvitra.camview

internal object Page3BlankLabel17 : () -> String {
    override fun invoke() = ""
}
