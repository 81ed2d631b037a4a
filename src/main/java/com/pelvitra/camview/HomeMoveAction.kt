package com.pelvitra.camview

/** ACTION déplacer la cam sur l'écran d'accueil : lance le mode déplacer. */
class HomeMoveAction(private val activity: HomeActivity, private val camera: Camera) : () -> Unit {
    override fun invoke() {
        // Move mode lives in HomeActivity; this only starts it.
        activity.startHomeMove(camera)
    }
}
