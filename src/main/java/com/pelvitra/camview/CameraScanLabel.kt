package com.pelvitra.camview

/**
 * Same text as SetupWizardLabel, kept as a separate object.
 */
internal object CameraScanLabel : () -> String {
    override fun invoke() = "Lancer"
}
