package com.pelvitra.camview

/** ACTION après le choix de la source : on recrée l'Activity. */
class RecreateAction(private val activity: HomeActivity) : () -> Unit {
    override fun invoke() {
        // A full recreate rather than build(), so the whole Activity restarts.
        activity.recreate()
    }
}
