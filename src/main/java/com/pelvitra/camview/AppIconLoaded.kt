package com.pelvitra.camview

import android.graphics.Bitmap
import android.widget.ImageView

/** CALLBACK pose l'icône quand elle est prête. */
class AppIconLoaded(private val img:ImageView) : (Bitmap) -> Unit {
    /**
     * This touches an ImageView, so it must run on the UI thread.
     */
    override fun invoke(bm: Bitmap) { img.setImageBitmap(bm) }
}
