/*
 * Applies an accepted address change for a camera found under a new IP with the same MAC.
 */
package com.pelvitra.camview

import com.pelvitra.camview.events.HealthStore

internal class OfferNewIpApply(private val activity: ScanActivity, private val same: List<Camera>, private val cam: Camera, private val old: String, private val f: ScanActivity.Found) : () -> Unit {
        override fun invoke() {
            // The store update rewrites every camera that resolves to the old host.
            CameraStore.update(activity, OfferNewIpUpdate(old, f, activity))
            // Health state is cleared for each camera in `same`, keyed by id.
            for (c in same) HealthStore.states.remove(c.id)
            Diag.log("Caméras : adresse de « ${cam.name} » mise à jour $old → ${f.ip} (même MAC)")
            activity.status.text = L.f("Adresse mise à jour : %s → %s", old, f.ip)
            activity.reloadCams(); activity.rematch()
        }
    }
