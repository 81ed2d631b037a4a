/*
 * Shows the tuning message, cleaned through activity.plain, at a fixed 0.78, just past where the
 * camera checks end at 0.75.
 */
package com.pelvitra.camview

import android.widget.ProgressBar
import android.widget.TextView

class PrepareResult(
    private val activity: WizardActivity,
    private val bar: ProgressBar,
    private val stepTxt: TextView,
    private val detail: TextView,
) : (String) -> Unit {
    override fun invoke(msg: String) {
        stepPrepareShow(activity, bar, stepTxt, detail, 0.78,
                L.t("Réglage des caméras…"), activity.plain(msg))
    }
}
