package com.pelvitra.camview

/** Qualité de flux affichée : "4K" à partir de 2000 px, sinon le p standard le plus
 *  haut atteint (à 16 px près) — une source 1280×718 reste annoncée "720p" */
object StreamQuality {
    fun label(w: Int, h: Int): String {
        // The shorter side is taken, so a portrait 1080×1920 stream gives 1080p. A zero side falls
        // back to the other side.
        val height = minOf(w, h).let { if (it == 0) maxOf(w, h) else it }
        if (height >= 2000) return "4K"
        // 16 px d'écart tolérés sous chaque standard
        return intArrayOf(1520, 1440, 1296, 1080, 960, 720, 576, 480, 360, 288, 240, 180)
            .firstOrNull { height >= it - 16 }?.let { "${it}p" } ?: "${height}p"
    }
}
