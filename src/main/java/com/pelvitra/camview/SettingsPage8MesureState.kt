/*
 * Picks "Activé" when Mesure.on is true, else "Désactivé", and returns L.t of it.
 */
package com.pelvitra.camview

internal object SettingsPage8MesureState : () -> String {
    override fun invoke() = L.t(
        if (Mesure.on) "Activé" else "Désactivé",
    )
}
