package com.pelvitra.camview

import android.os.SystemClock
import android.widget.LinearLayout

/** ACTION case cam sélectionnée : aperçu différé si navigation gauche/droite, puis direct et défilement de la rangée. */
class AddCardAction(private val activity: HomeActivity, private val index: Int, private val layout: LinearLayout, private val camera: Camera) : () -> Unit {
    override fun invoke() {
            // Cancels any pending hero preview first, so only the newest selection can show.
            val h=activity.handler; h.removeCallbacksAndMessages(HomeActivity.HERO_TOKEN)
            if(activity.lastKey==android.view.KeyEvent.KEYCODE_DPAD_LEFT||activity.lastKey==android.view.KeyEvent.KEYCODE_DPAD_RIGHT)
                // Only left or right presses post the preview, 700 ms later, so fast scrolling
                // shows none.
                h.postAtTime({activity.showHero(camera)},HomeActivity.HERO_TOKEN,SystemClock.uptimeMillis()+700)
            activity.ensureLive(index); activity.slideCamWindow(layout,index)
        }
}
