package com.pelvitra.camview

/**
 * Same text as SettingsPage4Label3, kept as a separate object.
 */
internal object SettingsPage4Label5 : () -> String {
    override fun invoke() = "Lancer"
}
