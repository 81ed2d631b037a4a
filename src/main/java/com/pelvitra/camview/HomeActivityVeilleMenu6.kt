package com.pelvitra.camview

import com.pelvitra.camview.events.Veille
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class HomeActivityVeilleMenu6(
    private val veille: Veille,
    private val activity: HomeActivity
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // Icon refreshed only after stop, so it reflects the stopped state.
        veille.stop(activity)
        activity.veilleIconMode()
    }
}
