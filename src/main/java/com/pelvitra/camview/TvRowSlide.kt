/*
 * Slides the TV row to position iAll, then cancels any hero preview posted under HERO_TV_TOKEN.
 */
package com.pelvitra.camview

import android.widget.LinearLayout

class TvRowSlide(
    private val iAll: Int,
    private val activity: HomeActivity,
    private val windowed: Boolean,
    private val layout: LinearLayout,
) : () -> Unit {
    override fun invoke() {
        // Unlike TvRowSlideAndPreview, this slide never schedules a new preview.
        HomeActivity.tvRowSlide(windowed, layout, activity, iAll)
        // Annule un aperçu en attente.
        activity.handler.removeCallbacksAndMessages(HomeActivity.HERO_TV_TOKEN)
    }
}
