/*
 * Draws a compact resource readout as labelled mini-bars, refreshed every two seconds while the
 * view is attached to a window. A main-thread handler loop starts a background thread that calls
 * ResourceMonitor.sample. That thread posts the snapshot back to the main thread, which stores it
 * and invalidates the view. onDraw reads only that stored snapshot. Horizontal mode draws three
 * 84dp slots, and vertical mode stacks four 22dp rows across the full width.
 */
package com.pelvitra.camview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.View
import java.util.Locale

/**
 * Compact live resource readout — one mini-bar per metric (CPU, RAM, video decoders,
 * network throughput), coloured by ResourceMonitor's level ramp.
 */
class ResourceBar(ctx: Context, private val vertical: Boolean = false) : View(ctx) {

    private val density = resources.displayMetrics.density
    private val scaledDensity = resources.displayMetrics.scaledDensity
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFA1A1A6.toInt(); textSize = 11 * scaledDensity; typeface = Typeface.DEFAULT_BOLD
    }
    private val value = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt(); textSize = 12 * scaledDensity; typeface = Typeface.DEFAULT_BOLD
    }
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x33FFFFFF }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    /**
     * Stays null until the first sample lands, and onDraw draws nothing meanwhile. A sample that
     * throws is posted as null, which blanks the view again.
     */
    private var snap: ResourceMonitor.Snapshot? = null

    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            val b = this@ResourceBar
            // ResourceMonitor.sample() reads /proc/stat — keep that (and the lock
            // waits it can hit) off the main thread, then post the result back.
            Thread {
                val s = try { ResourceMonitor.sample(b.context) } catch (e: Exception) { null }
                b.handler.post { b.snap = s; b.invalidate() }
            }.start()
            // Rescheduling is timed from the tick itself, not from when the background sample
            // finishes.
            handler.postDelayed(this, 2000)
        }
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); handler.post(tick) }
    /**
     * Clearing every callback stops the tick loop and drops any result posted but not yet run.
     * Reattaching restarts the loop through onAttachedToWindow.
     */
    override fun onDetachedFromWindow() { handler.removeCallbacksAndMessages(null); super.onDetachedFromWindow() }

    override fun onMeasure(wSpec: Int, hSpec: Int) {
        // Horizontal: fixed-width slots. Vertical: full width, 4 rows × 22dp.
        if (vertical) setMeasuredDimension(MeasureSpec.getSize(wSpec), (88 * density).toInt())
        else setMeasuredDimension((252 * density).toInt(), (22 * density).toInt())
    }

    override fun onDraw(c: Canvas) {
        val s = snap ?: return
        // Uses integer division, so 3 decoders against a budget of 4 gives 75. A budget of 0 gives
        // 0 instead of dividing by zero.
        val vidPct = if (s.budget > 0) (s.decoders * 100 / s.budget) else 0
        // Horizontal shows only the first three metrics; vertical shows all four.
        data class Row(val name: String, val pct: Int, val txt: String)
        // The network row uses pct -1, so the pct >= 0 check skips its bar and only its label and
        // value are drawn.
        val all = listOf(
            Row(L.t("CPU"), s.cpu, "${s.cpu} %"),
            Row(L.t("RAM"), s.ramUsed, s.ramUsed.toString() + " %"),
            Row(L.t("Vidéo"), vidPct.coerceAtMost(100), "${s.decoders}/${s.budget}"),
            Row(L.t("Réseau"), -1, "%.1f Mb/s".format(Locale.US, s.netMbps)))
        val rows = if (vertical) all else all.take(3)
        for ((i, row) in rows.withIndex()) {
            val pct = row.pct
            var x = 0f; var y = 0f; var w = 0f
            if (vertical) {
                y = i * 22 * density; w = width.toFloat()
            } else {
                // Each 84dp slot holds a 72dp bar, leaving a 12dp gap. Three slots make the 252dp
                // width that onMeasure reports.
                val slot = 84 * density; val barW = 72 * density
                x = i * slot; w = barW
            }
            c.drawText(row.name, x, y + 11 * density, label)
            // right-align the value at the bar's end
            val tw = value.measureText(row.txt)
            c.drawText(row.txt, x + w - tw, y + 11 * density, value)
            if (pct >= 0) {
                val top = y + 15 * density
                rect.set(x, top, x + w, top + 4 * density)
                c.drawRoundRect(rect, 2 * density, 2 * density, track)
                fill.color = ResourceMonitor.color(pct)
                // The fill width scales the bar width by pct. For example, 40% of a 72dp bar fills
                // 28.8dp, drawn green by the colour ramp.
                rect.set(x, top, x + w * pct / 100f, top + 4 * density)
                c.drawRoundRect(rect, 2 * density, 2 * density, fill)
            }
        }
    }
}
