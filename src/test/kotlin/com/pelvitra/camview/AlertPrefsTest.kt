/*
 * Checks that AlertPrefs saves the Telegram token to the camview_alerts preferences so that the
 * stored value no longer contains the readable token text, that it reads the token and chat back
 * unchanged, and that a token stored as plain text still loads.
 */
package com.pelvitra.camview

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.pelvitra.camview.events.AlertPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlertPrefsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val prefs get() = ctx.getSharedPreferences("camview_alerts", Context.MODE_PRIVATE)

    @Test
    fun telegramTokenIsStoredEncodedAndReadBack() {
        AlertPrefs(tgToken = "123456:ABC-déf", tgChat = "42").save(ctx)
        assertFalse(prefs.getString("tgToken", "")!!.contains("ABC"))
        val back = AlertPrefs.load(ctx)
        assertEquals("123456:ABC-déf", back.tgToken)
        assertEquals("42", back.tgChat)
    }

    @Test
    fun tokenWrittenBeforeEncodingStillLoads() {
        // commit() writes at once, so the plain value is in place before load() reads it.
        prefs.edit().putString("tgToken", "999:plain").commit()
        assertEquals("999:plain", AlertPrefs.load(ctx).tgToken)
    }
}
