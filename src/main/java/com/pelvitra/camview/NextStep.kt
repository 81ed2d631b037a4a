package com.pelvitra.camview

/** Avancée d'étape : pour le code 2, si aucune caméra n'est enregistrée
 *  et qu'aucun scan n'a encore été tenté, on ouvre le scan au lieu
 *  d'avancer. Après un scan on laisse passer. */
class NextStep(
    private val code: Int,
    private val activity: WizardActivity,
) : () -> Unit {
    override fun invoke() {
        with(activity) {
            // The scan opens once: scanTried is set before openScan, so the next press goes
            // through nextAllowed and advances.
            if (code == 2
                && !scanTried && CameraStore.load(activity).isEmpty()) {
                scanTried = true
                openScan()
            } else if (nextAllowed()) {
                step += 1
                render()
            }
        }
    }
}
