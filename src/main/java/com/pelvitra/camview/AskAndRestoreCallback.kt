package com.pelvitra.camview

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.pelvitra.camview.events.AlertService

/** Rappel appelé quand le mot de passe est saisi : lit le fichier et
 *  propose de remplacer ou d'ajouter, puis applique la restauration.
 *  [read] charge le contenu chiffré du fichier choisi. */
internal class AskAndRestoreCallback(
    private val read:      () -> String,
    private val activity:  Activity,
    private val name:      String,
    private val onCancel:  (() -> Unit)?,
    private val onDone:    (() -> Unit)?,
) : (String) -> Unit {

    override fun invoke(pwd: String) {
            // Étape 1 : déchiffrement sur un fil en arrière-plan, pour ne
            // pas bloquer l'interface.
            val ui = Handler(Looper.getMainLooper())
            Thread {
                // runCatching turns any failure from read() or decryption into a result, so the
                // worker thread never throws.
                val res = runCatching { Backup.decrypt(read(), pwd) }
                ui.post {
                // The activity may have closed during decryption; a toast or dialog would then
                // target a finishing window.
                if (activity.isFinishing) return@post
 
                    val backup = res.getOrNull()
                if (backup == null) {
                    // Only Backup.WrongPassword counts as a wrong password; any other failure is
                    // reported as an unreadable file.
                    val wrong = res.exceptionOrNull() is Backup.WrongPassword
                    Diag.log("Sauvegarde : restauration de $name refusée (" +
                        (if (wrong) "mot de passe faux"
                         else res.exceptionOrNull()?.javaClass?.simpleName) + ")")
                    Toast.makeText(activity, L.t(
                        if (wrong) "Mot de passe faux" else "Fichier illisible"),
                        Toast.LENGTH_LONG).show()
                    onCancel?.invoke()
                    return@post
                }

                choose(backup)
                }
            }.start()
        }

    /** Sauvegarde déchiffrée : la remplacer ou l'ajouter (aussi pour ConfigIO.restore). */
    fun choose(backup: String) {
        // Étape 2 : remplacer ou ajouter ?
        var answered = false
        // The dismiss listener also fires after an item is picked; answered stops onCancel
        // then, so only cancel, back or outside taps call it.
        AlertDialog.Builder(activity, R.style.CamDialog)
            .setTitle(L.t("Restaurer une sauvegarde"))
            .setItems(arrayOf(
                L.t("Remplacer les caméras et les réglages"),
                L.t("Ajouter aux caméras existantes"))
            ) { _, w ->
                answered = true
                // Index 1 is "add", index 0 "replace". An exception becomes the message,
                // so logging, sync and the toast still run.
                val msg = try { ConfigIO.import_(activity, backup, w == 1) }
                          catch (e: Exception) { e.message ?: "erreur" }
                Diag.log("Sauvegarde : $name restaurée " +
                    "(${if (w == 1) "ajout" else "remplacement"}) — $msg")
                AlertService.sync(activity)
                Toast.makeText(activity, L.t(msg), Toast.LENGTH_LONG).show()
                onDone?.invoke()
            }
            .setNegativeButton(L.t("Annuler"), null)
            .setOnDismissListener { if (!answered) onCancel?.invoke() }
            .show()
    }
}
