/*
 * Keeps player entries whose value is more than 3000 below now; with now 10000, 7000 is kept out.
 */
package com.pelvitra.camview

class DequeueCommonStaleFilter(private val now: Long) : (Map.Entry<CamPlayer, Long>) -> Boolean {
                    override fun invoke(entry: Map.Entry<CamPlayer, Long>): Boolean = now - entry.value > 3000L
                }
