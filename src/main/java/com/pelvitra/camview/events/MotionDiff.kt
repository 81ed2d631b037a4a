package com.pelvitra.camview.events

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Avaliador de diff sobre o JPEG do live feed: grade 18x32 de luminância
 * por célula, comparada com um fundo por chave que se atualiza com média
 * 0.6/0.4. Há movimento quando pelo menos 4 células (e menos de metade)
 * mudam mais de 22 níveis, descontada a deriva global de luz.
 */
class MotionDiff : EventEngine.ImageDiff {
    private val background = HashMap<String, FloatArray>()

    override fun feed(key: String, jpeg: ByteArray): Boolean {
        val vals = cells(jpeg) ?: return false
        // Compare against the stored background before updating it, so the first frame for a key
        // only seeds it and never reports motion.
        val hit = background[key]?.let { compare(it, vals) } ?: false
        val bg = background[key]
        // The first frame's array becomes the background itself. Later frames blend in as 0.6 old
        // plus 0.4 new.
        if (bg == null) background[key] = vals
        else for (i in bg.indices) bg[i] = bg[i] * 0.6f + vals[i] * 0.4f
        return hit
    }

    private fun cells(jpeg: ByteArray): FloatArray? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, bounds)
        // The first decode reads only the bounds. A width of zero or less means the bytes did not
        // decode.
        if (bounds.outWidth <= 0) return null
        var sample = 1
        // Doubles the sample size while the halved width stays at least 96 px. For example, 1920
        // px wide gives sample 16 and a width of 120.
        while (bounds.outWidth / (sample * 2) >= GW * 3) sample *= 2  // ~96 px de largura
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.RGB_565   // 2 B/px vs 4 do ARGB_8888
        }
        val bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, opts) ?: return null
        val w = bmp.width
        val h = bmp.height
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, 0, 0, w, h)
        bmp.recycle()
        return grid(px, w, h)
    }

    companion object {
        const val GW = 32
        const val GH = 18

        fun grid(px: IntArray, w: Int, h: Int): FloatArray {
            val vals = FloatArray(GW * GH)
            val counts = IntArray(GW * GH)
            for (y in 0 until h) {
                // Because y is below h, gy is always between 0 and GH-1. The same holds for the
                // column index.
                val gy = y * GH / h
                for (x in 0 until w) {
                    val c = px[y * w + x]
                    val cell = gy * GW + (x * GW / w)
                    // The weights add up to 1000, so dividing by 1000 keeps the luminance in
                    // 0..255.
                    val l = (c shr 16 and 0xFF) * 299 + (c shr 8 and 0xFF) * 587 + (c and 0xFF) * 114
                    vals[cell] += l / 1000f
                    counts[cell]++
                }
            }
            // A cell that no pixel reached stays at 0 rather than dividing by zero.
            for (i in vals.indices) if (counts[i] > 0) vals[i] /= counts[i]
            return vals
        }

        /** Conta as células que mudaram além da deriva média; movimento se
         *  forem pelo menos 4 e menos de metade da grade. */
        fun compare(prev: FloatArray, cur: FloatArray): Boolean {
            var drift = 0f
            for (i in cur.indices) drift += cur[i] - prev[i]
            // This is the mean change across all cells. Subtracting it stops a global brightness
            // shift from counting per cell.
            drift /= cur.size
            var changed = 0
            for (i in cur.indices) {
                if (kotlin.math.abs(cur[i] - prev[i] - drift) > 22f) changed++
            }
            // With 576 cells, motion needs between 4 and 287 changed cells. Half or more counts as
            // a scene-wide change.
            return changed >= 4 && changed < cur.size / 2
        }
    }
}
