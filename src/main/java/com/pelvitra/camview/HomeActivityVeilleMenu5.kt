package com.pelvitra.camview

import com.pelvitra.camview.events.Veille
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class HomeActivityVeilleMenu5(
    private val veille: Veille,
    private val activity: HomeActivity
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // Icon refreshed after setMode so it shows the new mode, 2.
        veille.setMode(activity, 2)
        activity.veilleIconMode()
    }
}
