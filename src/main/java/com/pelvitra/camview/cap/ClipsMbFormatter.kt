package com.pelvitra.camview.cap

import com.pelvitra.camview.StorageUse

/** Tailles affichées en Mo (StorageUse.mb). */
private class ClipsMbFormatter(private val receiver: StorageUse) : (Long) -> String {
    /**
     * Delegates to receiver.mb; the input is already in megabytes.
     */
    override fun invoke(mb: Long) = receiver.mb(mb)
}
