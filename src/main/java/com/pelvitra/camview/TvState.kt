package com.pelvitra.camview

/** État global partagé avec HdmiActivity :
 * - onScreen ;
 * - alertMute. */
object TvState {
    @Volatile var onScreen = false
    /**
     * Null when nothing is registered, so callers must check first.
     */
    @Volatile var alertMute: ((Boolean) -> Unit)? = null
}
