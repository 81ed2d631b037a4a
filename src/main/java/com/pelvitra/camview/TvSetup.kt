/*
 * Provides a no-op channel-settings implementation: every entry point takes its arguments and does
 * nothing, returns empty text, an empty list or null, or throws. The wizard step calls its skip
 * callback at once, and the three web handlers always fail with a 404 WebError, so callers get the
 * same answer whatever they pass.
 */
package com.pelvitra.camview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import com.pelvitra.camview.tv.Channel
import com.pelvitra.camview.web.WebError
import org.json.JSONObject

/** Réglages des chaînes : version neutre, qui ne fait rien. */
object TvSetup {
    const val SETTINGS_DESC = ""

    fun diagLines(ctx: Context): List<String> = emptyList()

    fun open(a: Activity, channelId: String? = null, guide: Boolean = false) {}

    /**
     * Returns null for any channel and guide flag, so there is never an intent to launch.
     */
    fun intent(ctx: Context, channelId: String? = null, guide: Boolean = false): Intent? = null

    /**
     * Calls skip before returning null and builds no view; head, option and render are never
     * invoked.
     */
    fun wizardStep(
        a: Activity, c: LinearLayout,
        head: (String, String) -> Unit,
        option: (String, String, () -> Unit) -> View,
        render: () -> Unit, skip: () -> Unit
    ): View? { skip(); return null }

    fun settingsRows(
        a: Activity, row: (String, () -> String, () -> Unit) -> Unit, refreshAll: () -> Unit
    ) {}
    fun expertRows(
        a: Activity, row: (String, () -> String, () -> Unit) -> Unit, refreshAll: () -> Unit
    ) {}
    // Rien à faire après une restauration dans la version neutre.
    fun afterRestore(ctx: Context) {}

    /**
     * Yields no backup object, and restoreJson ignores whatever object it receives.
     */
    fun backupJson(ctx: Context): JSONObject? = null
    fun restoreJson(ctx: Context, o: JSONObject) {}

    /**
     * Always throws WebError with status 404; the body is never read.
     */
    @Throws(WebError::class)
    fun webGet(ctx: Context): String = throw WebError(404, "Introuvable")
    @Throws(WebError::class)
    fun webSet(ctx: Context, json: String): String = throw WebError(404, "Introuvable")
    @Throws(WebError::class)
    fun webUpload(ctx: Context, text: String): String = throw WebError(404, "Introuvable")
    // La version neutre ne fait rien.
    fun askSource(a: Activity, done: () -> Unit) {}
    fun addToGroup(a: Activity, ch: Channel, done: () -> Unit) {}
    fun chooseSource(a: Activity, done: () -> Unit) {}
}
