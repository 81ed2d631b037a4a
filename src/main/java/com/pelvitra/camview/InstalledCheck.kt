package com.pelvitra.camview

import com.pelvitra.camview.profile.StreamProbe

/** Après chaque sondage, redessine si l'étape courante est l'étape 3. */
class InstalledCheck(private val activity: WizardActivity) : (Camera, StreamProbe.CamInfo) -> Unit {
    override fun invoke(ignored0: Camera, ignored1: StreamProbe.CamInfo) {
        activity.handler.post {
            // An out-of-range step gives null from getOrNull, so nothing is redrawn.
            if (activity.steps.getOrNull(activity.step) == 3)
                activity.render()
        }
    }
}
