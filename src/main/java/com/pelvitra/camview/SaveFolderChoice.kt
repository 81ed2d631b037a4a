/*
 * Saves a backup into a folder picked in the in-app browser, after recording that folder in the
 * backup preferences.
 */
package com.pelvitra.camview

import android.app.Activity
import java.io.File

private class SaveFolderChoice(private val activity: Activity, private val dir: File, private val pwd: String) : () -> Unit {

    override fun invoke() {
            // Stores the absolute path under the key "folder"; apply writes it asynchronously.
            Backup.bprefs(activity).edit().putString("folder", dir.absolutePath).apply()
            Diag.log("Sauvegarde : dossier choisi avec le navigateur de GraviCam (${dir.absolutePath})")
            Backup.doSave(activity, pwd, Backup.Place(
                "folder", "📁",
                "${L.t("Dossier choisi")} « ${dir.name} »",
                dir.absolutePath, dir = dir))
        }
    }
