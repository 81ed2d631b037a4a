/*
 * Shows logged detection events as a filterable card list beside a large preview and a 24-hour
 * timeline strip, and opens recorded playback, a clip or the live view for the chosen event.
 * onCreate builds the layout once, then calls build. build reloads the log, applies the kindFilter
 * and camFilter state, refreshes the counter and strip, and recreates the cards. When a card gains
 * focus, select stores it in current, moves the strip cursor and starts a thumbnail slideshow on
 * the main-thread handler. The play, live and menu actions then work on current, and onDestroy
 * removes every pending handler callback.
 */
package com.pelvitra.camview.ui2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.pelvitra.camview.CameraStore
import com.pelvitra.camview.ClipPlayerActivity
import com.pelvitra.camview.L
import com.pelvitra.camview.PlaybackActivity
import com.pelvitra.camview.PlayerActivity
import com.pelvitra.camview.Ui
import com.pelvitra.camview.events.EvKind
import com.pelvitra.camview.events.EventEntry
import com.pelvitra.camview.events.EventLog

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class Events2Activity : Activity() {

    /**
     * Runs the preview slideshow. Its callbacks are posted with the "anim" token, so select can
     * cancel only those, while onDestroy cancels everything.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var listCol: LinearLayout
    private lateinit var preview: ImageView
    private lateinit var previewBadge: FrameLayout
    private lateinit var previewTitle: TextView
    private lateinit var strip: Timeline
    private lateinit var countTv: TextView
    /**
     * Assigned in onCreate. select rewrites its label, and build gives it focus when the list is
     * empty so D-pad focus still has a target.
     */
    private var playBtn: TextView? = null
    /**
     * The event whose card last gained focus. The play, live and menu-key actions read it, and the
     * slideshow runnable compares it by reference to stop a loop that belongs to an older event.
     */
    private var current: EventEntry? = null
    /**
     * null means every kind. chip and refreshChips compare it by chip position, so the kind order
     * in filterDefs, refreshChips and chip's focus listener must stay identical.
     */
    private var kindFilter: EvKind? = null
    /**
     * An empty string means no camera filter; otherwise it holds the id of the camera picked in
     * pickCamera.
     */
    private var camFilter = ""
    private fun dp(v: Float) = Ui2.dp(this, v)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        L.load(this)
        val safe = Ui2.safe(this)
        val root = FrameLayout(this).apply { setBackgroundColor(0xFF0B0B0D.toInt()) }
        val blurBg = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; alpha = 0.35f }
        root.addView(blurBg, FrameLayout.LayoutParams(-1, -1))
        // Takes the first entry in EventLog.all order that has a thumb name, and keeps the file
        // only if it exists on disk.
        val lastThumb = EventLog.all(this).firstOrNull { it.thumb.isNotEmpty() }?.let {
            java.io.File(EventLog.thumbDir(this), it.thumb)
        }?.takeIf { it.exists() }
        if (lastThumb != null) {
            // inSampleSize 8 decodes at one eighth of the width and height, e.g. 1920×1080 becomes
            // 240×135, which keeps the blurred backdrop small.
            val bmp = BitmapFactory.decodeFile(lastThumb.absolutePath, BitmapFactory.Options().apply { inSampleSize = 8 })
            if (bmp != null) blurBg.setImageBitmap(Ui2.blurred(bmp, 4))
        }

        // Side and top padding come from the pair returned by Ui2.safe. Clipping is turned off
        // here and on several containers below so children may draw outside their parents' bounds.
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(safe.first, safe.second, safe.first, dp(20f)); clipChildren = false; clipToPadding = false }
        root.addView(body, FrameLayout.LayoutParams(-1, -1))
        setContentView(root)
        // Set after setContentView so that the marginEnd, START and END values used below resolve
        // against the chosen direction.
        window.decorView.layoutDirection = if (L.rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR

        // Titre + compteur
        val header = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.BOTTOM }
        header.addView(Ui2.text(this, 28f, 0xFFF2F2F7.toInt(), 600).apply { text = L.t("Événements") })
        countTv = Ui2.text(this, 14f, 0xB3F2F2F7.toInt()).apply { setPadding(dp(14f), 0, 0, dp(5f)) }
        header.addView(countTv)
        body.addView(header)

        // Chips filtres
        val chips = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false; clipChildren = false; clipToPadding = false
            setPadding(0, dp(14f), 0, dp(14f))
        }
        val chipsRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; clipChildren = false }
        chips.addView(chipsRow)
        body.addView(chips)

        // This order fixes chip indices 0 to 4, which chip's focus listener and refreshChips rely
        // on. The camera chip is appended after them as the sixth child.
        val filterDefs = listOf(
            L.t("Toutes") to null,
            L.t("Personne") to EvKind.PERSON,
            L.t("Véhicule") to EvKind.VEHICLE,
            L.t("Animal") to EvKind.ANIMAL,
            L.t("Mouvement") to EvKind.MOTION
        )
        for ((label, kind) in filterDefs) {
            // kindFilter is still null here, so only the first chip starts active. A click stores
            // the kind, restyles the chips and rebuilds the list.
            chipsRow.addView(chip(label, kind?.let { Ui2.kindColor(it) }, kindFilter == kind) {
                kindFilter = kind; refreshChips(chipsRow); build()
            }, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(8f) })
        }
        // This chip must stay the last child of the row, because pickCamera relabels the child at
        // childCount - 1.
        chipsRow.addView(chip("${L.t("Caméra")} : ${L.t("Toutes")}", null, false) { pickCamera(chipsRow) },
            LinearLayout.LayoutParams(-2, -2))

        // Timeline 24 h
        strip = Timeline(this)
        body.addView(strip, LinearLayout.LayoutParams(-1, dp(44f)).apply { bottomMargin = dp(16f) })

        // Contenu : liste + aperçu
        val content = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; clipChildren = false }
        // A height of 0 with weight 1 makes the content area take the vertical space left after
        // the header, chips and strip.
        body.addView(content, LinearLayout.LayoutParams(-1, 0, 1f))

        listCol = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; clipChildren = false; clipToPadding = false; setPadding(dp(4f), dp(4f), dp(12f), dp(40f)) }
        // The list column gets 0.44 of the width and the preview column gets the remaining 0.56.
        content.addView(ScrollView(this).apply { isVerticalScrollBarEnabled = false; clipChildren = false; clipToPadding = false; addView(listCol) },
            LinearLayout.LayoutParams(0, -1, 0.44f))

        val right = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; clipChildren = false; setPadding(dp(16f), dp(4f), 0, 0) }
        content.addView(right, LinearLayout.LayoutParams(0, -1, 0.56f))

        previewBadge = FrameLayout(this).apply {
            background = GradientDrawable().apply { setColor(0xFF141417.toInt()); cornerRadius = dp(14f).toFloat() }
            clipToOutline = true; outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
        }
        preview = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        previewBadge.addView(preview, FrameLayout.LayoutParams(-1, -1))
        previewTitle = Ui2.badge(this, "", 0x99000000.toInt(), 0xFFF2F2F7.toInt())
        previewBadge.addView(previewTitle, FrameLayout.LayoutParams(-2, -2, Gravity.START or Gravity.TOP).apply {
            setMargins(dp(10f), dp(10f), 0, 0)
        })
        right.addView(previewBadge, LinearLayout.LayoutParams(-1, 0, 1f))

        val actions = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; clipChildren = false; setPadding(0, dp(14f), 0, 0) }
        playBtn = Ui2.primaryButton(this, "▶  ${L.t("Lire l'enregistrement")}") { current?.let { open(it, true) } }
        actions.addView(playBtn!!, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(10f) })
        actions.addView(Ui2.glassButton(this, L.t("Direct")) { current?.let { open(it, false) } },
            LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(10f) })
        actions.addView(Ui2.glassButton(this, L.t("Tout effacer")) { confirmClear() }.apply { isSingleLine = true },
            LinearLayout.LayoutParams(-2, -2))
        // Applies single-line mode to all three action buttons, including the two added without
        // it.
        for (i in 0 until actions.childCount) (actions.getChildAt(i) as TextView).isSingleLine = true
        right.addView(actions)
        right.addView(Ui2.text(this, 12f, 0xB3F2F2F7.toInt()).apply {
            text = L.t("OK = lecture carte SD / NVR à l'heure de l'événement  ·  ▲ ▼ = événement précédent / suivant")
            setPadding(0, dp(10f), 0, 0)
        })

        // No card has focus yet, so current stays null until build gives focus to a card.
        build()
    }

    /**
     * The active chip keeps the filled background. The focus listener restyles each chip from its
     * focus and the current kind filter.
     */
    private fun chip(label: String, dot: Int?, active: Boolean, onClick: () -> Unit): TextView {
        val tv = Ui2.text(this, 14f, if (active) 0xFF0B0B0D.toInt() else 0xFFF2F2F7.toInt(), 600).apply {
            text = (if (dot != null) "●  " else "") + label
            if (dot != null) {
                // The span covers only index 0, so only the leading dot takes the kind colour and
                // the label keeps the base colour.
                val sp = android.text.SpannableString(text)
                sp.setSpan(android.text.style.ForegroundColorSpan(dot), 0, 1, 0)
                setText(sp)
            }
            gravity = Gravity.CENTER
            setPadding(dp(14f), 0, dp(14f), 0)
            minHeight = dp(34f)
            tag = label
            background = if (active) Ui2.primaryBg(this@Events2Activity, 34f) else Ui2.glass(this@Events2Activity, 1, 17f)
            clipToOutline = true; outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
        }
        Ui2.focusable(tv, 1.05f, 17f) { foc ->
            val i = (tv.parent as? LinearLayout)?.indexOfChild(tv) ?: -1
            // The chip looks up its own index in the row. Indices 0 to 4 map to the same kinds as
            // filterDefs, so a chip stays filled while it has focus or while its kind is selected.
            // For example, with ANIMAL selected, the chip at index 3 stays filled after focus
            // leaves it, while the camera chip at index 5 is filled only while focused.
            val on = foc || (i in 0..4 && kindFilter == listOf(null, EvKind.PERSON, EvKind.VEHICLE, EvKind.ANIMAL, EvKind.MOTION)[i])
            tv.background = if (on) Ui2.primaryBg(this, 34f) else Ui2.glass(this, 1, 17f)
            tv.setTextColor(if (on) 0xFF0B0B0D.toInt() else 0xFFF2F2F7.toInt())
        }
        tv.setOnClickListener { onClick() }
        return tv
    }

    /**
     * Restyles only the five kind chips after a filter click. A focused chip stays filled even
     * when it is not the active one, and the camera chip is not touched.
     */
    private fun refreshChips(row: LinearLayout) {
        val defs = listOf(L.t("Toutes") to null, L.t("Personne") to EvKind.PERSON, L.t("Véhicule") to EvKind.VEHICLE,
            L.t("Animal") to EvKind.ANIMAL, L.t("Mouvement") to EvKind.MOTION)
        for (i in defs.indices) {
            val tv = row.getChildAt(i) as? TextView ?: continue
            val active = kindFilter == defs[i].second
            tv.background = if (active || tv.hasFocus()) Ui2.primaryBg(this, 34f) else Ui2.glass(this, 1, 17f)
            tv.setTextColor(if (active || tv.hasFocus()) 0xFF0B0B0D.toInt() else 0xFFF2F2F7.toInt())
        }
    }

    /**
     * Reloads the camera list on every call. The options are "all" plus one entry per camera, and
     * each one sets camFilter, relabels the last chip in the row and rebuilds the list.
     */
    private fun pickCamera(row: LinearLayout) {
        val cams = CameraStore.load(this)
        val items = ArrayList<Pair<String, () -> Unit>>()
        items.add(L.t("Toutes") to {
            camFilter = ""
            (row.getChildAt(row.childCount - 1) as TextView).text = "${L.t("Caméra")} : ${L.t("Toutes")}"
            build()
        })
        for (c in cams) items.add(c.name to {
            camFilter = c.id
            (row.getChildAt(row.childCount - 1) as TextView).text = "${L.t("Caméra")} : ${c.name}"
            build()
        })
        Ui.options(this, L.t("Caméra"), items)
    }

    /**
     * OFFLINE entries are never listed. After that, the camera filter and then the kind filter
     * must both pass.
     */
    private fun matches(e: EventEntry): Boolean {
        if (e.kindNow == EvKind.OFFLINE) return false
        if (camFilter.isNotEmpty() && e.camId != camFilter) return false
        val f = kindFilter ?: return true
        // « Mouvement » regroupe tout ce qui n'est ni personne, ni véhicule, ni animal.
        return if (f == EvKind.MOTION) e.kindNow != EvKind.PERSON && e.kindNow != EvKind.VEHICLE && e.kindNow != EvKind.ANIMAL
        else e.kindNow == f
    }

    /**
     * The selected id is saved before the views are removed so that the same event's card can take
     * focus again after a filter change. The strip gets the whole filtered list, but at most 200
     * cards are created.
     */
    private fun build() {
        val selId = current?.id
        listCol.removeAllViews()
        val all = EventLog.all(this).filter { matches(it) }
        // Counts across every filtered entry, not just the 200 that get cards.
        val today = all.count { isToday(it.time) }
        countTv.text = "${L.t("Aujourd'hui")} · ${L.f("%d détection(s)", today)}  ·  ${L.f("%d au total", all.size)}"
        strip.events = all; strip.invalidate()
        if (all.isEmpty()) {
            listCol.addView(Ui2.text(this, 16f, 0xB3F2F2F7.toInt()).apply {
                text = L.t("Aucune détection pour le moment.\nActivez les alertes vidéo dans ⚙ Paramètres → Alertes vidéo.")
                setPadding(dp(8f), dp(40f), 0, 0)
            })
            // Clears the selection and the preview so the play and live actions have no event left
            // to open.
            current = null; strip.current = null; preview.setImageDrawable(null); previewTitle.text = ""
            playBtn?.requestFocus()
            return
        }
        var lastDay = ""; var firstCard: View? = null
        // A day header is added whenever the day label differs from the previous entry's label.
        // Entries of one day that are separated by another day's entries therefore get a second
        // header.
        for (e in all.take(200)) {
            val day = dayLabel(e.time)
            if (day != lastDay) {
                lastDay = day
                listCol.addView(Ui2.text(this, 12f, 0xB3F2F2F7.toInt(), 600).apply {
                    text = day.uppercase(); letterSpacing = 0.06f
                    setPadding(dp(6f), dp(12f), 0, dp(8f))
                })
            }
            val card = eventRow(e)
            listCol.addView(card, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10f) })
            // Ends as the card of the previously selected id if that event is still among the
            // rendered cards; otherwise it is the first card.
            if (firstCard == null || e.id == selId) firstCard = card
        }
        // Gives focus to that card; the callback passed to Ui2.focusable in eventRow calls select
        // when foc is true.
        firstCard?.requestFocus()
    }

    /**
     * Builds one card tagged with the event id. The thumbnail is the first name in e.thumbs
     * decoded at a quarter of its size, and the title appends the count when it exceeds 1, e.g.
     * count 3 gives camName followed by "  ×3".
     */
    private fun eventRow(e: EventEntry): View {
        val card = FrameLayout(this).apply {
            background = Ui2.glass(this@Events2Activity, 1, 16f)
            clipToOutline = true; outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
            tag = e.id
        }
        val inner = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(8f), dp(8f), dp(14f), dp(8f))
        }
        card.addView(inner, FrameLayout.LayoutParams(-1, -2))

        val thumb = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = GradientDrawable().apply { setColor(0xFF141417.toInt()); cornerRadius = dp(8f).toFloat() }
            clipToOutline = true; outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
        }
        e.thumbs.firstOrNull()?.let { name ->
            val f = java.io.File(EventLog.thumbDir(this), name)
            if (f.exists()) BitmapFactory.decodeFile(f.absolutePath, BitmapFactory.Options().apply { inSampleSize = 4 })?.let(thumb::setImageBitmap)
        }
        inner.addView(thumb, LinearLayout.LayoutParams(dp(84f), dp(48f)).apply { marginEnd = dp(12f) })

        val mid = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        mid.addView(Ui2.kindBadge(this, e.kindNow), LinearLayout.LayoutParams(-2, -2))
        mid.addView(Ui2.text(this, 16f, 0xFFF2F2F7.toInt(), 600).apply {
            text = e.camName + if (e.count > 1) "  ×${e.count}" else ""
            isSingleLine = true; ellipsize = TextUtils.TruncateAt.END
            setPadding(0, dp(4f), 0, 0)
        })
        inner.addView(mid, LinearLayout.LayoutParams(0, -2, 1f))
        inner.addView(Ui2.text(this, 18f, 0xFFF2F2F7.toInt(), 600).apply {
            text = java.text.SimpleDateFormat("HH:mm", Locale.US).format(java.util.Date(e.time))
        })

        // Liseré couleur du type, côté fin
        card.addView(View(this).apply { setBackgroundColor(Ui2.kindColor(e.kindNow)) },
            FrameLayout.LayoutParams(dp(4f), -1, Gravity.END).apply { setMargins(0, dp(10f), 0, dp(10f)) })
        // The red dot appears only while e.seen is false. It disappears once build recreates the
        // card after the entry is marked seen, as the menu action does.
        if (!e.seen) card.addView(View(this).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xFFFF453A.toInt()) }
        }, FrameLayout.LayoutParams(dp(8f), dp(8f), Gravity.TOP or Gravity.END).apply { setMargins(0, dp(8f), dp(12f), 0) })

        // Gaining focus selects the event, and the glass level switches between 3 when focused and
        // 1 otherwise.
        Ui2.focusable(card, 1.03f, 16f) { foc ->
            if (foc) select(e)
            card.background = Ui2.glass(this, if (foc) 3 else 1, 16f)
        }
        // A click prefers the recording. The long-click listener returns true so the press is
        // consumed after the menu opens.
        card.setOnClickListener { open(e, true) }
        card.setOnLongClickListener { menu(e); true }
        return card
    }

    /**
     * Shows thumbs[0]. If there are more thumbnails, a runnable reposts itself every 700 ms and
     * wraps k with a modulo, so three thumbs display 0, 1, 2, 0 and so on.
     */
    private fun select(e: EventEntry) {
        current = e
        strip.current = e; strip.invalidate()
        previewTitle.text = "${SimpleDateFormat("HH:mm:ss", Locale.US).format(java.util.Date(e.time))} · ${e.camName}  ·  ${L.t(e.kindNow.fr).uppercase()}"
        // Fait défiler les vignettes de l'événement toutes les 700 ms.
        val thumbs = e.thumbs
        // Cancels the previous event's loop before a new one starts. The identity check inside run
        // also stops a loop whose event is no longer current.
        handler.removeCallbacksAndMessages("anim")
        if (thumbs.isEmpty()) { preview.setImageDrawable(null); return }
        loadThumb(thumbs[0])
        if (thumbs.size > 1) {
            var k = 0
            handler.postAtTime(object : Runnable {
                override fun run() {
                    if (current !== e) return
                    k = (k + 1) % thumbs.size
                    loadThumb(thumbs[k])
                    handler.postAtTime(this, "anim", SystemClock.uptimeMillis() + 700)
                }
            }, "anim", SystemClock.uptimeMillis() + 700)
        }
        // The label follows the same priority as open's branches: a camera that supports playback
        // first, then a non-empty clip, otherwise live view.
        val cam = CameraStore.load(this).firstOrNull { it.id == e.camId }
        playBtn?.text = "▶  ${L.t(when {
            cam?.supportsPlayback == true -> "Lire l'enregistrement"
            e.clip.isNotEmpty() -> "Lire le clip"
            else -> "Voir en direct"
        })}"
    }

    /**
     * Decodes at full size. A missing file or a failed decode leaves the previous image on screen.
     */
    private fun loadThumb(name: String) {
        val f = java.io.File(EventLog.thumbDir(this), name)
        if (f.exists()) BitmapFactory.decodeFile(f.absolutePath, BitmapFactory.Options().apply { inSampleSize = 1 })?.let { preview.setImageBitmap(it) }
    }

    /**
     * Marks the event seen, then chooses a target. With preferRecording and a playback-capable
     * camera, PlaybackActivity starts 10 s before the event, e.g. an event at T ms gives start = T
     * - 10000. With a clip instead, the clip player opens. Otherwise the live player opens at the
     * camera's index in CameraStore's list. If the camera is gone and no earlier branch applies,
     * nothing is started.
     */
    private fun open(e: EventEntry, preferRecording: Boolean) {
        EventLog.markSeen(this, e.id)
        val cams = CameraStore.load(this)
        val idx = cams.indexOfFirst { it.id == e.camId }
        val cam = cams.getOrNull(idx)
        when {
            preferRecording && cam?.supportsPlayback == true ->
                startActivity(Intent(this, PlaybackActivity::class.java)
                    .putExtra("id", cam.id).putExtra("start", e.time - 10_000L))
            preferRecording && e.clip.isNotEmpty() ->
                startActivity(Intent(this, ClipPlayerActivity::class.java)
                    .putExtra("name", e.clip)
                    .putExtra("title", "${e.camName} · ${SimpleDateFormat("HH:mm:ss", Locale.US).format(java.util.Date(e.time))}"))
            idx >= 0 -> startActivity(Intent(this, PlayerActivity::class.java).putExtra("index", idx))
        }
    }

    /**
     * The title joins the camera name and the HH:mm time. "Marquer comme vu" rebuilds the list so
     * the unseen dot goes away.
     */
    private fun menu(e: EventEntry) {
        val items = ArrayList<Pair<String, () -> Unit>>()
        items.add(L.t("Lire l'enregistrement") to { open(e, true) })
        items.add(L.t("Voir en direct") to { open(e, false) })
        items.add(L.t("Marquer comme vu") to { EventLog.markSeen(this, e.id); build() })
        items.add(L.t("Tout effacer") to { confirmClear() })
        Ui.options(this, "${e.camName} · ${SimpleDateFormat("HH:mm", Locale.US).format(java.util.Date(e.time))}", items)
    }

    /**
     * The callback acts only when which is 1, the position of the second label in the array.
     * Clearing the log is followed by build, which then shows the empty-state text.
     */
    private fun confirmClear() {
        Ui.choose(this, L.t("Effacer tous les événements ?"), arrayOf(L.t("Annuler"), L.t("Tout effacer"))) { which ->
            if (which == 1) { EventLog.clear(this); build() }
        }
    }

    /**
     * Both DAY_OF_YEAR and YEAR are compared.
     */
    private fun isToday(t: Long): Boolean {
        val c = Calendar.getInstance(); val now = c.get(Calendar.DAY_OF_YEAR); val year = c.get(Calendar.YEAR)
        c.timeInMillis = t
        return c.get(Calendar.DAY_OF_YEAR) == now && c.get(Calendar.YEAR) == year
    }

    /**
     * "Yesterday" is found by subtracting one day and reading the year after that step. On January
     * 1 this gives December 31 of the previous year, so the year comparison still holds. Older
     * dates use the pattern EEEE d MMMM with L.locale.
     */
    private fun dayLabel(t: Long): String {
        if (isToday(t)) return L.t("Aujourd'hui")
        val c = Calendar.getInstance(); c.add(Calendar.DAY_OF_YEAR, -1)
        val yesterday = c.get(Calendar.DAY_OF_YEAR); val year = c.get(Calendar.YEAR)
        c.timeInMillis = t
        return if (c.get(Calendar.DAY_OF_YEAR) == yesterday && c.get(Calendar.YEAR) == year) L.t("Hier")
        else SimpleDateFormat("EEEE d MMMM", L.locale).format(java.util.Date(t))
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The menu key is consumed even when current is null, and in that case nothing opens.
        if (keyCode == KeyEvent.KEYCODE_MENU) { current?.let { menu(it) }; return true }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        // A null token removes every callback and message, including the "anim" slideshow
        // runnable.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /** Frise 24 h : heures légères, ticks colorés par type, curseur de sélection. */
    private inner class Timeline(ctx: Context) : View(ctx) {
        /**
         * build assigns events and select assigns current, and both call invalidate afterwards
         * because setting these fields does not redraw the view.
         */
        var events: List<EventEntry> = emptyList()
        var current: EventEntry? = null
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        init { background = Ui2.glass(ctx, 1, 12f) }
        override fun onDraw(c: Canvas) {
            super.onDraw(c)
            val now = System.currentTimeMillis()
            // The strip covers the 24 hours that end at the moment of drawing, so ticks drift left
            // over time even without new data.
            val start = now - 24 * 3600_000L
            val lx = dp(12f).toFloat(); val rx = width - dp(12f).toFloat()
            val top = dp(8f).toFloat(); val bot = height - dp(14f).toFloat()
            p.textSize = dp(9f).toFloat(); p.color = 0x80F2F2F7.toInt(); p.textAlign = Paint.Align.CENTER
            // h takes the values 0, 4, 8 up to 24, which gives seven labels; the leftmost shows
            // the hour of the time 24 hours ago.
            for (h in 0..24 step 4) {
                val x = lx + (rx - lx) * (h.toFloat() / 24f)
                c.drawText(hourLabel(start + h * 3600_000L), x, height - dp(3f).toFloat(), p)
            }
            for (e in events) {
                // Maps time to a fraction of the window; an event 6 h old gives f = 18/24 = 0.75
                // and lands three quarters of the way from lx to rx.
                val f = (e.time - start).toFloat() / (now - start)
                // Entries older than 24 hours, or later than now, fall outside 0 to 1 and are
                // skipped.
                if (f !in 0f..1f) continue
                val x = lx + (rx - lx) * f
                p.color = Ui2.kindColor(e.kindNow); p.strokeWidth = dp(2f).toFloat()
                c.drawLine(x, top, x, bot, p)
            }
            // The cursor is drawn last, wider than the ticks and extending 3 dp past them, so it
            // stays visible on top of a tick at the same x.
            current?.let { e ->
                val f = (e.time - start).toFloat() / (now - start)
                if (f in 0f..1f) {
                    val x = lx + (rx - lx) * f
                    p.color = 0xFFF2F2F7.toInt(); p.strokeWidth = dp(3f).toFloat()
                    c.drawLine(x, top - dp(3f), x, bot + dp(3f), p)
                }
            }
        }
        /**
         * The pattern writes the hour followed by a literal h, e.g. 14:37 is shown as "14h".
         */
        private fun hourLabel(t: Long): String = SimpleDateFormat("HH'h'", Locale.US).format(java.util.Date(t))
    }
}
