package com.pelvitra.camview

/**
 * Same text as BackupLabel, kept as a separate object.
 */
internal object CapacityLabel : () -> String {
    override fun invoke() = "Ouvrir"
}
