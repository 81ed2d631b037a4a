/*
 * Adapts StorageUse.mb into a Long-to-String callback for megabyte display sizes.
 */
package com.pelvitra.camview.cap

import com.pelvitra.camview.StorageUse

private class UsageMbFormatter(private val receiver: StorageUse) : (Long) -> String {
    override fun invoke(mb: Long) = receiver.mb(mb)
}
