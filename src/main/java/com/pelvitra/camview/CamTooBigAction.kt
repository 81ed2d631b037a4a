package com.pelvitra.camview

import com.pelvitra.camview.profile.MainRefused

internal class CamTooBigAction (
    private val player: CamPlayer,
    private val activity: MainActivity,
    private val camera: Camera
) : () -> Unit {
    override fun invoke() {
        // Flux principal refusé par le décodeur : le noter pour cette caméra.
        if (player.tooBigWhy.startsWith("flux trop grand")) {
            MainRefused.add(
                activity, camera.id, camera.name,
                // Raison lisible : ce que le décodeur a dit.
                player.tooBigWhy.removePrefix("flux trop grand pour le décodeur de la box ")
            )
        }
        // Premier passage pour cette caméra : flux secondaire et page reconstruite.
        if (activity.slowMain.add(camera.id)) {
            Diag.log("Mosaïque : ${camera.name} passe au flux secondaire (flux principal trop lourd pour cette box)")
            // The rebuild is posted rather than run inline, and it is skipped if the activity is
            // finishing.
            activity.handler.post {
                if (!activity.isFinishing) activity.buildPage()
            }
        }
    }
}
