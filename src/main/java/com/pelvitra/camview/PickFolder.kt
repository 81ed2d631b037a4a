package com.pelvitra.camview

import android.app.Activity

/** Ouvre le choix d'un dossier de sauvegarde. */
private class PickFolder(private val activity: Activity, private val pwd: String) : () -> Unit {

    /**
     * Passes the password on to the folder choice.
     */
    override fun invoke() { Backup.pickFolder(activity, pwd) }
}
