package com.pelvitra.camview.cap

/** Ouverture : échec → caméra marquée échec décodeur. */
private class OpenFailAction(private val slot: CapacityActivity.Tester.Slot) : (String) -> Unit {
    /**
     * The message is ignored; any failure counts as a decoder failure.
     */
    override fun invoke(msg: String) { slot.failed = true; slot.decoderFail = true }
}
