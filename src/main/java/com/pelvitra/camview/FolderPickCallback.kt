package com.pelvitra.camview

import android.app.Activity
import android.net.Uri

/**
 * Résultat du sélecteur de dossiers d'Android : le dossier est retenu puis la sauvegarde
 * y est écrite ; sans sélecteur, on passe à « Enregistrer sous… ».
 */
internal class FolderPickCallback(
    private val a: Activity,
    private val pw: String,
) : (Uri?) -> Unit {
    /**
     * A null URI means either a cancel or no folder picker; PickActivity.failed tells the two
     * apart.
     */
    override fun invoke(uri: Uri?) {
        if (uri != null) {
            // The tree URI is stored under "tree" before saving, so the choice stays in the backup
            // preferences even if the save fails.
            Backup.bprefs(a).edit().putString("tree", uri.toString()).apply()
            Diag.log("Sauvegarde : dossier choisi avec le sélecteur d'Android (${Backup.treeName(uri)})")
            Backup.doSave(a, pw, Backup.Place("tree", "📁", L.t("Dossier choisi") + " « ${Backup.treeName(uri)} »", "", tree = uri))
            return
        }
        // Annulé : reproposer la liste ; sans sélecteur de dossiers, « Enregistrer sous… ».
        if (PickActivity.failed) {
            Diag.log("Sauvegarde : pas de sélecteur de dossiers sur cette box → « Enregistrer sous… »")
            // The name is computed once and given to both the create intent and the fallback, so
            // the label matches the file created.
            val n = Backup.fileName()
            PickActivity.launch(
                a,
                PickActivity.createIntent(n),
                FilePickFallback(a, pw, n),
            )
        } else {
            Backup.chooseWhere(a, pw)
        }
    }
}
