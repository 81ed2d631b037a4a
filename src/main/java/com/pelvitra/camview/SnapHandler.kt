/*
 * Callback taking a camera, an event kind and a tag that ignores all three and returns Unit.
 */
package com.pelvitra.camview

import com.pelvitra.camview.events.EvKind

object SnapHandler : (Camera, EvKind, String) -> Unit {
    override fun invoke(camera: Camera, kind: EvKind, tag: String) = Unit
}
