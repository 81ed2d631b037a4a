/*
 * Sets the start screen to "home" if it is "mosaic" and to "mosaic" otherwise, then saves and
 * re-renders.
 */
package com.pelvitra.camview

class ToggleStartScreen(
    private val settings: AppSettings,
    private val activity: WizardActivity,
) : () -> Unit {
    override fun invoke() {
        settings.startScreen = if (settings.startScreen == "mosaic") "home" else "mosaic"
        settings.save(activity); activity.render()
    }
}
