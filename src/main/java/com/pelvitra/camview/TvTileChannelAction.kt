package com.pelvitra.camview

import com.pelvitra.camview.tv.Channel

internal class TvTileChannelAction (
    private val tile: MainActivity.Tile,
    private val activity: MainActivity
) : (String) -> Unit {
    override fun invoke(b: String) {
        // Garde : case encore câblée sur CETTE chaîne (pas une case
        // recyclée entre-temps).
        val cur: Channel = tile.channel ?: return
        // Stop unless the tile still has a channel named b and is still the live TV tile.
        if (cur.name != b || activity.live["tv"] !== tile) return
        // There is no retune when mosaicChannel returns null.
        activity.mosaicChannel(cur)?.let { activity.tuneTile(tile, it) }
    }
}
