/*
 * Renders a tuner device as a bullet line of its host and error.
 */
package com.pelvitra.camview.cap

internal object ScanTuneDeviceLine : (StreamTuner.Device) -> CharSequence {
    override fun invoke(d: StreamTuner.Device) = "• " + d.host + " : " + d.error
}
