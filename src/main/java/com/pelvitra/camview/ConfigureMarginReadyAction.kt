/*
 * Callback that marks the given worker's margin as ready; repeated calls leave it true.
 */
package com.pelvitra.camview

class ConfigureMarginReadyAction(private val worker: CamPlayer.Worker) : () -> Unit {
                    override fun invoke() {
                        worker.marginReady = true
                    }
                }
