/*
 * Saves the language at this index of L.LANGS, applies it with L.set, then recreates the activity
 * to rebuild the screen.
 */
package com.pelvitra.camview

internal class LanguageChoiceAction(private val activity: SettingsActivity) : (Int) -> Unit {
    override fun invoke(i: Int) {
        activity.s.language = L.LANGS[i]; activity.save()
        L.set(activity.s.language)
        activity.recreate()
    }
}
