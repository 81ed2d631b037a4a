/*
 * True when the referenced thread is gone: the reference was cleared, or the thread is not alive
 * because it has not started or has ended.
 */
package com.pelvitra.camview

import java.lang.ref.WeakReference

object StuckDecoderThreadFilter : (WeakReference<Thread>) -> Boolean {
                override fun invoke(ref: WeakReference<Thread>): Boolean {
                    val t = ref.get()
                    return t == null || !t.isAlive
                }
            }
