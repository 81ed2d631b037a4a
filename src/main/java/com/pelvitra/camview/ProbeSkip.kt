/*
 * No-op probe callback that discards both of its arguments.
 */
package com.pelvitra.camview

import com.pelvitra.camview.profile.StreamProbe

object ProbeSkip : (Camera, StreamProbe.CamInfo) -> Unit {
    override fun invoke(ignored0: Camera, ignored1: StreamProbe.CamInfo) {}
}
