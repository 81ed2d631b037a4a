/*
 * Rewrites stored cameras from the old address to the newly found one.
 */
package com.pelvitra.camview

import com.pelvitra.camview.events.EventEngine

internal class OfferNewIpUpdate(private val old: String, private val f: ScanActivity.Found, private val activity: ScanActivity) : (List<Camera>) -> Unit {
            override fun invoke(list: List<Camera>) {
                // The filter is evaluated before any edits, so changes made in the loop cannot
                // alter which cameras are selected.
                for (c in list.filter { EventEngine.hostOf(it) == old }) {
                    // The host field changes only if it literally equals the old address, since
                    // hostOf may resolve the address some other way.
                    if (c.host == old) c.host = f.ip
                    c.customUrl = activity.swapHost(c.customUrl, old, f.ip)
                    c.customSubUrl = activity.swapHost(c.customSubUrl, old, f.ip)
                    // The MAC is set from the discovery result even when the camera already had
                    // one.
                    c.mac = f.mac
                }
            }
        }
