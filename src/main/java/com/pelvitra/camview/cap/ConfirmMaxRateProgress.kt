package com.pelvitra.camview.cap

/** Progression de la mesure du débit max, affichée tant que la fenêtre d'attente est ouverte. */
private class ConfirmMaxRateProgress(private val activity: CapacityActivity) : (String) -> Unit {
    override fun invoke(name: String) {
        // Posted to the handler; dropped once busyDlg is cleared, so late progress is ignored.
        activity.handler.post { if (activity.busyDlg != null) activity.progress(name) }
    }
}
