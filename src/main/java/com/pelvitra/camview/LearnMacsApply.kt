/*
 * Learns missing MAC addresses from a host-to-MAC map and edits the cameras in place.
 */
package com.pelvitra.camview

import com.pelvitra.camview.events.EventEngine

internal class LearnMacsApply(private val macs: Map<String, String>) : (List<Camera>) -> Unit {
                override fun invoke(list: List<Camera>) {
                    for (c in list) {
                        // An existing MAC is never overwritten.
                        if (c.mac.isNotBlank()) continue
                        val mac = macs[EventEngine.hostOf(c)] ?: continue
                        c.mac = mac
                    }
                }
            }
