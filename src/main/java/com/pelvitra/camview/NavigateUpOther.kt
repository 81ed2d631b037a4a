/*
 * Forwards each call straight to the up lambda it wraps.
 */
package com.pelvitra.camview

private class NavigateUpOther(private val up: () -> Unit) : () -> Unit { override fun invoke() = up() }
