package com.pelvitra.camview.cap

/** Barre de progression du restore (même principe que ConfirmMaxRateProgress). */
private class ConfirmRestoreProgress(private val activity: CapacityActivity) : (String) -> Unit {
    override fun invoke(name: String) {
        // Posted to the handler; dropped once busyDlg is cleared, so late progress is ignored.
        activity.handler.post { if (activity.busyDlg != null) activity.progress(name) }
    }
}
