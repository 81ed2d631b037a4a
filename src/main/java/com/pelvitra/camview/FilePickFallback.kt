package com.pelvitra.camview

import android.app.Activity
import android.net.Uri

/**
 * Résultat de « Enregistrer sous… » : on enregistre dans le fichier créé, sinon on
 * reprend la liste ou, à défaut de sélecteur, le navigateur de dossiers de l'appli.
 */
internal class FilePickFallback(
    private val a: Activity,
    private val pw: String,
    private val name: String,
) : (Uri?) -> Unit {
    /**
     * A null URI means either a cancel or no picker at all; PickActivity.failed tells the two
     * apart.
     */
    override fun invoke(uri: Uri?) {
        if (uri != null) {
            Diag.log("Sauvegarde : fichier créé avec « Enregistrer sous… »")
            // The place keeps the created document URI and is labelled with the file name the
            // picker was asked to create.
            Backup.doSave(a, pw, Backup.Place("doc", "📄", L.t("Enregistrer sous…") + " " + name, "", doc = uri))
            return
        }
        // Annulé : reproposer la liste ; sans sélecteur, navigateur de dossiers intégré.
        if (PickActivity.failed) {
            // A null start is passed to the built-in browser.
            Diag.log("Sauvegarde : « Enregistrer sous… » absent aussi → navigateur de dossiers de GraviCam")
            Backup.browse(a, pw, null)
        } else {
            Backup.chooseWhere(a, pw)
        }
    }
}
