/*
 * Builds d-pad-driven chooser dialogs. `options` turns label/action pairs into a label array and
 * hands them to `choose`. `choose` builds a custom Dialog with a title, an optional message and a
 * scrolling column of focusable rows; it sizes and places the window, and on a click dismisses it
 * and calls `onPick` with the row index. `jumpToButtons` separately lets an AlertDialog's list
 * hand focus to its buttons, and `showTv` applies it right after `show`. Text scale comes from the
 * `AppSettings` `textSize`, and layout direction comes from `L.rtl`.
 */
package com.pelvitra.camview

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.max

/**
 * Dialogs styled like the rest of the app and driven by the d-pad: a translucent panel with
 * a focusable list of rows, text sized from the textSize setting.
 */
object Ui {

    /**
     * `PANEL` is the panel's fill colour and `PANEL_EDGE` its 1dp stroke colour, both passed as
     * ARGB ints to GradientDrawable.
     */
    const val PANEL = -0x27000000
    const val PANEL_EDGE = 0x26FFFFFF

    /** Right (left in RTL) sends focus from the list to the first bottom button that is showing. */
    fun jumpToButtons(d: AlertDialog) {
        // An AlertDialog with no list view gets no key handling at all.
        val list = d.listView ?: return
        list.setOnKeyListener { v, keyCode, event ->
            val down = if (v.layoutDirection == View.LAYOUT_DIRECTION_RTL)
                KeyEvent.KEYCODE_DPAD_LEFT else KeyEvent.KEYCODE_DPAD_RIGHT
            if (keyCode != down) return@setOnKeyListener false
            // Buttons are tried in positive, neutral, negative order, and missing or hidden ones
            // are skipped. If none is showing, the key returns false and the list handles it as
            // usual.
            val button = listOf(DialogInterface.BUTTON_POSITIVE,
                                    DialogInterface.BUTTON_NEUTRAL,
                                    DialogInterface.BUTTON_NEGATIVE)
                .mapNotNull { d.getButton(it) }
                .firstOrNull { it.visibility == View.VISIBLE } ?: return@setOnKeyListener false
            // Both the down and up events of the key are consumed, so the list never sees half a
            // press, but focus moves only on the down event.
            if (event.action == KeyEvent.ACTION_DOWN) button.requestFocus()
            true
        }
    }

    private fun View?.focusFirst() {
        if (this == null || isFocused) return
        // `requestFocus` can fail while the device is in touch mode, so `requestFocusFromTouch` is
        // the fallback.
        if (!requestFocus()) requestFocusFromTouch()
    }

    fun options(
        a: Activity,
        title: String,
        items: List<Pair<String, () -> Unit>>,
        message: String? = null,
    ): Dialog? {
        val labels = items.map { it.first }.toTypedArray()
        // The index passed to `onPick` matches the position in `items`, so the lambda runs the
        // action paired with the chosen label.
        return choose(a, title, labels, message) { items[it].second() }
    }

    fun choose(
        a: Activity,
        title: String,
        labels: Array<String>,
        message: String? = null,
        onPick: (Int) -> Unit,
    ): Dialog? {
        // Nothing is shown when the activity is finishing or there are no labels, and callers get
        // null instead of a dialog.
        if (a.isFinishing || labels.isEmpty()) return null
        val d = a.resources.displayMetrics.density
        fun dp(v: Int) = (v * d).toInt()
        val dlg = object : Dialog(a) {
            // Until a fresh, non-repeated, non-long press of a confirm key arrives, confirm
            // key events are swallowed, so a key still held when the dialog opens picks nothing.
            private var armed = false
            override fun dispatchKeyEvent(e: KeyEvent): Boolean {
                if (e.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                    e.keyCode == KeyEvent.KEYCODE_ENTER ||
                    e.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    if (armed) return super.dispatchKeyEvent(e)
                    // Once armed, the flag stays set for the dialog's lifetime; keys other than
                    // the three confirm keys always pass straight through.
                    if (e.action == KeyEvent.ACTION_DOWN && e.repeatCount == 0 && !e.isLongPress)
                        armed = true
                    else return true
                }
                return super.dispatchKeyEvent(e)
            }

        }
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Text scale from the textSize setting.
        val k = try {
            // Setting 0 gives 0.9, 2 gives 1.15, and anything else, or a failed load, gives 1.0.
            // For example, at setting 2 rows are 15 × 1.15 = 17.25sp.
            when (AppSettings.load(a).textSize) {
                0    -> 0.9f
                2    -> 1.15f
                else -> 1.0f
            }
        } catch (_: Exception) { 1f }
        val tPick = 15f * k
        val tTitle = 17f * k

        val root = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(8), dp(14), dp(8), dp(10))
            background = GradientDrawable().apply {
                setColor(PANEL)
                cornerRadius = dp(18).toFloat()
                setStroke(dp(1), PANEL_EDGE)
            }
            // Direction is set from `L.rtl` rather than inherited, so view-start text alignment
            // and the window's side follow that flag.
            layoutDirection =
                if (L.rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
        }
        root.addView(TextView(a).apply {
            text = title
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, tTitle)
            typeface = Typeface.DEFAULT_BOLD
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
            setPadding(dp(14), 0, dp(14), dp(10))
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        })
        if (!message.isNullOrBlank()) root.addView(TextView(a).apply {
            text = message
            setTextColor(0xFFC7C7CC.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f * k)
            setPadding(dp(14), 0, dp(14), dp(10))
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        })

        // labels[i] may be "name : detail"; the name leads.
        fun split(s: String): Pair<String, String> {
            // `lastIndexOf` splits "Cam : Front" into ("Cam", "Front") and "a : b : c" into ("a :
            // b", "c"). A separator at index 0, or a detail that is empty or longer than 24 chars,
            // leaves the whole string as the name.
            val i = s.lastIndexOf(" : ")
            return if (i > 0 && s.length - i - 3 in 1..24)
                s.substring(0, i) to s.substring(i + 3)
            else s to ""
        }

        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        var first: View? = null

        // The panel is sized from the widest row (name plus detail) and the title.
        val paintPick = Paint().apply {
            textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, tPick, a.resources.displayMetrics)
        }
        val paintTitle = Paint().apply {
            textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, tTitle, a.resources.displayMetrics)
            typeface = Typeface.DEFAULT_BOLD
        }
        // The title needs its width plus 28dp of padding. Each row needs its name plus 28dp, plus,
        // when it has a detail, the detail's width and another 28dp. `want` keeps the largest of
        // these.
        var want = paintTitle.measureText(title) + dp(28)
        for ((i, raw) in labels.withIndex()) {
            val (lead, tail) = split(raw)
            want = max(want, paintPick.measureText(lead) +
                (if (tail.isNotEmpty()) paintPick.measureText(tail) + dp(28) else 0f) + dp(28))
            val tv = TextView(a).apply {
                text = lead
                setTextColor(0xFFE5E5EA.toInt())
                setTextSize(TypedValue.COMPLEX_UNIT_SP, tPick)
                isSingleLine = true
                ellipsize = TextUtils.TruncateAt.END
                textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            }
            val sub = TextView(a).apply {
                text = tail
                setTextColor(0xFF98989F.toInt())
                setTextSize(TypedValue.COMPLEX_UNIT_SP, tPick)
                isSingleLine = true
                visibility = if (tail.isEmpty()) View.GONE else View.VISIBLE
            }
            val row = LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(14), dp(10), dp(14), dp(10))
                isFocusable = true
                isClickable = true
                // The full raw label, detail included, stays available as the row's content
                // description.
                contentDescription = raw
                // The name takes the remaining width with weight 1 and ellipsizes, while the
                // detail keeps its natural width.
                addView(tv, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(sub, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                       ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { marginStart = dp(16) })
                // The focused row gets a red rounded background and white text with a bold name;
                // losing focus clears the background and restores the normal colours.
                onFocusChangeListener = View.OnFocusChangeListener { v, gained ->
                    v.background =
                        if (gained) GradientDrawable().apply {
                            setColor(SideNav.RED)
                            cornerRadius = dp(10).toFloat()
                        } else null
                    tv.setTextColor(if (gained) Color.WHITE else 0xFFE5E5EA.toInt())
                    tv.typeface = if (gained) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                    sub.setTextColor(if (gained) Color.WHITE else 0xFF98989F.toInt())
                }
                // The dialog is dismissed before `onPick` runs with this row's index `i`.
                setOnClickListener { dlg.dismiss(); onPick(i) }
            }
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; each row sits 1dp below the previous
            // one.
            col.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(1) })
            if (first == null) first = row
        }
        val scroll = ScrollView(a).apply {
            isVerticalScrollBarEnabled = false
            // Focus belongs to the rows, not the container.
            isFocusable = false
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            addView(col)
        }
        root.addView(scroll, LinearLayout.LayoutParams(-1, -2))
        dlg.setContentView(root)
        dlg.window?.let { w ->
            w.setBackgroundDrawable(ColorDrawable(0))
            // The width is `want` + 16dp, clamped between min(280dp, maxW) and min(460dp, maxW).
            // On a 1920px-wide screen at density 2, maxW is 864, so the bounds are 560..864 and a
            // `want` of 300px gives 560. When 45% of the screen is narrower than 280dp, the width
            // is always maxW.
            val maxW = (a.resources.displayMetrics.widthPixels * 0.45f).toInt()
            w.setLayout((want + dp(16)).toInt().coerceIn(minOf(dp(280), maxW), minOf(dp(460), maxW)),
                        WindowManager.LayoutParams.WRAP_CONTENT)
            // Centred vertically on the trailing side, inset from the edge.
            w.setGravity(Gravity.CENTER_VERTICAL or
                         if (L.rtl) Gravity.LEFT else Gravity.RIGHT)
            // The x offset insets the panel 48dp from the side chosen by the gravity above.
            w.setAttributes(w.attributes.apply { x = dp(48) })
            w.setDimAmount(0.35f)
        }
        dlg.show()
        // Focus the first row now, and again once the window has been laid out.
        first.focusFirst()
        // The first call can run before the window has been laid out, so the posted call repeats
        // it afterwards; `focusFirst` returns early if the row already has focus.
        first?.post { first.focusFirst() }
        return dlg
    }
}

/** Shows the dialog and lets the d-pad move from its list to its buttons. */
fun AlertDialog.Builder.showTv(): AlertDialog = show().also { Ui.jumpToButtons(it) }
