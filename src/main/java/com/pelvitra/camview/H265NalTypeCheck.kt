package com.pelvitra.camview

// Parameter-set NAL unit types: VPS/SPS/PPS for H.265, SPS/PPS for H.264.
class H265NalTypeCheck(private val decoder: CamPlayer.Worker.Decoder) : (Int) -> Boolean {
                /**
                 * decoder.h265 is read on every call, so a codec change applies immediately.
                 */
                override fun invoke(t: Int): Boolean =
                    if (decoder.h265) (t in 32..34) else (t == 7 || t == 8)
            }
