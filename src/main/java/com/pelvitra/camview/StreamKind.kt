package com.pelvitra.camview

/** Quel flux de la caméra (principal, sous-flux ou autre) ce worker lit. */
internal class StreamKind(
    private val player: CamPlayer,
    private val worker: CamPlayer.Worker,
) : () -> String {
        /**
         * Any failure, or no active camera with this label, yields "autre".
         */
        override fun invoke(): String = runCatching {
            val cam = CameraStore.active(player.view.context).firstOrNull { it.name == player.label } ?: return "autre"
            when (worker.url) {
                // The sub-stream URL is checked first, so a URL matching both reads as
                // "sous-flux".
                cam.url(true) -> "sous-flux"
                cam.url(false) -> "principal"
                else -> "autre"
            }
        }.getOrDefault("autre")
}
