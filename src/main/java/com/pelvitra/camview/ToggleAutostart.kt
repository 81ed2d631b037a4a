/*
 * Flips the autostart setting, saves it, and then re-renders so the change shows.
 */
package com.pelvitra.camview

class ToggleAutostart(
    private val settings: AppSettings,
    private val activity: WizardActivity,
) : () -> Unit {
    override fun invoke() {
        settings.autostart = !settings.autostart
        settings.save(activity); activity.render()
    }
}
