/*
 * Forwards each call straight to the up lambda it wraps.
 */
package com.pelvitra.camview

private class NavigateUp(private val up: () -> Unit) : () -> Unit { override fun invoke() = up() }
