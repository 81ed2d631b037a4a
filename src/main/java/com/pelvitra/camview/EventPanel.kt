/*
 * Side drawer that lists recent detections from EventLog as thumbnail cards. The list is rebuilt
 * from the log each time it appears. open() rebuilds the list, fades the drawer in, gives focus to
 * the first card and starts a 12 s auto-hide. peek() shows the same list without focus for 6 s.
 * close() cancels the timer and hides the drawer. All three share one handler and one hide
 * Runnable, so any of them replaces or cancels an auto-hide still pending. isOpen separates a real
 * opening from a peek, and only the end of a real opening reports back through onClosed.
 */
package com.pelvitra.camview

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.pelvitra.camview.events.EvKind
import com.pelvitra.camview.events.EventLog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Tiroir latéral des détections, défilable verticalement, navigable à la télécommande.
 *  OK sur une vignette → ferme le tiroir et ouvre la caméra correspondante.
 *  Se replie seul après inactivité. */
class EventPanel(
    private val activity: Activity,
    private val onOpen: (String) -> Unit,
    private val onClosed: () -> Unit,
) : FrameLayout(activity) {
    /**
     * Pixel sizes are truncated to Int; with a density of 2.0, dp(14) gives 28 px and dp(272)
     * gives 544 px.
     */
    private val density = activity.resources.displayMetrics.density
    private fun dp(v: Int) = (v * density).toInt()

    private val list = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(14), dp(8), dp(14), dp(24))
    }
    /**
     * The scroll view is not focusable, so D-pad focus moves between the cards. The focus listener
     * on each card does the scrolling.
     */
    private val scrollView = ScrollView(activity).apply {
        isVerticalScrollBarEnabled = false
        isFocusable = false
        addView(list)
    }
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance is used so that handler.removeCallbacks(hide) cancels whichever
     * auto-hide open(), peek() or a focus change posted last.
     */
    private val hide = Runnable { close() }
    var isOpen = false
        private set

    init {
        // Starts hidden; only open() and peek() make it visible.
        visibility = View.GONE
        background = GradientDrawable(
            GradientDrawable.Orientation.RIGHT_LEFT, intArrayOf(0x8C000000.toInt(), 0x59000000, 0x00000000))

        addView(
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(activity).apply {
                    text = L.t("Év\u00e9nements")
                    setTextColor(0xFFFFFFFF.toInt())
                    textSize = 18f
                    typeface = Typeface.DEFAULT_BOLD
                    setShadowLayer(6f, 0f, 1f, 0xFF000000.toInt())
                    setPadding(dp(18), dp(16), dp(18), dp(4))
                })
                addView(scrollView, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            },
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
    }

    /**
     * Throws away every child and builds the cards again from EventLog. It returns the first card,
     * or null when nothing is listed so that open() can focus the panel itself.
     */
    private fun refresh(): View? {
        list.removeAllViews()
        // The filter runs before take(20), so up to 20 non-offline entries are shown, in the order
        // EventLog.all returns them.
        val entries = EventLog.all(activity)
            .filter { it.kindNow != EvKind.OFFLINE } // hors ligne ⇒ pas dans le panneau
            .take(20)
        val fmt = SimpleDateFormat("HH:mm", Locale.US)
        val w = dp(272)
        // The card is a 16:9 box using integer division: at density 1.0, w = 272 and h = 272 * 9 /
        // 16 = 153.
        val h = w * 9 / 16
        if (entries.isEmpty()) list.addView(TextView(activity).apply {
            text = L.t("Aucune détection pour le moment.")
            setTextColor(0xFFC7C7CC.toInt())
            textSize = 14f
            setShadowLayer(6f, 0f, 1f, 0xFF000000.toInt())
            setPadding(dp(4), dp(8), dp(4), 0)
        })
        var firstCard: View? = null
        entries.forEach { e ->
            val k = e.kindNow // badge + couleur selon le type actuel
            val card = FrameLayout(activity).apply {
                isFocusable = true
                isClickable = true
                background = GradientDrawable().apply {
                    setColor(0xFF111113.toInt()); cornerRadius = dp(12).toFloat()
                }
                clipToOutline = true
                outlineProvider = ViewOutlineProvider.BACKGROUND
            }
            val img = ImageView(activity).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            card.addView(img, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // Only the first thumbnail is used. It is decoded on a new thread at inSampleSize 2
            // (half width and height), and the bitmap is handed back through img.post so the view
            // is updated on the UI thread. A missing file, a null decode or an exception leaves
            // the card without an image.
            e.thumbs.firstOrNull()?.let { t ->
                File(EventLog.thumbDir(activity), t).takeIf { it.exists() }?.let { f ->
                    Thread {
                        runCatching {
                            BitmapFactory.decodeFile(f.absolutePath, BitmapFactory.Options().apply { inSampleSize = 2 })
                        }.getOrNull()?.let { bmp -> img.post { img.setImageBitmap(bmp) } }
                    }.start()
                }
            }
            card.addView(TextView(activity).apply {
                text = L.t(k.fr)
                setTextColor(k.onColor)
                textSize = 12f
                typeface = Typeface.DEFAULT_BOLD
                setPadding(dp(8), dp(2), dp(8), dp(2))
                background = GradientDrawable().apply { setColor(k.color); cornerRadius = dp(8).toFloat() }
            }, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START).apply {
                setMargins(dp(8), dp(8), 0, 0)
            })
            card.addView(TextView(activity).apply {
                // The time is formatted as HH:mm in the default time zone, and the ×count suffix
                // appears only when count is above 1, as in "name  ·  14:05  ×3".
                text = "${e.camName}  ·  ${fmt.format(Date(e.time))}" + if (e.count > 1) "  ×${e.count}" else ""
                setTextColor(0xFFFFFFFF.toInt())
                textSize = 13f
                isSingleLine = true
                setPadding(dp(10), dp(4), dp(10), dp(6))
                background = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                    intArrayOf(0xCC000000.toInt(), 0x00000000))
            }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))

            // The foreground ring draws over the image: a 2 dp stroke in the kind's colour when
            // idle, swapped for a 4 dp white stroke while the card has focus.
            val ring = GradientDrawable().apply {
                setColor(0x00000000); cornerRadius = dp(12).toFloat(); setStroke(dp(2), k.color)
            }
            val ringGold = GradientDrawable().apply {
                setColor(0x00000000); cornerRadius = dp(12).toFloat(); setStroke(dp(4), 0xFFFFFFFF.toInt())
            }
            card.foreground = ring
            card.setOnFocusChangeListener { v, has ->
                v.foreground = if (has) ringGold else ring
                // Each focus move restarts the 12 s timer, so browsing keeps the drawer open. The
                // scroll is posted so that v.top is laid out, and it puts the card 40 dp below the
                // top, clamped at 0.
                if (has) {
                    restartTimer()
                    v.post { scrollView.smoothScrollTo(0, (v.top - dp(40)).coerceAtLeast(0)) }
                }
            }
            // The order is: mark the entry seen, then close, which calls onClosed when the drawer
            // was open, and only then open the camera through onOpen.
            card.setOnClickListener {
                EventLog.markSeen(activity, e.id)
                close()
                onOpen(e.camId)
            }
            list.addView(card, LinearLayout.LayoutParams(w, h).apply { bottomMargin = dp(12) })
            if (firstCard == null) firstCard = card
        }
        return firstCard
    }

    /**
     * Cancels any pending hide before posting a new one, so there is at most one auto-hide in the
     * queue.
     */
    private fun restartTimer() { handler.removeCallbacks(hide); handler.postDelayed(hide, 12_000) }

    fun open() {
        // The list is rebuilt before the drawer is shown, so the target card exists and can take
        // focus once it is visible.
        val target = refresh()
        visibility = View.VISIBLE
        isOpen = true
        alpha = 0f; animate().alpha(1f).setDuration(150).start()
        ;(target ?: this).requestFocus()
        restartTimer()
    }

    /** Affiche brièvement le tiroir sans prendre le focus, puis le masque après 6 s. */
    fun peek() {
        // When the drawer is already open, this only rebuilds the content. Visibility, the new
        // cards' focusability and the 12 s timer are left as they are.
        if (isOpen) { refresh(); return }
        // isOpen stays false here, so a later close() hides the peek without calling onClosed.
        refresh()
        visibility = View.VISIBLE
        // Vignettes non focusables : aperçu sans prise de focus.
        for (i in 0 until list.childCount) list.getChildAt(i).isFocusable = false
        // The 6 s hide below reuses hide, so a later peek, open() or close() replaces or cancels
        // it.
        handler.removeCallbacks(hide)
        handler.postDelayed(hide, 6_000)
    }

    /**
     * The timer is cancelled first, even when the drawer is already hidden. This stops a pending
     * hide from running after an explicit close.
     */
    fun close() {
        handler.removeCallbacks(hide)
        if (visibility == View.GONE && !isOpen) return
        val wasOpen = isOpen
        isOpen = false
        visibility = View.GONE
        // Only a drawer opened with open() reports its closing; ending a peek is silent.
        if (wasOpen) onClosed()
    }
}
