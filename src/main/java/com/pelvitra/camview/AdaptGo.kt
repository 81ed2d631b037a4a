package com.pelvitra.camview

import com.pelvitra.camview.cap.StreamTuner

/** Adaptation des flux des caméras réglables dans un fil séparé, puis
 *  sondage de toutes les caméras et affichage du bilan. Sans caméra
 *  réglable, on passe directement au bilan. */
class AdaptGo(
    private val tunable: List<Camera>,
    private val activity: WizardActivity,
) : () -> Unit {
    override fun invoke() = with(activity) {
        if (tunable.isEmpty()) {
            adaptDone = true
            adaptResult = null
            render()
        } else {
            adapting = true
            render()
            Thread({
                // A tuning failure becomes a Result carrying its message, so probing and the
                // summary still run.
                val res = try {
                    StreamTuner.adapt(applicationContext, force = false)
                } catch (e: Throwable) {
                    StreamTuner.Result(0, 0, tunable.size,
                            listOf(e.message ?: "erreur"))
                }
                probeAll(CameraStore.load(applicationContext), ProbeIgnore)
                // State is written back on the UI thread, and rendering is skipped once the
                // activity is finishing.
                handler.post {
                    adapting = false
                    adaptDone = true
                    adaptResult = res
                    if (!isFinishing) render()
                }
            }, "adapt").start()
        }
    }
}
