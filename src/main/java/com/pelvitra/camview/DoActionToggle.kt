/*
 * Toggles a camera's enabled state.
 */
package com.pelvitra.camview

internal class DoActionToggle(private val c: Camera, private val activity: ScanActivity) : () -> Unit {
            override fun invoke() {
                // Disabling goes through a confirmation and passes a reload callback. Re-enabling
                // applies at once, updates the status and reloads.
                if (c.enabled) CameraActions.confirmDisable(activity, c, DoActionReload(activity)) else {
                    CameraStore.setEnabled(activity, c.id, true)
                    activity.status.text = L.t("Caméra réactivée") + " : ${c.name}"
                    activity.reloadCams()
                }
            }
        }
