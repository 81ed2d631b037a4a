/*
 * Maps the first check's fraction f onto the first 40% of the preparation bar and shows a step
 * line out of nine.
 */
package com.pelvitra.camview

import android.widget.ProgressBar
import android.widget.TextView

import kotlin.math.min

class PrepareProgress(
    private val activity: WizardActivity,
    private val bar: ProgressBar,
    private val stepTxt: TextView,
    private val detail: TextView,
) : (Float, String) -> Unit {
    override fun invoke(f: Float, ignoredHint: String) {
        // For example, f=0.5 shows 0.2 and step 5, while f=1.0 computes step 10, which is capped
        // at 9.
        stepPrepareShow(activity, bar, stepTxt, detail, f * 0.4,
                L.t("Vérification de la télé…"),
                L.f("Étape %1\$d sur %2\$d",
                        min(9, (f * 9).toInt() + 1),
                        9))
    }
}
