package com.pelvitra.camview

import com.pelvitra.camview.tv.Channel
import com.pelvitra.camview.tv.TvPlayer
import com.pelvitra.camview.tv.TvStore

// Bascule la grande case sur la variante SDR de la chaîne, si elle est connue.

class HeroTvSdrSwap(
    private val ch: Channel,
    private val activity: HomeActivity,
    private val player: TvPlayer,
) : (String) -> Unit {
    override fun invoke(s: String) {
        // Only a name equal to this channel's name triggers the swap.
        if (s == ch.name) {
            val v = TvStore.sdrVariant(activity, ch)
            // With no known variant, the current stream keeps playing.
            if (v != null) {
                Diag.log("Chaîne HDR « ${ch.name} » à l'accueil → variante « ${v.name} » (fiche apprise)")
                player.play(v.urls, v.name)
            }
        }
    }
}
