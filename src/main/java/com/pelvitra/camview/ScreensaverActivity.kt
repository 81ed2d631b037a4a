package com.pelvitra.camview

import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Écran de veille de l'accueil : l'heure en plein écran sur fond noir, ouvert par l'accueil après
 * [AppSettings.screensaverMin] minutes sans touche. N'importe quelle touche le ferme. L'heure
 * change de place chaque minute pour ménager l'écran.
 */
class ScreensaverActivity : BaseActivity() {

    private lateinit var box: LinearLayout
    private var step = 0
    private val move = object : Runnable {
        override fun run() {
            // Four places in turn, one per minute.
            step = (step + 1) % 4
            tick()
            box.layoutParams = (box.layoutParams as FrameLayout.LayoutParams).apply {
                gravity = when (step) {
                    1 -> Gravity.TOP or Gravity.START
                    2 -> Gravity.BOTTOM or Gravity.END
                    3 -> Gravity.TOP or Gravity.END
                    else -> Gravity.CENTER
                }
            }
            box.postDelayed(this, 60_000 - System.currentTimeMillis() % 60_000)
        }
    }
    private lateinit var time: TextView
    private lateinit var day: TextView

    private fun tick() {
        val now = Date()
        time.text = SimpleDateFormat("HH:mm", Locale.US).format(now)
        day.text = SimpleDateFormat("EEEE d MMMM", Locale(L.lang)).format(now)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val d = resources.displayMetrics.density
        val pad = (48 * d).toInt()
        box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(pad, pad, pad, pad)
            time = TextView(this@ScreensaverActivity).apply {
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 96f)
            }
            day = TextView(this@ScreensaverActivity).apply {
                setTextColor(0xFF98989F.toInt())
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
            }
            addView(time); addView(day)
            addView(TextView(this@ScreensaverActivity).apply {
                text = AppSettings.load(this@ScreensaverActivity).title
                setTextColor(0xFF636366.toInt())
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                setPadding(0, (12 * d).toInt(), 0, 0)
            })
        }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(box, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        })
        Diag.log("Accueil : écran de veille (heure en plein écran)")
    }

    override fun onStart() {
        super.onStart()
        open = true
        tick()
        box.postDelayed(move, 60_000 - System.currentTimeMillis() % 60_000)
    }

    override fun onStop() {
        super.onStop()
        open = false
        box.removeCallbacks(move)
    }

    // Toute touche ferme l'écran de veille et n'agit pas plus loin.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) finish()
        return true
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) finish()
        return true
    }

    companion object {
        /** Vrai tant que l'écran de veille est à l'écran : la Veille flottante se cache. */
        @JvmStatic @Volatile var open = false
    }
}
