/*
 * Supplies the fixed label text "Gérer dans Enregistrements ›" on every call.
 */
package com.pelvitra.camview

internal object Page3ManageLabel1 : () -> String {
    override fun invoke() = "Gérer dans Enregistrements ›"
}
