/*
 * A do-nothing action that returns at once, for slots needing a callback.
 */
package com.pelvitra.camview

internal object SettingsSimpleCatsEmpty : () -> Unit {
    override fun invoke() {
    }
}
