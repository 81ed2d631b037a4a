/*
 * Returns the fixed label string "Afficher" on every call, ignoring all state.
 */
package com.pelvitra.camview

internal object GalleryLabel : () -> String {
    override fun invoke() = "Afficher"
}
