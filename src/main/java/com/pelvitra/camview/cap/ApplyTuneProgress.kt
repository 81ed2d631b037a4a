package com.pelvitra.camview.cap

/** Progression du réglage, affichée tant que la fenêtre d'attente est ouverte. */
private class ApplyTuneProgress(private val activity: CapacityActivity) : (String) -> Unit {
    override fun invoke(tcam: String) {
        // Posted to the handler; dropped once busyDlg is cleared, so late progress is ignored.
        activity.handler.post { if (activity.busyDlg != null) activity.progress(tcam) }
    }
}
