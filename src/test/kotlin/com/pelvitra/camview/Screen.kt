package com.pelvitra.camview

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Views of a screen, clicks by their text, and waits on the worker threads that post to the UI. */
object Screen {
    fun views(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

    fun texts(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    fun click(a: Activity, label: String) = click(a.window.decorView, label)
    fun click(d: Dialog, label: String) = click(d.window!!.decorView, label)

    /** Clicks the button, or the row holding the text, that starts with [label]. */
    fun click(root: View, label: String) {
        val t = views(root).filterIsInstance<TextView>().first { it.text.startsWith(label) }
        (if (t.hasOnClickListeners()) t else t.parent as View).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits for [cond], running the main looper; its clock moves [pace] times as fast as real time. */
    fun until(what: String, ms: Long = 60_000, pace: Int = 0, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50L * pace))
            if (cond()) return
            check(System.currentTimeMillis() < end) { "waited for $what" }
            Thread.sleep(50)
        }
    }

    /** The last AlertDialog and its message. */
    fun alert(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    fun message(): String = shadowOf(alert()).message?.toString() ?: ""

    /** Types into the PIN dialog that Lock.askPin opened and confirms. */
    fun enterPin(pin: String) {
        val d = alert()
        views(d.window!!.decorView).filterIsInstance<EditText>().first().setText(pin)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
