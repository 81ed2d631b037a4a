package com.pelvitra.camview

/** ACTION après suppression : reconstruire l'accueil. */
class BuildAfterDeleteAction(private val activity: HomeActivity) : () -> Unit {
    override fun invoke() {
        // Rebuild so the deleted camera's card disappears.
        activity.build()
    }
}
