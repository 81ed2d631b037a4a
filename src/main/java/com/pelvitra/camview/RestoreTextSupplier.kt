package com.pelvitra.camview

/** Fournit le texte de la sauvegarde lue. */
internal class RestoreTextSupplier(private val text: String) : () -> String {
    /**
     * Returns the text given at construction on every call.
     */
    override fun invoke(): String = text
}
