package com.pelvitra.camview

import android.graphics.Rect
import android.view.FocusFinder
import android.widget.HorizontalScrollView

/**
 * The tag selects the behaviour. Any other tag keeps the default HorizontalScrollView scrolling.
 */
class WindowScrollView(private val activity: HomeActivity) : HorizontalScrollView(activity) {
    // Fenêtre caméras : le défilement est calculé par camWindowDelta ;
    // fenêtre TV : aucun défilement automatique.
    override fun computeScrollDeltaToGetChildRectOnScreen(r: android.graphics.Rect?): Int {
        // A null rect falls through to the default computation.
        if (tag == "camWindow" && r != null) return activity.camWindowDelta(this, r)
        if (tag == "tvWindow") return 0
        return super.computeScrollDeltaToGetChildRectOnScreen(r)
    }

    // Dans une fenêtre, sans case suivante focalisable : la touche est
    // consommée sans défilement.
    override fun arrowScroll(direction: Int): Boolean {
        if (tag == "camWindow" || tag == "tvWindow") {
            val focused = findFocus()
            val next = FocusFinder.getInstance().findNextFocus(this, focused, direction)
            if (next == null) return true
        }
        return super.arrowScroll(direction)
    }
}
