/*
 * A do-nothing action that returns at once, for slots needing a callback.
 */
package com.pelvitra.camview

internal object SettingsPage8Empty : () -> Unit {
    override fun invoke() {
    }
}
