package com.pelvitra.camview

/** ACTION après renommage : reconstruire l'accueil. */
class BuildAfterRenameAction(private val activity: HomeActivity) : () -> Unit {
    override fun invoke() {
        // Rebuild so the home screen shows the new camera name.
        activity.build()
    }
}
