/*
 * Slides the TV row to index i and drops any pending hero preview. If auto is on and the last key
 * was left or right, it schedules previewChannel(ch) one second later.
 */
package com.pelvitra.camview

import android.os.SystemClock
import android.widget.LinearLayout
import com.pelvitra.camview.tv.Channel

class TvRowSlideAndPreview(
    private val i: Int,
    private val activity: HomeActivity,
    private val auto: Boolean,
    private val windowed: Boolean,
    private val layout: LinearLayout,
    private val ch: Channel,
) : () -> Unit {
    override fun invoke() {
        HomeActivity.tvRowSlide(windowed, layout, activity, i)
        // Aperçu dans la grande case 1 s après un déplacement gauche/droite.
        activity.handler.removeCallbacksAndMessages(HomeActivity.HERO_TV_TOKEN)
        // 21 and 22 are KeyEvent.KEYCODE_DPAD_LEFT and KEYCODE_DPAD_RIGHT; any other last key,
        // such as up or down, schedules nothing.
        if (auto && (activity.lastKey == 21 || activity.lastKey == 22)) {
            // Posting under the token lets the next slide cancel this preview, so in a run of
            // quick moves only the last one fires.
            activity.handler.postAtTime({
                activity.previewChannel(ch)
            }, HomeActivity.HERO_TV_TOKEN, android.os.SystemClock.uptimeMillis() + 1000)
        }
    }
}
