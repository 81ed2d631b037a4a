package com.pelvitra.camview

/**
 * Same text as SettingsPage8Label3, kept as a separate object.
 */
internal object SettingsPage8Label5 : () -> String {
    override fun invoke() = "Ouvrir"
}
