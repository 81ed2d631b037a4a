/*
 * A callback taking a camera, an event kind and a string that ignores all three.
 */
package com.pelvitra.camview

import com.pelvitra.camview.events.EvKind

object SnapNoop : (Camera, EvKind, String) -> Unit {
    override fun invoke(c: Camera, k: EvKind, it: String) { }
}
