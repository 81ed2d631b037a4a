/*
 * Adds camera cards to the row in batches of 16 and reposts itself on the activity's handler until
 * nAll cards exist; the shared next counter keeps the position between runs.
 */
package com.pelvitra.camview

import android.widget.LinearLayout
import com.pelvitra.camview.events.EventEntry
import java.util.HashMap
import kotlin.jvm.internal.Ref

/** CALLBACK ajoute les cases par paquets de 16 sur le thread UI ; abandonne si le build est périmé. */
class MoreCardsRunnable(
    private val gen: Int, private val activity: HomeActivity, private val nAll: Int,
    private val next: Ref.IntRef, private val lastBy: HashMap<String, EventEntry>,
    private val layout: LinearLayout, private val w: Int, private val h: Int, private val gap: Int
) : Runnable {
    override fun run() {
                if (gen != activity.buildGen || activity.isFinishing) return
                // With nAll 40 and next at 32, hi is 40, so this run adds eight cards and stops
                // reposting.
                val hi = kotlin.math.min(nAll, next.element + 16)
                for (i in next.element until hi) HomeActivity.cameraRowAddCard(lastBy, activity, layout, w, h, gap, i, activity.rowCams[i])
                next.element = hi
                if (next.element < nAll) activity.handler.post(this)
            }
}
