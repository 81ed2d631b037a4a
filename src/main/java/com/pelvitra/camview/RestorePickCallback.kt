package com.pelvitra.camview

import android.app.Activity
import android.net.Uri

/** Fichier choisi : on l'ouvre ; sinon on le signale et on reprend la restauration. */
internal class RestorePickCallback(
    private val a: Activity,
    private val onDone: () -> Unit,
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        // On null, the failed pick is reported first, then the restore flow restarts with the same
        // onDone.
        if (uri == null) Backup.pickFailed(a).also { Backup.restoreFlow(a, onDone) }
        else Backup.openUri(a, uri, onDone)
    }
}
