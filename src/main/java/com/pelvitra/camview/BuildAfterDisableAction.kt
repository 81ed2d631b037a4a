package com.pelvitra.camview

/** ACTION après retrait de la cam de l'accueil : reconstruire l'accueil. */
class BuildAfterDisableAction(private val activity: HomeActivity) : () -> Unit {
    override fun invoke() {
        // Rebuild so the removed camera leaves the home screen.
        activity.build()
    }
}
