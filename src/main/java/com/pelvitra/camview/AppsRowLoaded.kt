package com.pelvitra.camview

/** CALLBACK liste des applis chargée ; rendu seulement si le build est encore courant ET l'Activity vivante. */
class AppsRowLoaded(private val gen:Int, private val activity:HomeActivity) : (List<AppList.App>) -> Unit {
    override fun invoke(apps: List<AppList.App>) {
                // Renders only if gen still matches buildGen and the Activity is not finishing;
                // otherwise the list is dropped.
                if (gen == activity.buildGen && !activity.isFinishing) activity.appsRowNow(apps)
            }
}
