/*
 * True when last is more than 15000 before now; with now 20000 and last 5000 it is false.
 */
package com.pelvitra.camview

class DequeueStaleCheck(private val now: Long) : (Long) -> Boolean {
                    override fun invoke(last: Long): Boolean = now - last > 15000L
                }
