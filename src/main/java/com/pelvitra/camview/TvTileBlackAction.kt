/*
 * Covers a TV tile by showing its snapshot view as solid black.
 */
package com.pelvitra.camview

import android.graphics.Color
import android.view.View

internal class TvTileBlackAction (
    private val tile: MainActivity.Tile
) : () -> Unit {
    override fun invoke() {
        tile.snapView.setBackgroundColor(Color.BLACK)
        tile.snapView.visibility = View.VISIBLE
    }
}
