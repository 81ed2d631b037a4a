/*
 * Asks for a folder name in a dialog, creates that folder under dir, and reopens the backup
 * browser inside it. If creation fails, or the user cancels, the browser reopens in dir.
 */
package com.pelvitra.camview

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import android.widget.Toast
import java.io.File

private class NewFolderDialog(private val activity: Activity, private val dir: File, private val pwd: String) : () -> Unit {

    override fun invoke() {
            val name = EditText(activity).apply {
                isSingleLine = true
                setText(L.t("Sauvegardes"))
            }
            AlertDialog.Builder(activity, R.style.CamDialog)
                .setTitle(L.t("Nouveau dossier"))
                .setView(name)
                .setPositiveButton(L.t("OK")) { _, _ ->
                    val clean = name.text.toString().trim().replace("/", "-")
                    // Slashes are replaced by dashes, so the name stays one level below dir; for
                    // example " a/b " becomes "a-b".
                    val made = File(dir, clean)
                    // A directory that already exists counts as success, and mkdirs also creates
                    // any missing parents; an empty name fails.
                    if (clean.isNotEmpty() && (made.isDirectory || made.mkdirs())) {
                        Backup.browse(activity, pwd, made)
                    } else {
                        Toast.makeText(activity, L.t(
                            "Impossible de créer ce dossier ici"), Toast.LENGTH_LONG).show()
                        // Reopening dir after the error keeps the user in the browser.
                        Backup.browse(activity, pwd, dir)
                    }
                }
                .setNegativeButton(L.t("Annuler")) { _, _ ->
                    Backup.browse(activity, pwd, dir)
                }
                .show()
        }
    }
