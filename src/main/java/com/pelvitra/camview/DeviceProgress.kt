/*
 * Posts each progress update to the activity's handler, sets the bar in thousandths of p, and
 * ignores the hint text.
 */
package com.pelvitra.camview

import android.widget.ProgressBar
import android.widget.TextView

import kotlin.math.min

class DeviceProgress(
    private val activity: WizardActivity,
    private val bar: ProgressBar,
    private val stepTxt: TextView,
) : (Float, String) -> Unit {
    override fun invoke(p: Float, ignoredHint: String) {
        activity.handler.post {
            bar.progress = (p * 1000).toInt()
            // The step is floor(p*9)+1, capped at 9. For example, p=0.5 gives step 5, and p=1.0
            // gives 10, which is capped to 9.
            stepTxt.text = L.f(
                    "Étape %1\$d sur %2\$d",
                    min(9,
                            (p * 9).toInt() + 1),
                    9)
        }
    }
}
