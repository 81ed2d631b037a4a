/*
 * Supplies the fixed string it was built with, unchanged on each call.
 */
package com.pelvitra.camview

private class ConfirmText(private val s: String) : () -> String { override fun invoke() = s }
