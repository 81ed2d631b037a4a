/*
 * Launches the file picker to restore a backup; RestorePickCallback gets the chosen file and the
 * completion action.
 */
package com.pelvitra.camview

import android.app.Activity

internal class RestorePickAction(
    private val a: Activity,
    private val onDone: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        PickActivity.launch(a, PickActivity.fileIntent(), RestorePickCallback(a, onDone))
    }
}
