/*
 * True for a weak thread reference whose thread was collected or is not alive; a live thread gives
 * false.
 */
package com.pelvitra.camview

import java.lang.ref.WeakReference

object StallThreadFilter : (WeakReference<Thread>) -> Boolean {
            override fun invoke(ref: WeakReference<Thread>): Boolean {
                val t = ref.get()
                return t == null || !t.isAlive
            }
        }
