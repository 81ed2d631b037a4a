package com.pelvitra.camview

/**
 * Volatile, so a value written on one thread is seen by the others.
 */
object Lab {
    /** Signataire enregistré, ou null s'il n'y en a pas. */
    @JvmStatic @Volatile var signer: String? = null
}
