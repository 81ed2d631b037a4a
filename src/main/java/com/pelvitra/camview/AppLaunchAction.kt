package com.pelvitra.camview

import android.content.pm.PackageManager

/** ACTION clic lance l'appli (Leanback si possible). Toujours try/catch : ne doit jamais faire planter le lanceur. */
class AppLaunchAction(private val pm: PackageManager, private val app: AppList.App, private val activity: HomeActivity) : () -> Unit {
    override fun invoke() {
            // Leanback intent first, then the regular launch intent; if neither exists, nothing
            // happens.
            val li = pm.getLeanbackLaunchIntentForPackage(app.pkg)
                ?: pm.getLaunchIntentForPackage(app.pkg)
            // Any start failure is swallowed so the launcher keeps running.
            if (li != null) try { activity.startActivity(li.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
        }
}
