/*
 * Feeds PlayerGuard: start and stop keep the visible count, the last stop schedules the
 * stuck-decoder check, and destruction sweeps that activity's players.
 */
package com.pelvitra.camview

import android.app.Activity
import android.app.Application
import android.os.Bundle

class PlayerGuardCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityStarted(a: Activity) {
        PlayerGuard.visible++
    }

    override fun onActivityStopped(a: Activity) {
        // Compared with zero or below, so each stop leaving nothing visible schedules another
        // delayed check.
        PlayerGuard.visible--
        if (PlayerGuard.visible <= 0) PlayerGuard.checkStuckDecoder()
    }

    override fun onActivityDestroyed(activity: Activity) {
        PlayerGuard.sweep(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}
