package com.pelvitra.camview

/**
 * Fixed French label; every call returns this same string unchanged.
 */
internal object SettingsPageAlertsSimpleLabel7 : () -> String {
    override fun invoke() = "Afficher"
}
