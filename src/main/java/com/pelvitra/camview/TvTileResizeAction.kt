/*
 * Watches the TV tile's video size and re-picks the page's surfaces only when it crosses between
 * HD and 4K. The shared tv4k ref keeps the last state from one call to the next.
 */
package com.pelvitra.camview

import kotlin.jvm.internal.Ref

internal class TvTileResizeAction (
    private val tv4k: Ref.BooleanRef,
    private val activity: MainActivity,
    private val tile: MainActivity.Tile
) : (Int, Int) -> Unit {
    override fun invoke(width: Int, height: Int) {
        // For example, a height of 2160 gives true and 1080 gives false.
        val h2160 = height > 1100  // au-delà du 1080 p : TV en 4K
        if (h2160 != tv4k.element) {
            tv4k.element = h2160
            activity.handler.post {
                // Skips the work if another tile has taken the live TV slot since the post.
                if (activity.live["tv"] !== tile) return@post
                val r2 = activity.applySurfaces()
                Diag.log("TV " + when {
                    h2160 && r2 -> "en 4K : seule Surface de la page, caméras en Texture"
                    h2160 -> "en 4K : toutes les cases restent en Surface (fiche apprise)"
                    else -> "en HD : toutes les cases en Surface"
                })
            }
        }
    }
}
