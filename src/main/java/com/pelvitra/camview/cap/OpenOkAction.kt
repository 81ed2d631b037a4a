package com.pelvitra.camview.cap

/** Ouverture : décodage OK → slot marqué OK. */
private class OpenOkAction(private val slot: CapacityActivity.Tester.Slot) : () -> Unit {
    /**
     * Only sets ok; failed or decoderFail from an earlier failure stay set.
     */
    override fun invoke() { slot.ok = true }
}
