/*
 * Probe callback that discards every camera result it receives.
 */
package com.pelvitra.camview

import com.pelvitra.camview.profile.StreamProbe

object ProbeIgnore : (Camera, StreamProbe.CamInfo) -> Unit {
    override fun invoke(ignored0: Camera, ignored1: StreamProbe.CamInfo) {}
}
