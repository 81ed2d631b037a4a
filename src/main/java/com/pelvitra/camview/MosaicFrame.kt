package com.pelvitra.camview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Mosaic of camera views: children are positioned by their cell span and clipped to it; empty cells
 *  show a clock and the date. */
class MosaicFrame(ctx: Context) : ViewGroup(ctx) {
    var cols = 2
    var rows = 2
    /** When true, tiles are sized to 16:9 instead of stretching to fill their cell; the grid is centered
     *  and the excess space is left empty. */
    var fit = false
    private var emptyCells: List<Cell> = emptyList()
    // Space between tiles: 2 dp in pixels.
    var gap = (2 * ctx.resources.displayMetrics.density).toInt()
    private val emptyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF070708.toInt() }
    private val bounds = RectF()
    private val clockPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF8E8E93.toInt(); textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }
    private val datePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF636366.toInt(); textAlign = Paint.Align.CENTER }

    private val tick = object : Runnable {
        override fun run() { invalidate(); if (emptyCells.isNotEmpty()) postDelayed(this, 20_000) }
    }

    init { setWillNotDraw(false); clipChildren = true }

    fun setGrid(cols: Int, rows: Int, empty: List<Cell>, fit: Boolean = false) {
        this.cols = cols; this.rows = rows; this.emptyCells = empty; this.fit = fit
        removeCallbacks(tick)
        if (empty.isNotEmpty()) postDelayed(tick, 20_000)
        requestLayout(); invalidate()
    }

    override fun onDetachedFromWindow() { removeCallbacks(tick); super.onDetachedFromWindow() }

    /** Cell rect (left, top, right, bottom) in pixels, inset by half of [gap] on each side. With [fit], cells
     *  are shrunk to 16:9 (the smaller of the width- and height-limited size) and the grid is centered. */
    private fun rect(c: Cell, w: Int, h: Int): IntArray {
        var cellW = w.toFloat() / cols
        var cellH = h.toFloat() / rows
        var offX = 0f
        var offY = 0f
        if (fit) {
            val u = minOf(cellW, cellH * 16f / 9f)
            cellW = u
            cellH = u * 9f / 16f
            offX = (w - cellW * cols) / 2f
            offY = (h - cellH * rows) / 2f
        }
        val l = (offX + c.col * cellW).toInt()
        val t = (offY + c.row * cellH).toInt()
        val r = (offX + (c.col + c.colSpan) * cellW).toInt()
        val b = (offY + (c.row + c.rowSpan) * cellH).toInt()
        return intArrayOf(l + gap / 2, t + gap / 2, r - gap / 2, b - gap / 2)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec); val h = MeasureSpec.getSize(heightMeasureSpec)
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val lp = child.layoutParams as? LP
            if (lp == null) child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
            else {
                val r = rect(lp.cell, w, h)
                child.measure(MeasureSpec.makeMeasureSpec(maxOf(0, r[2] - r[0]), MeasureSpec.EXACTLY),
                              MeasureSpec.makeMeasureSpec(maxOf(0, r[3] - r[1]), MeasureSpec.EXACTLY))
            }
        }
        setMeasuredDimension(w, h)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val lp = child.layoutParams as? LP
            if (lp == null) { child.layout(0, 0, width, height); continue }
            val rc = rect(lp.cell, width, height)
            child.layout(rc[0], rc[1], rc[2], rc[3])
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = 10 * resources.displayMetrics.density
        emptyCells.forEachIndexed { i, c ->
            val rc = rect(c, width, height); bounds.set(rc[0].toFloat(), rc[1].toFloat(), rc[2].toFloat(), rc[3].toFloat())
            canvas.drawRoundRect(bounds, radius, radius, emptyPaint)
            if (i == 0) { // centered clock + the localized date below, in the first empty cell only
                val now = Date()
                clockPaint.textSize = bounds.height() * 0.22f
                datePaint.textSize = bounds.height() * 0.08f
                canvas.drawText(SimpleDateFormat("", Locale.US).format(now),
                    bounds.centerX(), bounds.centerY() + clockPaint.textSize * 0.3f, clockPaint)
                canvas.drawText(SimpleDateFormat("", L.locale).format(now).replaceFirstChar { it.uppercase() },
                    bounds.centerX(), bounds.centerY() + clockPaint.textSize * 0.3f + datePaint.textSize * 1.8f, datePaint)
            }
        }
    }

    class LP(var cell: Cell) : ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    override fun checkLayoutParams(p: ViewGroup.LayoutParams?) = p is LP
    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams = LP(Cell(0, 0))

    /** The child whose cell span covers (col,row), if any (empty slots have no child). */
    fun childAtCell(col: Int, row: Int): View? {
        for (i in 0 until childCount) {
            val c = (getChildAt(i).layoutParams as? LP)?.cell ?: continue
            if (col in c.col until c.col + c.colSpan && row in c.row until c.row + c.rowSpan) return getChildAt(i)
        }
        return null
    }
}
