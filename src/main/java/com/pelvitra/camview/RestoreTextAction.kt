/*
 * Acts on backup text that has already been read: null text shows a long toast, otherwise
 * Backup.askAndRestore gets the file name and the text wrapped as a supplier.
 */
package com.pelvitra.camview

import android.app.Activity
import android.widget.Toast

/** Restaure le texte lu, ou signale un fichier illisible. */
internal class RestoreTextAction(
    private val text: String?,
    private val a: Activity,
    private val f: Backup.Found,
    private val onDone: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (text == null) Toast.makeText(a, L.t("Fichier illisible"), Toast.LENGTH_LONG).show()
        else Backup.askAndRestore(a, f.name, RestoreTextSupplier(text), onDone)
    }
}
