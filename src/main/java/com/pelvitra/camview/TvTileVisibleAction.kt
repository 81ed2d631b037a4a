/*
 * Once video shows, hides the snapshot view and clears its black, while false leaves it untouched.
 */
package com.pelvitra.camview

import android.graphics.Color
import android.view.View

internal class TvTileVisibleAction (
    private val tile: MainActivity.Tile
) : (Boolean) -> Unit {
    override fun invoke(b: Boolean) {
        if (b) {
            tile.snapView.visibility = View.GONE
            tile.snapView.setBackgroundColor(Color.TRANSPARENT)
        }
    }
}
