/*
 * Runs once per checked camera during preparation. It counts finished checks in the shared
 * AtomicInteger and records each camera whose sub and main streams both failed in the activity's
 * prepBad, keyed by camera name, so cameras with the same name share one entry. It then redraws
 * progress between 0.40 and 0.75.
 */
package com.pelvitra.camview

import android.widget.ProgressBar
import android.widget.TextView

import com.pelvitra.camview.profile.StreamProbe

import java.util.concurrent.atomic.AtomicInteger

class PrepareCheck(
    private val done: AtomicInteger,
    private val activity: WizardActivity,
    private val list: List<Camera>,
    private val bar: ProgressBar,
    private val stepTxt: TextView,
    private val detail: TextView,
) : (Camera, StreamProbe.CamInfo) -> Unit {
    override fun invoke(camera: Camera, info: StreamProbe.CamInfo) {
        val n = done.incrementAndGet()
        // A failing sub-stream alone is not counted. The stored message uses the sub-stream error
        // unless that error is null or blank, in which case it uses the main-stream error.
        if (!info.sub.ok && !info.main.ok) {
            val cam: Camera = camera
            val s = info.sub
            val d = info.main
            synchronized(activity.prepBad) {
                activity.prepBad.put(
                    (cam.name),
                    activity.plain(if ((s.error.isNullOrBlank())) d.error else s.error))
            }
        }
        // With 4 cameras, the second finished check shows 0.40 + 0.35*2/4 = 0.575. Using max(1, …)
        // keeps an empty list from dividing by zero.
        stepPrepareShow(activity, bar, stepTxt, detail, 0.40 + 0.35 * n / kotlin.math.max(1, list.size),
                L.f("Caméras : %1\$d / %2\$d vérifiées", n, list.size),
                if (activity.prepBad.isEmpty()) ""
                else L.f("%d caméra(s) ne répondent pas", activity.prepBad.size))
    }
}
