/*
 * Shows a diagnostics and settings page for the box (screen, storage use, SD cards, alert videos,
 * sub-stream tuning), and hosts a full-screen capacity test that opens camera streams one by one.
 * onCreate builds a ScrollView around the single `body` container, and render rebuilds `body` from
 * scratch. Background work (StorageUse, CamStorage, StreamTuner) runs on plain threads and posts
 * back through `handler`. Those posts redraw only while `test` is null and the activity is not
 * finishing. startTest swaps the content view to the Tester's root, and the Tester's callback
 * leads to finishTest, which reattaches `body`, stores the measurement through BoxCaps and calls
 * propose.
 */
package com.pelvitra.camview.cap

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.pelvitra.camview.Backup
import com.pelvitra.camview.BaseActivity
import com.pelvitra.camview.CamPlayer
import com.pelvitra.camview.Camera
import com.pelvitra.camview.CameraStore
import com.pelvitra.camview.Diag
import com.pelvitra.camview.L
import com.pelvitra.camview.Lock
import com.pelvitra.camview.ScreenInfo
import com.pelvitra.camview.SideNav
import com.pelvitra.camview.StorageUse
import com.pelvitra.camview.Ui
import com.pelvitra.camview.VideoTextureView
import com.pelvitra.camview.WizardActivity
import com.pelvitra.camview.events.ClipParts
import com.pelvitra.camview.events.Clips
import com.pelvitra.camview.profile.BenchActivity
import com.pelvitra.camview.profile.BoxProfile
import com.pelvitra.camview.rec.RecordingsActivity
import java.util.ArrayList

/**
 * Test de capacité : on ouvre les caméras une par une (flux secondaire d'abord, puis le flux
 * principal sur 4 caméras au plus), on les laisse décoder quelques secondes, puis on compare les
 * images entrantes aux images réellement affichées. La montée s'arrête quand des images se perdent
 * (sous les 3/4 de l'entrée), quand la mémoire de la box manque ou quand le décodeur refuse un flux.
 * L'écran de test prend tout l'écran ; RETOUR l'annule.
 */
class CapacityActivity : BaseActivity() {

    /**
     * The one vertical container every section appends to; render empties it, and finishTest moves
     * it into a fresh ScrollView after a test.
     */
    private lateinit var body: LinearLayout
    /**
     * Main-looper handler that brings results from worker threads back to the UI thread before any
     * view is touched.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Non-null exactly while a Tester owns the window; the redraw callbacks check it so a late
     * result never replaces the test screen with the page.
     */
    private var test: Tester? = null

    /**
     * Keeps more than one StorageUse computation from being started by this activity; set before
     * the thread starts and cleared on the worker thread, hence volatile.
     */
    @Volatile private var usageBusy = false
    /**
     * Computes storage use on a worker thread, then redraws through the handler. A call made while
     * one is already running returns at once, and the running one's redraw covers it.
     */
    fun refreshUsage() {
        if (usageBusy) return
        usageBusy = true
        Thread {
            // Any exception counts as a failed computation, so usageSection keeps reading whatever
            // StorageUse.last held before.
            val ok = try { StorageUse.compute(this); true } catch (_: Exception) { false }
            // Cleared before the post, so a render triggered by that post can start a new
            // computation if it still finds no result.
            usageBusy = false
            // No redraw after a failed computation, while the test screen holds the window or
            // while the activity is closing.
            handler.post { if (ok && test == null && !isFinishing) render() }
        }.start()
    }

    /**
     * Builds the page shell and draws it at once from cached data, then starts the SD card
     * reading, and may schedule the capacity test.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before render, because the layout direction and every label below are read
        // through L.
        L.load(this)
        val scroll = ScrollView(this).apply {
            setBackgroundColor(SideNav.PAGE); isFillViewport = true
        }
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(56), dp(26), dp(56), dp(30))
        }
        scroll.addView(body)
        // Sens de lecture selon la langue choisie
        scroll.layoutDirection = if (L.rtl)
            android.util.LayoutDirection.RTL else android.util.LayoutDirection.LTR
        setContentView(scroll)
        // This first draw uses whatever CamStorage and StorageUse already hold; the storage
        // section shows a reading message while CamStorage is busy and has nothing yet.
        render()
        // Relit les cartes SD en arrière-plan, puis redessine la page
        CamStorage.refresh(this) {
            handler.post { if (test == null && !isFinishing) render() }
        }
        // EXTRA_RUN is set by launch(); the test is posted 600 ms later, so it starts after
        // onCreate has finished and the page has been set as content.
        if (intent.getBooleanExtra(EXTRA_RUN, false)) {
            handler.postDelayed({ startTest() }, 600)
        }
    }

    /**
     * Coming back from another page (wizard, bench, recordings), the page is redrawn and storage
     * use recomputed, unless a test is on screen.
     */
    override fun onRestart() { super.onRestart(); if (test == null) { render(); refreshUsage() } }

    /**
     * Any running test is cancelled (players released) and the page restored without saving a
     * result; `test` is cleared first so the render inside finishTest is not treated as test-time.
     */
    override fun onStop() {
        test?.let { it.cancel(); test = null; finishTest(null) }          // jamais de player qui chauffe hors écran
        super.onStop()
    }

    /**
     * Converts dp to pixels, truncating: with density 1.5, dp(56) gives 84.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /** Rend la page dans le conteneur déjà en place (appelé aussi quand on revient du test). */
    fun render() {
        // Every section only appends, so the container must be emptied first or a redraw would
        // duplicate the whole page.
        body.removeAllViews()
        // Bilan métrique en tête de page
        val firstReport = Report.build(this, body, false)

        // Type d'écran détecté
        val si = ScreenInfo.get(this)
        // One line with the screen class, the output resolution and the interface resolution, all
        // from ScreenInfo.
        row(body, L.t("Écran détecté"),
            "${si.cls} · " + L.t("sortie") + " ${si.outW}×${si.outH} · " + L.t("interface") + " ${si.uiW}×${si.uiH}")

        section(L.t("Vérification"))
        // Kept in a variable because it is the fallback focus target when the report gives none.
        val verifyRow = row(body, "▶  " + L.t("Lancer le test réel (1 à 2 min)"),
             L.t("Recommandé après l'ajout de caméras")) { startTest() }

        // Rejouer l'assistant d'installation
        run {
            // A null profile means the bench has never run, which selects the "not yet measured"
            // caption.
            val p = BoxProfile.load(this)
            row(body, "⟲  " + L.t("Relancer l'assistant d'installation"),
                L.t("Après l'ajout ou le changement de caméras"),
                onClick = {
                startActivity(Intent(this, WizardActivity::class.java))
            })
            // Banc d'essai de la box
            row(body, "▶  " + L.t("Analyser la box (banc d'essai, 2 min au plus)"),
                if (p == null) L.t("Pas encore mesurée")
                else p.summary(),
                onClick = {
                startActivity(Intent(this, BenchActivity::class.java))
            })
        }

        // Vérification automatique ou manuelle
        row(body, L.t("Vérification"),
            L.t(if (BoxCaps.autoMode(this))
                "Automatique (après chaque changement de caméras)"
            else "Manuelle (à la demande)")) {
            // Flips the stored mode and redraws, so the caption shows the new state.
            BoxCaps.setAutoMode(this, !BoxCaps.autoMode(this)); render()
        }

        // Vues de la mosaïque limitées : OK pour tout réactiver
        val cap = BoxCaps.maxView(this)
        // A stored limit of 0 means no limit, so this row appears only when views are capped; its
        // click clears the limit and the dismissed camera signature, then redraws.
        if (cap > 0) {
            row(body, L.t("Vues de la mosaïque"),
                L.f("Limitées à %d cases — OK pour tout réactiver", cap)) {
                BoxCaps.setMaxView(this, 0); BoxCaps.setDismissed(this, ""); render()
            }
        }

        // Place utilisée par GraviCam dans la box (calculée en arrière-plan)
        usageSection()
        // Vidéos des alertes
        clipsSection()
        // État des cartes SD (Dahua / Hikvision)
        storageSection()

        // Optimisation des sous-flux pour la mosaïque
        tunerSection()
        (firstReport ?: verifyRow).requestFocus()
    }

    /**
     * Section heading; the 22 dp top padding is what separates one section from the previous one.
     */
    private fun section(s: String) { body.addView(tv(20f, 0xFFFFFFFF.toInt(), true).apply { text = s; setPadding(dp(4), dp(22), 0, dp(8)) }) }
    private fun tv(sp: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
        textSize = sp; setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    /**
     * Thin wrapper over Report.row with a grey default colour; the click handler is optional, and
     * the returned view is what render can focus.
     */
    private fun row(parent: LinearLayout, l: String, r: String, color: Int = 0xFFA1A1A6.toInt(), onClick: (() -> Unit)? = null) =
        Report.row(this, parent, l, r, color, onClick)

    /* ── Espace de stockage utilisé par GraviCam ── */

    private fun usageSection() {
        // Reads only the cached StorageUse.last. With no result yet, it shows a placeholder and
        // starts refreshUsage, whose post later redraws with the real figures.
        val u = StorageUse.last
        val mb = StorageUse::mb
        section(if (u == null) L.t("Place utilisée par GraviCam dans la box") else "${L.t("Place utilisée par GraviCam dans la box")} : " + mb(u.total))
        if (u == null) {
            val calc = TextView(this).apply {
                textSize = 15f; setTextColor(0xFFA1A1A6.toInt()); text = L.t("Calcul…"); setPadding(dp(18), dp(4), 0, dp(6)); }
            body.addView(calc)
            // Returns after the placeholder; if a computation is already running, refreshUsage
            // does nothing and the running one triggers the redraw.
            refreshUsage(); return
        }

        // Légende qui rappelle ce que mesure la valeur de la section
        body.addView(TextView(this).apply {
            textSize = 14f; setTextColor(0xFFA1A1A6.toInt())
            val p = L.t("C'est ce qu'Android affiche dans « Espace de stockage utilisé »."); val f = L.t("Mémoire libre de la box")
            text = "$p $f : " + mb(u.freeBytes) + "."
            setPadding(dp(18), 0, dp(18), dp(8))
        })

        // Barre empilée proportionnelle
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            background = GradientDrawable().apply { setColor(0xFF2B2C32.toInt()); cornerRadius = dp(5).toFloat() }
            // Clipping to the rounded background makes the coloured segments follow the bar's
            // rounded corners.
            clipToOutline = true; outlineProvider = ViewOutlineProvider.BACKGROUND
        }
        // At least 1 so the share below never divides by zero when nothing is used.
        val total = maxOf(1L, u.total)
        for (part in u.parts) {
            // Empty parts get no segment in the bar but still get a legend entry below.
            if (part.bytes <= 0) continue
            bar.addView(View(this).apply { setBackgroundColor(part.color) },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (part.bytes.toDouble() / total).toFloat().coerceAtLeast(0.004f)))
        }
        body.addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(10)).apply {
            setMargins(dp(18), dp(2), dp(18), dp(10)) })

        // Légende : une pastille colorée nominative par poste, en deux colonnes
        val legend = GridLayout(this).apply {
            columnCount = 2 }
        // Each legend item is a 12 dp colour dot, a fixed 230 dp name and a fixed 90 dp
        // right-aligned size, so sizes line up across rows.
        for (part in u.parts) {
            val item = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(3), dp(30), dp(3)) }
            item.addView(View(this).apply {
                background = GradientDrawable().apply { setColor(part.color); cornerRadius = dp(3).toFloat() }
            }, LinearLayout.LayoutParams(dp(12), dp(12)).apply { marginEnd = dp(10) })
            item.addView(tv(15f, 0xFFD5D6DB.toInt()).apply { text = L.t(part.name) },
                LinearLayout.LayoutParams(dp(230), LinearLayout.LayoutParams.WRAP_CONTENT))
            item.addView(tv(15f, 0xFFFFFFFF.toInt(), true).apply { text = mb(part.bytes); gravity = Gravity.END },
                LinearLayout.LayoutParams(dp(90), LinearLayout.LayoutParams.WRAP_CONTENT))
            legend.addView(item)
        }
        body.addView(legend, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            setMargins(dp(18), 0, dp(18), dp(6)) })

        body.addView(tv(13f, 0xFF8E8E93.toInt()).apply {
            text = "⚠ " + L.t("« Effacer les données » d'Android efface aussi les caméras et les réglages : faites d'abord une sauvegarde.")
            setPadding(dp(18), dp(4), dp(18), 0)
        })
    }

    /* ── État des cartes SD (Dahua / Hikvision) ── */

    private fun storageSection() {
        // Reads CamStorage.last as cached; a redraw after the refresh callback shows fresh data.
        section(L.t("Cartes SD et enregistreurs"))
        val devices = CamStorage.last
        // While reading with an empty list, a waiting message is shown; while reading with an
        // earlier list, that list is shown as it is.
        if (CamStorage.busy && devices.isEmpty()) {
            body.addView(tv(15f, 0xFFA1A1A6.toInt()).apply { text = L.t("Lecture des cartes SD et des enregistreurs…")
                setPadding(dp(18), dp(6), 0, dp(6)) })
        } else if (devices.isEmpty()) {
            body.addView(tv(15f, 0xFFA1A1A6.toInt()).apply { text = L.t("Aucune caméra Dahua ou Hikvision : l'état des cartes SD n'est pas disponible.")
                setPadding(dp(18), dp(6), 0, dp(6)) })
        }
        for (d in devices) {
            val title = L.t(if (d.recorder) "Disque de l'enregistreur" else "Carte SD")
            // Order matters: an error wins over any state, then "absent", then "inconnu", then any
            // other non-"ok" state; only "ok" shows sizes, in green.
            val (line, color) = when {
                d.error != null -> (L.t("Injoignable") + " (${d.error})") to 0xFFFF6B66.toInt()
                d.state == "absent" -> (L.t(if (d.recorder) "Aucun disque" else "Pas de carte SD")) to 0xFFFF6B66.toInt()
                d.state == "inconnu" -> (L.t("Information non fournie par la caméra")) to 0xFFA1A1A6.toInt()
                d.state != "ok" -> ("$title : " + L.t("erreur") + " (${d.state})") to 0xFFFF6B66.toInt()
                else -> {
                    // Autonomy in days is shown only when the device reports a positive bitrate.
                    val autonomy = if (d.kbps > 0)
                        " · ≈ ${days(d.daysContinuous)} " + L.t("en continu") + " / ≈ ${days(d.daysEvents)} " + L.t("sur détection") else ""
                    ("$title ${gb(d.totalGb)} · ${gb(d.freeGb)} " + L.t("libres") + autonomy) to 0xFF34C759.toInt()
                }
            }
            // Only streams with a positive bitrate are listed, joined with three spaces on one
            // line.
            val streams = d.streams.filter { it.kbps > 0 }
                .joinToString("   ", transform = StorageStreamLine)
            row(body, (if (d.recorder) "▤  " else "◉  ") + "${d.name}  ·  ${d.host}", line, color) {
                AlertDialog.Builder(this, com.pelvitra.camview.R.style.CamDialog)
                    .setTitle(d.name)
                    .setMessage(buildString {
                        append(line)
                        // In the dialog, the three-space separator is turned into newlines so each
                        // stream gets its own line.
                        append(if (streams.isNotEmpty()) "\n\n" + streams.replace("   ", "\n") else "")
                        append("\n\n").append(L.t("Jours estimés selon le débit réglé dans la caméra. « Sur détection » suppose environ 30 % du temps enregistré."))
                    })
                    .setPositiveButton(L.t("OK"), null).show()
            }
        }
        // Starts a new read, then redraws at once so the page reflects CamStorage's state while
        // reading; the callback redraws again when it finishes.
        row(body, "↻  " + L.t("Relire les cartes SD et enregistreurs"), "") {
            CamStorage.refresh(this) { handler.post { if (test == null && !isFinishing) render() } }
            render()
        }
    }

    /**
     * Formats megabytes: 500 gives "500 Mo", 2048 gives "2 Go", and 1536 gives "1.5 Go" (decimal
     * mark per the default locale); exact multiples of 1024 get no decimals.
     */
    fun size(mb: Long) = if (mb >= 1024) "${if (mb % 1024 == 0L) "${mb / 1024}" else String.format("%.1f", mb / 1024.0)} ${L.t("Go")}" else "$mb ${L.t("Mo")}"

    /** Vidéos des alertes : lien vers les enregistrements, avec le nombre de vidéos et leur place. */
    private fun clipsSection() {
        // Shows only a count and total size here; the row opens RecordingsActivity with the "tab"
        // extra set to 3.
        section(L.t("Vidéos des alertes"))
        val u = Clips.usage(this)
        row(body, "▶  " + L.t("Vidéos des alertes et enregistrement continu"),
            L.t("Gérer dans Enregistrements ›") + " — " + L.f("%d vidéos", u.count) + ", ${size(u.usedMb)}",
            onClick = { startActivity(Intent(this, RecordingsActivity::class.java).putExtra("tab", 3)) })
    }

    private fun clipsSectionOld() {
        // Builds the detailed alert-video controls: storage target, reserved space, per-camera
        // share, deletion, trigger and quality.
        section(L.t("Vidéos des alertes"))
        val u = Clips.usage(this)
        val mb = StorageUse::mb
        val tgt = Clips.target(this)
        // Target 1 is box memory, 2 is USB storage, and any other value means automatic.
        val support = when (tgt) {
            1 -> L.t("Mémoire de la box")
            2 -> L.t("Clé USB / disque externe")
            else -> L.t("Automatique (USB si branché)")
        }
        // The USB label is added only when videos are on USB and Clips.dir returns a directory.
        val usbName = if (u.onUsb) Clips.dir(this)?.let { " « " + Backup.usbLabel(this, it) + " »" } ?: "" else ""
        // In automatic mode, the text shows where videos actually go; in a fixed mode, only the
        // USB name is appended, when on USB.
        val label = when {
            Clips.target(this) == 0 ->
                " → " + (if (u.onUsb) L.t("clé USB") + usbName else L.t("box"))
            !u.onUsb -> ""
            else -> usbName
        }
        // Red when USB is the chosen target but no USB device is present.
        row(body, "🔌  " + L.t("Support"),
            support + label + " — " + L.f("%d vidéos", u.count) + ", ${size(u.usedMb)}, ${size(u.freeMb)} " + L.t("libres"),
            color = if (!u.usbPresent && Clips.target(this) == 2) 0xFFFF6B66.toInt() else 0xFFA1A1A6.toInt(),
            onClick = {
                Clips.setTarget(this, (Clips.target(this) + 1) % 3)
                Diag.log("Vidéos des alertes : support « ${listOf("automatique", "box", "clé USB")[Clips.target(this)]} »")
                render()
            })

        if (u.onUsb) {
            // Place possible sur la clé : espace libre + vidéos déjà présentes, moins une marge de 400 Mo
            val fq = Clips.usbQuotaMb(this)
            val kplus = ClipParts.capMb(this)
            // Only used in the log line below, to record the limit in force before the change.
            val cap = if (fq > 0) maxOf(kplus, fq) else kplus
            val free = Clips.dir(this)?.usableSpace ?: 0L
            // Room the key could hold: free MB plus MB already used by videos, minus a 400 MB
            // margin. For example, 10 240 MB free and 2 000 MB used give 11 840 MB.
            val reprendre = free / 1048576 + u.usedMb - 400
            row(body, "▤  " + L.t("Place réservée sur la clé USB"),
                "${if (fq <= 0) L.t("Toute la clé") + " (${size(reprendre.coerceAtLeast(0))})" else size(fq)} · " + L.t("les plus anciennes s'effacent"),
                onClick = {
                    val next = Clips.USB_QUOTA_CHOICES.firstOrNull { it > fq && it <= reprendre } ?: 0L
                    Clips.setUsbQuotaMb(this, next)
                    // Place réservée réduite : on élague tout de suite, dans un thread dédié
                    if (next != 0L && (fq == 0L || next < fq)) Thread {
                        try { Clips.trim(this) } catch (_: Exception) {}
                        refreshUsage()
                    }.start()
                    Diag.log("Vidéos des alertes : place réservée sur la clé USB ${if (next == 0L) "toute la clé" else size(next)} (place possible ${reprendre} Mo, avant $cap Mo)")
                    render()
                })
        } else {
            // Vidéos de la box : place réservée dans la mémoire de la box
            val boxRoom = Clips.boxRoomMb(this)
            val quota = Clips.quotaMb(this)
            // A warning is appended, and the row turns red, when the reserved quota exceeds the
            // room the box reports.
            val per = if (quota > boxRoom) "\u26A0 " + L.t("place libre insuffisante") + " (" + size(boxRoom) + ")" else ""
            // Rough count of videos the quota holds: 2 048 MB with an 8 MB estimate gives 256.
            val cnt = (quota / Clips.clipMbEstimate(this)).toInt()
            row(body, "▤  " + L.t("Place réservée dans la mémoire de la box"),
                "${size(quota)} · " + L.f("environ %d vidéos", cnt) + " · " + L.t("les plus anciennes s'effacent") + (if (per.isNotEmpty()) " · $per" else ""),
                color = if (quota > boxRoom) 0xFFFF6B66.toInt() else 0xFFA1A1A6.toInt(),
                onClick = RetainQuota(quota, this, boxRoom))
        }

        // Gestion du disque : part de chaque caméra qui enregistre
        val cams = CameraStore.load(this).filter { it.enabled }
        val shares = ClipParts.shares(this, cams)
        val ordered = ClipParts.ordered(this, cams)
        val recCount = cams.count { ClipParts.rec(this, it.id) }
        val split = when {
            cams.isEmpty() -> L.t("Aucune caméra.")
            else -> L.f("%d caméra(s) enregistrent", recCount) + " · " + ordered.filter { ClipParts.rec(this, it.id) }.take(3).joinToString(" · ") { "${if (ClipParts.star(this, it.id)) "★ " else ""}${it.name} ${shares[it.id] ?: 0} %" } + (if (recCount > 3) " …" else "")
        }
        row(body, "◧  " + L.t("Gestion du disque (part par caméra)"), split, onClick = {
            startActivity(Intent(this, DiskActivity::class.java))
        })

        // Effacer les vidéos des événements de la box (celles de la clé USB restent)
        val boxVideos = StorageUse.last?.clipCount ?: 0
        if (boxVideos > 0 || (u.count > 0 && !u.onUsb)) {
            val last = StorageUse.last
            val part = last?.parts?.firstOrNull()
            // The size shown comes from the first StorageUse part; without StorageUse data, it
            // falls back to the used MB converted to bytes.
            val bytes = part?.bytes ?: u.usedMb * 1048576
            val count = last?.clipCount ?: u.count
            row(body, L.t("Effacer les vidéos des événements"),
                L.f("%d vidéos", count) + " · " + L.t("libère") + " ${mb(bytes)}",
                onClick = {
                AlertDialog.Builder(this, com.pelvitra.camview.R.style.CamDialog)
                    .setTitle(L.t("Effacer les vidéos des événements ?"))
                    .setMessage(L.f("%d vidéos", count) + " · " + mb(bytes) + "\n\n" + L.t("Les caméras, les réglages, les alertes et leurs images restent. Les vidéos sur la clé USB ne sont pas touchées."))
                    .setPositiveButton(L.t("Effacer")) { _, _ ->
                        Thread {
                            // Deletion runs off the UI thread and returns the number of files and
                            // bytes removed, which the toast reports.
                            val (dcount, dbytes) = StorageUse.clearBoxClips(this)
                            handler.post {
                                if (!isFinishing) {
                                    Toast.makeText(this, L.f("%d vidéos", dcount) + " " + L.t("effacées") + " · " + mb(dbytes), Toast.LENGTH_LONG).show()
                                    // Recomputes storage use, whose post redraws the page with the
                                    // freed space.
                                    refreshUsage()
                                }
                            }
                        }.start()
                    }
                    .setNegativeButton(L.t("Annuler"), null).show()
            })
        }

        // Déclenchement et qualité
        row(
            body, L.t("Vidéos des événements (sur la box)"),
            L.t(if (Clips.enabled(this)) "Activées" else "Désactivées") +
                    if (Clips.enabled(this)) " · ${Clips.seconds(this)} s · ${L.t(if (Clips.hd(this)) "FHD (flux principal)" else "standard (flux secondaire)")}" else ""
        ) { Clips.setEnabled(this, !Clips.enabled(this)); render() }
        // Quality and duration only matter while event videos are on, so those rows are hidden
        // otherwise.
        if (Clips.enabled(this)) {
            row(body, L.t("Qualité des vidéos"),
                L.t(if (Clips.hd(this)) "FHD (flux principal)" else "standard (flux secondaire)") +
                    if (Clips.hd(this)) " · " + L.t("si la box sait le relire, sinon flux secondaire") else "") {
                Clips.setHd(this, !Clips.hd(this)); render()
            }
            row(body, L.t("Durée d'une vidéo"), "${Clips.seconds(this)} s") {
                val opts = Clips.SECONDS_CHOICES
                // Moves to the next longer preset and wraps to the first after the longest.
                Clips.setSeconds(this, opts.firstOrNull { it > Clips.seconds(this) } ?: opts.first())
                render()
            }
        }
        body.addView(tv(13f, 0xFF8E8E93.toInt()).apply {
            text = L.t("Sans NVR : la carte SD de chaque caméra enregistre en continu ; la box garde seulement les vidéos courtes des détections. Pour un disque dur USB, préférez un SSD ou un hub USB alimenté. Formatez la clé en exFAT ou FAT32.")
            setPadding(dp(18), dp(10), dp(18), 0)
        })
    }

    /* ── Optimisation des sous-flux pour la mosaïque ── */

    private fun tunerSection() {
        // Every change in this section runs inside the callback given to Lock.require, not
        // directly in the click.
        section(L.t("Optimiser pour la mosaïque"))
        body.addView(TextView(this).apply {
            textSize = 13f; setTextColor(0xFF8E8E93.toInt())
            text = L.t("Pour afficher toutes vos caméras en direct, la box a besoin de sous-flux légers : peu d'images par seconde et une image clé par seconde. L'appli règle le sous-flux des caméras et enregistreurs (Dahua, Hikvision, ONVIF). Le flux principal (enregistrement, plein écran) n'est jamais modifié.")
            setPadding(dp(18), dp(2), dp(18), dp(8)) })
        row(body, L.t("Optimisation automatique"),
            L.t(if (StreamTuner.auto(this))
                "Activée : mesurée sur les images réellement affichées (baisse d'un cran en cas de pertes, remonte quand tout est propre)"
            else "Désactivée (recommandé) : chaque caméra garde sa cadence totale")) {
            // Verrou d'accès avant de changer le réglage
            Lock.require(this) {
                StreamTuner.setAuto(this, !StreamTuner.auto(this))
                render()
            }
        }
        // Choisir la vue, lire les sous-flux, proposer les réglages
        row(body, "⚙  " + L.t("Optimiser les sous-flux maintenant"),
            L.t("Choisir la vue : 4×4, 3×3 ou 2×2")) {
            Lock.require(this) {
                chooseTune()
            }
        }
        // Retour à la cadence maximale sur toutes les caméras
        row(body, "⇧  " + L.t("Remettre les sous-flux à la cadence maximale"),
            L.t("25 images/s sur toutes les caméras (Dahua, Hikvision, ONVIF)")) {
            Lock.require(this) {
                confirmMaxRate()
            }
        }
        // Remise en l'état si un réglage a déjà été appliqué
        if (StreamTuner.hasSaved(this)) {
            row(body, "↺  " + L.t("Annuler l'optimisation"),
                L.t("Remet les réglages d'origine des sous-flux")) {
                Lock.require(this) {
                    confirmRestore()
                }
            }
        }
    }

    /**
     * One progress dialog shared by scan, apply, restore and max-rate; progress creates it on
     * first use and afterwards only changes its message.
     */
    var busyDlg: AlertDialog? = null
    fun progress(msg: String) {
        // setMessage yields a non-null Unit when a dialog exists, so the builder branch runs only
        // when there is none.
        busyDlg?.setMessage(msg) ?: run {
            busyDlg = AlertDialog.Builder(this, com.pelvitra.camview.R.style.CamDialog)
                .setTitle(L.t("Optimiser pour la mosaïque")).setMessage(msg).setCancelable(false).show()
        }
    }
    /**
     * Exceptions from dismiss are swallowed, and the reference is cleared in every case so the
     * next progress call builds a new dialog.
     */
    private fun endProgress() { try { busyDlg?.dismiss() } catch (_: Exception) {}; busyDlg = null }

    fun chooseTune() {
        // Each VIEWS entry pairs a view name with its maximum frame rate; the chosen index selects
        // the rate handed to scanTune.
        val items = StreamTuner.VIEWS.map { L.f("Vue %1\$s — %2\$d images/s au plus", it.first, it.second) }.toTypedArray()
        Ui.choose(this, L.t("Optimiser pour la mosaïque"), items, L.t("Quelle vue utilisez-vous le plus ?")) { i ->
            scanTune(StreamTuner.VIEWS[i].second)
        }
    }

    /**
     * Reads the current sub-stream settings on a worker thread, then shows on the main thread what
     * would change; nothing is written to cameras until the user taps Apply.
     */
    private fun scanTune(fps: Int) {
        progress(L.t("Lecture des réglages des caméras…"))
        Thread {
            val devs = StreamTuner.scan(this)
            handler.post {
                endProgress()
                // If the activity is closing, the progress dialog is still dismissed but no result
                // dialog is shown.
                if (isFinishing) return@post
                val cams = devs.flatMap { it.items }
                val fails = devs.filter { it.error != null }
                val todo = StreamTuner.count(devs, fps)
                val msg = buildString {
                    if (devs.isEmpty()) append(L.t("Aucune caméra réglable dans l'appli (Ajax ne permet pas ce réglage)."))
                    else if (cams.isEmpty()) append(L.t("Ces appareils ne donnent pas accès au réglage du sous-flux."))
                    else {
                        // cams is non-empty in this branch, so minOf and maxOf cannot fail on an
                        // empty list.
                        append(L.f("%1\$d caméras lues (sous-flux actuel : %2\$d à %3\$d images/s).",
                            cams.size, cams.minOf { it.fps }, cams.maxOf { it.fps }))
                        append("\n\n")
                        if (todo == 0) append(L.f("Elles sont déjà réglées pour cette vue (%d images/s au plus, une image clé par seconde).", fps))
                        else append(L.f("%1\$d caméras seront réglées à %2\$d images/s au plus, avec une image clé par seconde. Le flux principal n'est pas touché. Vous pourrez annuler.", todo, fps))
                    }
                    if (fails.isNotEmpty()) {
                        append("\n\n").append(L.t("Non lus :")).append("\n")
                        // At most four unreadable devices are listed.
                        append(fails.take(4).joinToString("\n", transform = ScanTuneDeviceLine))
                    }
                }
                AlertDialog.Builder(this, com.pelvitra.camview.R.style.CamDialog)
                    .setTitle(L.t("Optimiser pour la mosaïque")).setMessage(msg).apply {
                        // Apply is offered only when at least one camera needs a change, and it
                        // reuses the devices from this scan instead of reading them again.
                        if (todo > 0) setPositiveButton(L.t("Appliquer")) { _, _ -> applyTune(devs, fps) }
                            .setNegativeButton(L.t("Annuler"), null)
                        else setPositiveButton(L.t("OK"), null)
                    }.show()
            }
        }.start()
    }

    private fun applyTune(devs: List<StreamTuner.Device>, fps: Int) {
        progress(L.t("Réglage des sous-flux…"))
        Thread {
            // Progress messages may come from the worker thread, so each one is moved to the UI
            // thread before touching the dialog.
            val res = StreamTuner.apply(this, devs, fps, { msg -> runOnUiThread { progress(msg) } })
            handler.post {
                endProgress()
                if (!isFinishing) showTuneResult(res, applied = true)
            }
        }.start()
    }

    fun confirmRestore() {
        AlertDialog.Builder(this, com.pelvitra.camview.R.style.CamDialog)
            .setTitle(L.t("Annuler l'optimisation"))
            .setMessage(L.t("Remettre les images par seconde et l'intervalle d'image clé d'origine sur les caméras modifiées ? L'optimisation automatique sera désactivée."))
            .setPositiveButton(L.t("Remettre")) { _, _ ->
                progress(L.t("Retour aux réglages d'origine…"))
                Thread {
                    // Restores on a worker thread, then reports through the same result dialog,
                    // with applied = false to select the restore wording.
                    val res = StreamTuner.restore(this) { msg -> runOnUiThread { progress(msg) } }
                    handler.post {
                        endProgress()
                        if (!isFinishing) showTuneResult(res, applied = false)
                    }
                }.start()
            }
            .setNegativeButton(L.t("Annuler"), null).show()
    }

    /** Cadence maximale sur toutes les caméras, puis rapport. */
    fun confirmMaxRate() {
        AlertDialog.Builder(this, com.pelvitra.camview.R.style.CamDialog)
            .setTitle(L.t("Remettre les sous-flux à la cadence maximale"))
            .setMessage(L.t("Toutes les caméras recevront 25 images/s sur leur sous-flux, avec une image clé par seconde. Le flux principal n'est pas touché."))
            .setPositiveButton(L.t("Appliquer")) { _, _ ->
                progress(L.t("Réglage des caméras…"))
                Thread {
                    val res = StreamTuner.maxRate(this) { msg ->
                        runOnUiThread { progress(msg) }
                    }
                    handler.post {
                        endProgress()
                        if (!isFinishing) showMaxRateResult(res)
                    }
                }.start()
            }
            .setNegativeButton(L.t("Annuler"), null).show()
    }

    private fun showMaxRateResult(res: StreamTuner.Result) {
        val msg = buildString {
            // Reports ok, unchanged and failed counts, then one line per error.
            append(L.f("%1\$d caméras réglées à 25 i/s, %2\$d déjà au maximum, %3\$d refusées.", res.ok, res.unchanged, res.failed))
            if (res.errors.isNotEmpty()) append("\n\n").append(res.errors.joinToString("\n", transform = MaxRateResultLine))
        }
        AlertDialog.Builder(this, com.pelvitra.camview.R.style.CamDialog)
            .setTitle(L.t("Cadence maximale")).setMessage(msg)
            .setPositiveButton(L.t("OK"), null).show()
        // Redraws behind the dialog so rows depending on the tuner state, such as the undo row,
        // are current.
        render()
    }

    private fun showTuneResult(res: StreamTuner.Result, applied: Boolean) {
        val msg = buildString {
            if (applied) append(L.f("%1\$d caméras réglées, %2\$d déjà bonnes, %3\$d refusées.", res.ok, res.unchanged, res.failed))
            else append(L.f("%1\$d caméras remises à l'origine, %2\$d en échec.", res.ok, res.failed))
            if (res.errors.isNotEmpty()) { append("\n\n"); append(res.errors.joinToString("\n", transform = TuneResultLine)) }
            if (applied && res.ok > 0) { append("\n\n"); append(L.t("Rouvrez la mosaïque : les caméras enverront le nouveau sous-flux.")) }
        }
        AlertDialog.Builder(this, com.pelvitra.camview.R.style.CamDialog)
            .setTitle(L.t("Optimiser pour la mosaïque")).setMessage(msg)
            .setPositiveButton(L.t("OK"), null).show()
        // Same refresh; the undo row appears or disappears with StreamTuner.hasSaved.
        render()
    }

    /**
     * Values from 1 000 up are shown in decimal terabytes with one decimal: 1 500 gives "1.5 To",
     * 64 gives "64 Go".
     */
    private fun gb(v: Double) = if (v >= 1000) String.format("%.1f %s", v / 1000, L.t("To")) else String.format("%.0f %s", v, L.t("Go"))
    /**
     * Two days or more are shown in days, anything less in hours: 0.5 gives "12 h", 3.4 gives "3
     * jours".
     */
    private fun days(d: Double) = if (d >= 2) String.format("%.0f %s", d, L.t("jours")) else String.format("%.0f h", d * 24)

    private fun startTest() {
        // Ignores a second start while one test runs.
        if (test != null) return
        val cams = CameraStore.active(this)
        if (cams.isEmpty()) { Toast.makeText(this, L.t("Ajoutez d'abord des caméras"), Toast.LENGTH_LONG).show(); return }
        // The callback clears `test` before finishTest, so that method's render and any queued
        // redraws see no test running.
        val t = Tester(this, cams) { result ->
            test = null
            finishTest(result)
        }
        test = t
        // Replaces the page with the test grid; `body` stays in its now-detached ScrollView until
        // finishTest moves it.
        setContentView(t.root)
        t.start()
    }

    /** Retour au conteneur (jamais de player sans page visible). Résultat → mémoire + auto-proposition. */
    private fun finishTest(result: Tester.Result?) {
        // A new ScrollView is built each time the page comes back.
        val scroll = ScrollView(this).apply {
            setBackgroundColor(SideNav.PAGE); isFillViewport = true
        }
        (body.parent as? ScrollView)?.removeView(body)
        scroll.addView(body)
        setContentView(scroll)
        // A null result means the test was cancelled; nothing is stored.
        if (result == null) { render(); return }
        // Zero live sub streams means no camera answered, so the result is not saved and the user
        // is told to check the network.
        if (result.sub == 0) {
            Diag.log("Test de capacité : aucune caméra n'a répondu — résultat non enregistré")
            Toast.makeText(this, L.t("Test impossible : aucune caméra n'a répondu. Vérifiez le réseau puis relancez."), Toast.LENGTH_LONG).show()
            render(); return
        }
        // Stores the measurement with the current camera signature, so BoxCaps can tell later
        // whether the camera set changed since.
        BoxCaps.saveMeasured(this, BoxCaps.Measured(System.currentTimeMillis(), result.sub, result.subCapped, result.main, result.mainLabel, result.mainOk, BoxCaps.camSig(this), result.subStop, result.mainStop))
        render()
        // propose receives EXTRA_AUTO from the intent and redraws after the user's choice.
        propose(this, intent.getBooleanExtra(EXTRA_AUTO, false)) { render() }
    }

    @Suppress("DEPRECATION")
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // During a test, back cancels it and returns to the page instead of leaving the activity.
        test?.let { it.cancel(); test = null; finishTest(null); return }
        super.onBackPressed()
    }

    /**
     * Test réel : les caméras s'ouvrent une par une dans une grille 4×4. Phase 1 sur le flux
     * secondaire, phase 2 sur le flux principal (4 caméras au plus). On s'arrête quand la
     * mémoire manque, quand le décodeur refuse un flux ou quand des images se perdent.
     */
    class Tester(
        val a: Activity,
        cams: List<Camera>,
        val done: (Result) -> Unit,
    ) {
        /**
         * sub is the live count at the end of phase 1. subCapped is true when phase 1 ended with
         * no stop reason and every reachable camera was live. main and mainLabel come from phase
         * 2, and the two stop strings explain each phase's limit.
         */
        class Result(
            val sub: Int, val subCapped: Boolean, val main: Int, val mainLabel: String, val mainOk: Boolean,
            val subStop: String = "", val mainStop: String = "",
        )

        /**
         * The test's own handler; cancel clears every callback on it, which ends all pending waits
         * and measurements.
         */
        private val handler = Handler(Looper.getMainLooper())
        private val density = a.resources.displayMetrics.density
        private fun dp(v: Int) = (v * density).toInt()
        /**
         * At most 16 cameras, one per cell of the 4×4 grid.
         */
        private val list = cams.take(16)

        /** Une case par caméra, reliée au TextureView qui reçoit le flux. */
        class Slot(val cam: Camera, val view: VideoTextureView, val label: TextView) {
            var player: CamPlayer? = null
            // Set by the player's first-frame callback and cleared on close; only slots with ok
            // set are measured.
            var ok: Boolean = false
            var failed: Boolean = false        // injoignable (n'a jamais démarré)
            var decoderFail: Boolean = false   // le décodeur vidéo refuse le flux
            // Allows one second attempt per phase when the decoder stalls; cleared between phases.
            var retried: Boolean = false
            // Feeds the decoder stop reason and the phase-2 label; an empty value is left out of
            // the messages.
            var desc: String = ""
            var since: Long = 0L
            // Reset at the start of each measuring round; a slot with no samples is never judged
            // as losing frames.
            var samples: Int = 0
            // Incoming and displayed frame rates from the latest stats, compared in settle.
            var inFps: Double = 0.0
            var outFps: Double = 0.0
        }
        private val slots = ArrayList<Slot>()
        private val grid = GridLayout(a).apply { columnCount = 4; rowCount = 4 }

        val root = FrameLayout(a).apply {
            setBackgroundColor(0xFF000000.toInt())
        }
        private val status = TextView(a).apply {
            setTextColor(0xFFFFFFFF.toInt()); textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(dp(18), dp(10), dp(18), dp(10))
            background = GradientDrawable().apply { setColor(0xDD1C1C1F.toInt()); cornerRadius = 14 * density }
        }

        /**
         * Cells are a quarter of the screen each way: 1920×1080 gives 480×270 cells, filled in
         * camera order.
         */
        init {
            val dm = a.resources.displayMetrics
            val cellW = dm.widthPixels / 4
            val cellH = dm.heightPixels / 4
            for (cam in list) {
                val cell = FrameLayout(a)
                val tv = VideoTextureView(a).apply { fill = true }
                cell.addView(tv, FrameLayout.LayoutParams(-1, -1))
                val lbl = TextView(a).apply {
                    setTextColor(0xFFFFFFFF.toInt()); textSize = 11f; text = cam.name
                    setPadding(dp(6), dp(2), dp(6), dp(2)); setBackgroundColor(0x99000000.toInt())
                }
                cell.addView(lbl, FrameLayout.LayoutParams(-2, -2, Gravity.START or Gravity.BOTTOM))
                grid.addView(cell, GridLayout.LayoutParams().apply { width = cellW; height = cellH })
                slots.add(Slot(cam, tv, lbl))
            }
            root.addView(grid, FrameLayout.LayoutParams(-1, -1))
            root.addView(status, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL or Gravity.TOP)
                .apply { topMargin = dp(20) })
            // Root is focusable so the test screen can take key focus.
            root.isFocusable = true
        }

        /**
         * Available memory in MiB, with the system low-memory flag: 314 572 800 bytes gives 300.
         */
        private fun freeMb(): Pair<Int, Boolean> {
            val am = a.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo(); am.getMemoryInfo(mi)
            return Pair((mi.availMem / 1048576).toInt(), mi.lowMemory)
        }

        /**
         * Sets the flag checked by every scheduled step, drops pending callbacks, then releases
         * all players; endPhase also calls it to free players before reporting.
         */
        fun cancel() {
            cancelled = true
            handler.removeCallbacksAndMessages(null)
            for (s in slots) { s.player?.release(); s.player = null }
        }
        /**
         * phase is 1 for sub streams and 2 for main streams. opened counts slots already handled,
         * unreachable ones included, and is also the index of the next slot to open.
         */
        private var cancelled = false
        private var phase = 0
        private var opened = 0
        private var subResult = 0
        private var subCapped = false
        /**
         * First reason that limited the current phase; settle only sets it while empty, so the
         * earliest cause is kept.
         */
        private var stopReason = ""        // pourquoi on n'a pas poussé plus loin
        private var subStop = ""

        private fun say(s: String) { status.text = s }

        /**
         * Starts the chain: each step schedules the next one on the handler until endPhase.
         */
        fun start() {
            Diag.log("Test de capacité : ${list.size} caméra(s)")
            phase = 1; openNext()
        }

        /** Caméras injoignables (jamais démarrées, hors refus du décodeur), avec leur nom. */
        private fun skipped(): String {
            // Lists unreachable slots, leaving out decoder refusals; the " ; " separator is added
            // only when a stop reason precedes it, and an empty string is returned when none.
            val deadNames = slots.filter { it.failed && !it.decoderFail }.map { it.cam.name }
            var s = ""
            if (deadNames.isNotEmpty())
                s += (if (stopReason.isEmpty()) "" else " ; ") +
                        "${L.t("injoignable")} : ${deadNames.joinToString(", ")}"
            return s
        }

        private fun open(s: Slot, main: Boolean) {
            // A new player for each attempt; the flags are reset so a retry starts clean.
            val p = CamPlayer(s.view, null, s.cam.name)
            s.player = p; s.since = System.currentTimeMillis(); s.ok = false
            s.failed = false; s.decoderFail = false; s.samples = 0
            p.onFirstFrame = { s.ok = true }
            p.onUnsupported = { s.decoderFail = true }
            val stats = OpenStatsAction(s)
            // Stats are forwarded only after the first frame, so start-up frames do not count in
            // the measurement.
            p.onStats = { h265, w, h, inFps, outFps, mbps ->
                if (s.ok) stats(h265, w, h, inFps, outFps, mbps)
            }
            // The URL argument is true in phase 1 and false in phase 2.
            p.play(s.cam.url(!main))
        }

        private fun close(s: Slot) {
            // Releases the player and clears ok so settle no longer counts this slot as live.
            s.player?.release()
            s.player = null
            s.ok = false
        }

        /** Ouvre la caméra suivante si la mémoire le permet, sinon passe à la mesure. */
        private fun openNext() {
            if (cancelled) return
            val main = phase == 2
            var size = list.size
            // Phase 2 tries at most four cameras.
            if (main) size = minOf(size, 4)
            // Every slot has been handled, so the phase goes to measuring.
            if (opened >= size) { settle(0); return }
            val (freeMb, low) = freeMb()
            // Opening needs no low-memory flag and at least 200 MB free (260 MB in phase 2); with
            // 230 MB free in phase 2, nothing more opens.
            if (!low && freeMb >= (if (main) 260 else 200)) {
                // slots was filled in list order, so the count of handled slots is also the next
                // slot's index.
                val slot = slots[opened]
                say(L.t(if (main) "Test 2/2 : vidéos HD (flux principal)" else "Test 1/2 : vidéos légères (flux secondaire)") +
                    " — ${opened + 1} / $size   ·   $freeMb " + L.t("Mo libres") + "   ·   " + L.t("RETOUR pour arrêter"))
                open(slot, main)
                waitFirst(slot, 0)
                return
            }
            stopReason = "${L.t("mémoire de la box presque pleine")} ($freeMb ${L.t("Mo libres")})"
            settle(0)
        }

        /**
         * Polls every 500 ms for up to about 14 s. Each poll checks memory, then a decoder
         * refusal, then the first frame, in that order.
         */
        private fun waitFirst(s: Slot, waited: Int) {
            if (cancelled) return
            val (freeMb, low) = freeMb()
            // The floor while waiting (170 or 220 MB) is lower than the threshold to open (200 or
            // 260 MB), so a stream just opened gets some margin.
            val floor = if (phase == 2) 220 else 170
            if (low || freeMb < floor) {
                // Mémoire pleine : on relâche ce lecteur inabouti et on s'arrête.
                close(s); stopReason = "${L.t("mémoire de la box presque pleine")} ($freeMb ${L.t("Mo libres")})"
                settle(0)      // appelle endPhase → le test s'arrête
                return
            }
            if (s.decoderFail) {
                // Le décodeur vidéo refuse ce flux : inutile de lancer les autres caméras.
                close(s); stopReason = "${L.t("le décodeur vidéo refuse un flux de plus")} (${s.cam.name}${if (s.desc.isEmpty()) "" else " ${s.desc}"})"
                settle(0)
                return
            }
            if (s.ok) {
                // A live camera is counted, and the next one opens 1.5 s later.
                opened++; handler.postDelayed({ openNext() }, 1500)
            } else if (waited < 14000) {
                handler.postDelayed({ waitFirst(s, waited + 500) }, 500)
            } else {
                // The player's stage text is read before close releases the player; it is matched
                // on the words "décodeur" or "décodage".
                val stuck = s.player?.stageNow.orEmpty(); close(s)
                if (stuck.contains("décodeur") || stuck.contains("décodage")) {
                    // La caméra répond mais le décodeur vidéo ne suit pas : un second essai seulement,
                    // puis le test s'arrête.
                    if (!s.retried) {
                        s.retried = true
                        Diag.log("Test de capacité : ${s.cam.name} bloqué à « $stuck » → second essai")
                        // After 2 s the same slot reopens with a fresh player and restarts its
                        // wait; opened is not advanced.
                        handler.postDelayed({ if (!cancelled) { open(s, phase == 2); waitFirst(s, 0) } }, 2000)
                    } else {
                        stopReason = "${L.t("le décodeur vidéo ne suit plus")} (${s.cam.name})"
                        settle(0)
                    }
                    return
                }
                // Unreachable: marked, counted as handled, and the next camera is tried at once.
                s.failed = true; s.label.text = "${s.cam.name} — ${L.t("injoignable")}"
                opened++; openNext()
            }
        }

        /** Laisse tourner ce qui est ouvert, mesure les images entrantes ET les images affichées.
         *  Tant que des images se perdent ou que la mémoire manque, on ferme la dernière caméra
         *  ouverte et on remesure. Borné à 16 tours. */
        private fun settle(round: Int) {
            if (cancelled) return
            say(L.t("Mesure des images affichées…"))
            // Remet les compteurs puis laisse quelques secondes tourner sur les caméras encore ouvertes
            for (s in slots) s.samples = 0
            handler.postDelayed({
                if (cancelled) return@postDelayed
                val live = slots.filter { it.player != null && it.ok }
                // Losing frames means samples arrived, input above 2 fps and display below 75% of
                // input: in 20 and out 14 is losing, out 15 is not.
                val dying = live.filter { it.samples > 0 && it.inFps > 2.0 && it.outFps < it.inFps * 0.75 }
                val (freeMb, low) = freeMb()
                // Stops when all is clean with at least 170 MB free, when one stream or none is
                // left, or after round 16.
                if ((dying.isEmpty() && !low && freeMb >= 170) || live.size <= 1 || round >= 16) endPhase(live)
                else {
                    if (stopReason.isEmpty()) stopReason = if (dying.isNotEmpty()) "${L.t("images perdues")} (${dying.joinToString(", ") { "${it.cam.name} ${it.outFps}/${it.inFps}" }})" else "${L.t("mémoire de la box presque pleine")} ($freeMb ${L.t("Mo libres")})"
                    // Closes the last live slot in grid order, which is the most recently opened
                    // one, then measures again.
                    close(live.last())
                    settle(round + 1)
                }
            }, 7000)
        }

        private fun endPhase(live: List<Slot>) {
            // Only slots that this phase could try are considered: all of them in phase 1, at most
            // four in phase 2.
            val attempted = slots.take(if (phase == 2) minOf(list.size, 4) else list.size)
            // Reachable attempts: slots that failed without a decoder refusal are left out. With
            // 10 cameras and 2 unreachable, tries is 8, and 8 live with no stop reason gives
            // subCapped true.
            val tries = attempted.count { !(it.failed && !it.decoderFail) }
            if (phase == 1) {
                subResult = live.size
                // Capacité non limitée si rien n'a arrêté la montée et que toutes les caméras joignables affichent
                subCapped = stopReason.isEmpty() && live.size >= tries
                subStop = stopReason + skipped()
                Diag.log("Test de capacité — vidéos légères : ${subResult}${if (stopReason.isEmpty()) " (toutes les caméras)" else " (arrêt : $stopReason)"}")
                // Remet tout à zéro pour mesurer le flux principal
                for (s in slots) { close(s); s.failed = false; s.decoderFail = false; s.retried = false; s.label.text = s.cam.name }
                phase = 2; opened = 0; stopReason = ""
                say(L.t("Pause…"))
                // Main streams start opening after a 2.5 s pause.
                handler.postDelayed({ openNext() }, 2500)
            } else {
                // The label comes from the first live slot, otherwise from any slot that reported
                // one.
                val desc = live.firstOrNull()?.desc ?: slots.firstOrNull { it.desc.isNotEmpty() }?.desc ?: ""
                val mainCount = live.size
                Diag.log("Test de capacité — vidéos HD : ${mainCount} $desc${if (stopReason.isEmpty()) "" else " (arrêt : $stopReason)"}")
                // Flux principal valable si au moins une vidéo HD s'affiche, ou si aucune caméra n'était joignable
                val mainOk = mainCount >= 1 || tries == 0
                val result = Result(
                    subResult, subCapped, mainCount, desc, mainOk, subStop, stopReason + skipped())
                // Players are released before the result is handed over, so nothing keeps decoding
                // once the page returns.
                cancel()
                done(result)
            }
        }
    }

    /* ── Proposition après une mesure ── */

    companion object {
        /**
         * EXTRA_AUTO is passed to propose by finishTest; EXTRA_RUN makes onCreate start the test.
         */
        const val EXTRA_AUTO = "auto"
        const val EXTRA_RUN = "run"

        /** Proposition automatique déjà faite pendant ce lancement de l'appli. */
        @Volatile
        private var askedThisRun = false

        /**
         * Propose selon ce qui a été mesuré : mode léger ou désactivation des grandes vues
         * si la box affiche moins de vidéos que de caméras, flux secondaire en vue 1 si le
         * flux principal ne se décode pas. Sinon, un simple message de confirmation.
         */
        fun propose(a: Activity, auto: Boolean, done: () -> Unit) {
            // Without a stored measurement, it returns without calling done.
            val m = BoxCaps.measured(a) ?: return
            val n = CameraStore.active(a).size
            // At most 16 cameras are compared, matching the largest grid.
            val mosaic = minOf(n, 16)
            // Too few streams only when the test hit a limit and displayed fewer than the mosaic
            // needs: 10 cameras with sub = 6 qualifies.
            val lowFlux = !m.subCapped && m.sub < mosaic
            val lowMain = !m.mainOk
            // When both checks pass, any view limit is cleared before done is called.
            if (!lowFlux && !lowMain) {
                // Capacité suffisante → plus aucune vue n'est limitée
                Toast.makeText(a, L.t("Capacité vérifiée : votre box affiche toutes vos caméras normalement"), Toast.LENGTH_LONG).show()
                BoxCaps.setMaxView(a, 0); done(); return
            }
            // With four or more streams, light mode is the recommended button; below four,
            // disabling large views is.
            val lite = m.sub >= 4
            val msg = buildString {
                if (lowFlux) append(L.f("Votre box affiche %1\$d vidéos en direct en même temps. Vous avez %2\$d caméras.", m.sub, n)).append("\n\n")
                if (lowMain) append(L.t("La box ne décode pas le flux HD (principal) de vos caméras : la vue 1 utilisera le flux secondaire.")).append("\n\n")
                if (lowFlux) {
                    append("• ").append(L.t("Mode léger : toutes les vues restent, les cases en trop affichent une image rafraîchie.")).append("\n")
                    append("• ").append(L.f("Désactiver les vues de plus de %d cases (3×3, 4×4…).", m.sub))
                }
            }
            // disable = désactiver les vues trop grandes, sinon mode léger
            fun applyIt(disable: Boolean) {
                // A limit equal to the measured count disables larger views; 0 keeps every view
                // and leaves light mode to handle the excess cells.
                BoxCaps.setMaxView(a, if (disable) m.sub else 0); done() }
            val b = AlertDialog.Builder(a, com.pelvitra.camview.R.style.CamDialog)
                .setTitle(L.t("Capacité de la box")).setMessage(msg.trim())
            if (lowFlux) {
                // The positive button passes !lite, so with lite it keeps all views (limit 0); the
                // neutral button does the opposite.
                b.setPositiveButton(L.t(if (lite) "Mode léger (recommandé)" else "Désactiver (recommandé)")) { _, _ -> applyIt(!lite) }
                b.setNeutralButton(L.t(if (lite) "Désactiver les grandes vues" else "Mode léger")) { _, _ -> applyIt(lite) }
            } else {
                // With only the main-stream problem, Apply clears any view limit.
                b.setPositiveButton(L.t("Appliquer")) { _, _ -> applyIt(false) }
            }
            // Remembers the current camera signature so maybeAutoTest stays quiet until the camera
            // set changes.
            b.setNegativeButton(L.t("Plus tard")) { _, _ -> BoxCaps.setDismissed(a, BoxCaps.camSig(a)); done() }
            b.show()
        }

        /** Auto-proposition au lancement, annulable : au plus une fois par jour. */
        fun maybeAutoTest(a: Activity) {
            // Each guard returns silently: already asked in this process, auto mode off, no test
            // needed, or the current camera set already dismissed.
            if (askedThisRun) return
            if (!BoxCaps.autoMode(a) || !BoxCaps.needsTest(a)) return
            if (BoxCaps.dismissedSig(a) == BoxCaps.camSig(a)) return
            val prefs = a.getSharedPreferences("capacity", 0)
            val lastAt = prefs.getLong("askedAt", 0)
            // At least 86 400 000 ms (24 h) must separate two prompts.
            if (System.currentTimeMillis() - lastAt < 24 * 3600 * 1000L) return
            askedThisRun = true
            // The time is saved before the choice is shown, so "Plus tard" also starts the 24 h
            // wait.
            prefs.edit().putLong("askedAt", System.currentTimeMillis()).apply()
            // Index 1 is "Lancer maintenant", which opens this activity and runs the test.
            Ui.choose(
                a, L.t("Vérification de la capacité"),
                arrayOf(L.t("Plus tard"), L.t("Lancer maintenant")),
                L.t("Vos caméras ont changé. La box peut vérifier combien de vidéos elle affiche en même temps (1 à 2 min)."),
            ) { which ->
                if (which == 1) launch(a)
            }
        }

        /** Lance le test réel depuis une autre page ; à son retour, la proposition se fait toute seule. */
        fun launch(a: Activity) {
            // Both extras are set, so the test starts on its own and its result is proposed when
            // it ends.
            a.startActivity(Intent(a, CapacityActivity::class.java)
                .putExtra(EXTRA_RUN, true).putExtra(EXTRA_AUTO, true))
        }

    }
}
