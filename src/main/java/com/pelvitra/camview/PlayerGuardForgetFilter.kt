/*
 * Matches the given player's reference or any cleared one, so forget also prunes dead entries.
 */
package com.pelvitra.camview

import java.lang.ref.WeakReference

class PlayerGuardForgetFilter(private val p: PlayerGuard.Releasable) :
    (WeakReference<PlayerGuard.Releasable>) -> Boolean {
    override fun invoke(w: WeakReference<PlayerGuard.Releasable>): Boolean = w.get() == p || w.get() == null
}
