/*
 * Walks the user through setup one step at a time, rebuilding the whole page on every render()
 * from settings reloaded from storage. `steps` picks the short or detailed list of step codes, and
 * `step` is the index into that list. Long work (bench, camera probing, stream tuning, display
 * preparation) runs on background threads. Those threads post progress into the shared bar and
 * texts through `handler`, then post a state change that triggers a new render. Next stays
 * disabled while a step's work runs, and Back refuses during the bench or adaptation. finishWizard
 * marks setup as done, commits the display plan and restarts the home screen.
 */
package com.pelvitra.camview

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.pelvitra.camview.cap.StreamTuner
import com.pelvitra.camview.profile.BoxBench
import com.pelvitra.camview.profile.BoxProfile
import com.pelvitra.camview.profile.DisplayPlan
import com.pelvitra.camview.profile.StreamProbe
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Assistant d'installation (premier lancement, ou relancé depuis Capacité) : langue et nom du
 * lieu, caméras, puis préparation de l'affichage (banc d'essai, vérification des caméras,
 * adaptation des sous-flux), code PIN, lancement au démarrage, écran au lancement.
 * L'assistant détaillé (installateurs) montre chaque vérification comme une étape à part.
 */
class WizardActivity : BaseActivity() {

    /**
     * Main-looper handler shared with worker threads and with stepPrepareShow, which posts UI
     * updates through it.
     */
    val handler = Handler(Looper.getMainLooper())
    private lateinit var body: LinearLayout
    /**
     * Snapshot replaced by a fresh load in each render and in finishWizard; click handlers change
     * this instance and save it before re-rendering.
     */
    private var s = AppSettings()

    /** Assistant détaillé : chaque vérification est une étape. */
    private var detailed = false
    /** Codes des étapes, dans l'ordre ; [step] est l'indice de l'étape affichée. */
    val steps: List<Int> get() = if (detailed) DETAILED else SHORT
    /**
     * Clamped on each render, so switching lists cannot leave it out of range: index 7 in the
     * 8-step detailed list becomes 5 (FINISH) in the 6-step short list.
     */
    var step = 0
    var scanTried = false

    // Étape « Adaptation » (AdaptGo)
    var adapting = false
    /**
     * Once adaptDone is true, a null adaptResult is shown as "no tunable camera", and a non-null
     * one supplies the ok, unchanged and failed counts.
     */
    var adaptDone = false
    var adaptResult: StreamTuner.Result? = null

    // Étape « Vérification de votre appareil » (banc d'essai)
    @Volatile var benchCancel = false
    /**
     * Read and written only on the main thread: set in runBench, cleared by the runnable the bench
     * thread posts back. benchCancel is volatile because onStop and onBackPressed set it while the
     * bench thread runs.
     */
    private var benchRunning = false

    // Sondage des caméras : résultat par caméra, et caméras muettes de la préparation
    private val probed = ConcurrentHashMap<String, StreamProbe.CamInfo>()
    /**
     * Probing for the INSTALLED step starts at most once per activity instance; later renders only
     * read `probed`.
     */
    private var installedStarted = false
    /**
     * Guarded by synchronizing on the map itself: it is cleared under the lock in prepare and
     * copied under the lock before display. Keys are shown as camera names and values as reasons.
     */
    val prepBad = HashMap<String, String>()
    /**
     * Moves IDLE → RUNNING → DONE or FAILED. The PREPARE step starts work only when rendered in
     * IDLE, and the retry row resets it to IDLE.
     */
    private var prepState = PREP_IDLE

    // Barre d'avancement partagée par le banc et la préparation : gardée d'un rendu à l'autre
    // pour que les fils en cours écrivent toujours dans les vues affichées.
    private val bar by lazy { ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 1000 } }
    private val stepTxt by lazy { text(18f, 0xFFFFFFFF.toInt(), true) }
    private val detail by lazy { text(15f, 0xFFA1A1A6.toInt()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        L.load(this)
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(64), dp(36), dp(64), dp(30))
        }
        // isFillViewport stretches body to at least the screen height even when the step is short.
        setContentView(ScrollView(this).apply {
            setBackgroundColor(0xFF101418.toInt()); isFillViewport = true; addView(body)
        })
        render()
    }

    /**
     * Truncates toward zero: at density 1.5, dp(36) gives 54 pixels.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun text(sp: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
        setPadding(0, dp(4), 0, dp(4))
    }

    /**
     * Appends to body, so it is only meaningful inside render, after the old views were removed.
     */
    private fun say(s: String, sp: Float = 16f, color: Int = 0xFFD5D6DB.toInt()) =
        body.addView(text(sp, color).apply { text = s })

    /** Ligne sélectionnable : libellé à gauche, valeur à droite. */
    private fun row(l: String, r: String, onClick: () -> Unit): View {
        val v = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundResource(R.drawable.set_row_bg); isFocusable = true
            setPadding(dp(20), dp(14), dp(20), dp(14))
            setOnClickListener { onClick() }
        }
        // The colour 0 is replaced at once by a state list; duplicating the parent state lets both
        // texts follow the row's focus highlight.
        v.addView(text(18f, 0).apply {
            text = l; setTextColor(resources.getColorStateList(R.color.row_text, theme))
            isDuplicateParentStateEnabled = true
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        v.addView(text(16f, 0).apply {
            text = r; setTextColor(resources.getColorStateList(R.color.row_value, theme))
            isDuplicateParentStateEnabled = true
        })
        body.addView(v, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { bottomMargin = dp(6) })
        return v
    }

    /**
     * The three progress views are created once and reused across renders so that running threads
     * keep writing into visible views. A view can have only one parent, so each is detached before
     * being added to the new body.
     */
    private fun progressViews() {
        for (v in listOf(bar, stepTxt, detail)) {
            (v.parent as? ViewGroup)?.removeView(v)
            body.addView(v)
        }
    }

    /** Redessine l'étape courante. */
    fun render() {
        // Reloaded so that changes saved elsewhere (scan page, PIN dialog) appear.
        s = AppSettings.load(this)
        L.set(s.language)
        body.layoutDirection = if (L.rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
        body.removeAllViews()
        step = step.coerceIn(0, steps.size - 1)
        val code = steps[step]
        body.addView(text(14f, 0xFF8E8E93.toInt()).apply {
            text = L.t("Assistant de configuration") + "  ·  " + L.f("Étape %1\$d sur %2\$d", step + 1, steps.size)
        })
        // Row that gets focus; when no step sets it, the Next button gets focus instead.
        var first: View? = null
        fun title(t: String) = body.addView(text(30f, 0xFFFFFFFF.toInt(), true).apply { text = t })
        when (code) {
            WELCOME -> {
                title(L.t("Bienvenue"))
                say(L.t("Caméras, TV en direct et alertes vidéo sur un seul écran. Commençons par la langue et le nom du lieu."))
                say(L.t("Langue de l'interface"), 18f, 0xFFFFFFFF.toInt())
                for (lang in L.LANGS) {
                    // Picking a language saves it and re-renders; render then calls L.set, so the
                    // whole page switches language immediately.
                    val r = row(L.name(lang), if (lang == s.language) "✓" else "") {
                        s.language = lang; s.save(this); render()
                    }
                    if (lang == s.language) first = r
                }
                // Switching lists here is safe: this row only exists on WELCOME, which is index 0
                // in both lists.
                row(L.t("Assistant détaillé (installateurs)"), L.t(if (detailed) "Oui" else "Non")) {
                    detailed = !detailed; render()
                }
            }
            PLACE -> {
                title(L.t("Nom du lieu"))
                first = row(L.t("Nom du lieu (affiché en haut)"), s.displayName) { askName() }
            }
            CAMERAS -> {
                title(L.t("Ajoutons vos caméras"))
                val cams = CameraStore.load(this)
                say(if (cams.isEmpty()) L.t("Recherche automatique sur le réseau (ONVIF), ajout à la main, ou depuis le téléphone.")
                    else L.f("%d caméra(s) installée(s)", cams.size) + " : " + cams.joinToString(", ", transform = CameraName))
                first = row(L.t("Rechercher les caméras sur le réseau"), "") { scanTried = true; openScan() }
                row(L.t("Sans caméra, pour essayer"), if (DemoCam.exists(this)) "✓" else "") {
                    DemoCam.add(this); render()
                }
            }
            INSTALLED -> {
                title(L.t("Vérification avec vos caméras"))
                val cams = CameraStore.active(this)
                if (cams.isEmpty()) say(L.t("Aucune caméra pour l'instant : ajoutez-les quand vous voulez dans Paramètres → Caméras."))
                // Starts only when cameras exist. Cameras not yet in `probed` show "Vérification…"
                // until a later render.
                if (!installedStarted && cams.isNotEmpty()) {
                    installedStarted = true
                    Thread({ probeAll(cams, InstalledCheck(this)) }, "wizard-probe").start()
                }
                for (c in cams) {
                    val i = probed[c.id]
                    val line = when {
                        i == null -> L.t("Vérification…")
                        // The main stream's line wins when it works. On failure, the sub-stream's
                        // error is used unless it is blank, then the main's.
                        i.sub.ok || i.main.ok -> "✓ " + (if (i.main.ok) i.main else i.sub).line()
                        else -> "✗ " + plain(i.sub.error.ifBlank { i.main.error })
                    }
                    val r = row(c.name, line, NoOpAction)
                    if (first == null) first = r
                }
                // Counts only probed cameras whose two streams both failed; cameras still being
                // probed are not counted.
                val bad = cams.count { c -> probed[c.id]?.let { !it.sub.ok && !it.main.ok } == true }
                if (bad > 0) say(L.f("%d caméra(s) ne répondent pas. Vous pouvez continuer : elles réapparaîtront dès qu'elles seront joignables.", bad))
            }
            DEVICE -> {
                title(L.t("Vérification de votre appareil"))
                val p = BoxProfile.load(this)
                when {
                    benchRunning -> { say(L.t("2 minutes au plus. L'écran reste noir ou fixe pendant la mesure, c'est normal.")); progressViews() }
                    // A stored profile that no longer needs a bench shows its summary; otherwise
                    // the user chooses to run or skip.
                    p != null && !BoxProfile.needsBench(this) -> {
                        say(L.t(if (p.partial) "Mesure incomplète" else "Mesure terminée"), 18f, 0xFFFFFFFF.toInt())
                        say(p.summary())
                        row(L.t("Recommencer la mesure"), "") { runBench() }
                    }
                    else -> {
                        say(L.t("La box mesure ses décodeurs vidéo une seule fois (2 min au plus). Rien ne s'affiche pendant la mesure."))
                        first = row(L.t("Lancer le test maintenant"), "") { runBench() }
                        // Skipping records the choice through BoxProfile.skip and advances
                        // directly, without NextStep.
                        row(L.t("Passer"), "") { BoxProfile.skip(this); step++; render() }
                    }
                }
            }
            ADAPT -> {
                title(L.t("Adaptation des caméras à votre appareil"))
                val all = CameraStore.active(this)
                val tunable = all.filter { StreamTuner.tunable(it) }
                val res = adaptResult
                when {
                    adapting -> say(L.t("Réglage en cours…"))
                    adaptDone && res == null -> say(L.t("Aucune caméra réglable (marques inconnues ou adresses personnalisées) : l'affichage est adapté avec les flux tels quels."))
                    adaptDone && res != null -> {
                        say(L.f("%1\$d caméra(s) réglée(s), %2\$d déjà bonne(s), %3\$d refusée(s)", res.ok, res.unchanged, res.failed))
                        if (res.errors.isNotEmpty()) say(res.errors.joinToString("\n") { "• " + plain(it) }, 14f, 0xFFFF6B66.toInt())
                        if (res.ok > 0) say(L.t("Les caméras sont réglées pour cette box : sous-flux en H.264, Smart Codec coupé, cadence totale, image clé chaque seconde. Les réglages d'avant sont gardés (Capacité → Annuler)."))
                    }
                    else -> {
                        say(L.t("Les caméras sont réglées pour cette télé. Cela peut prendre une minute."))
                        say(L.f("%1\$d caméra(s) réglable(s) sur %2\$d (Dahua, Hikvision, ONVIF).", tunable.size, all.size))
                        // Builds the action and invokes it at once with the tunable cameras only.
                        first = row(L.t("Adapter les caméras maintenant"), "") { AdaptGo(tunable, this)() }
                        row(L.t("Garder les caméras telles quelles"), "") { step++; render() }
                    }
                }
            }
            PREPARE -> {
                title(L.t("Préparation"))
                when (prepState) {
                    // A render in RUNNING shows progress again without starting a second thread.
                    PREP_IDLE, PREP_RUNNING -> {
                        say(L.t("Préparation de l'affichage…"))
                        progressViews()
                        if (prepState == PREP_IDLE) prepare()
                    }
                    PREP_FAILED -> {
                        say(L.t("Préparation interrompue"), 18f, 0xFFFF6B66.toInt())
                        first = row(L.t("Réessayer la préparation"), "") { prepState = PREP_IDLE; render() }
                    }
                    else -> {
                        say(L.t("Affichage optimisé pour votre appareil"), 18f, 0xFF34C759.toInt())
                        // Copied under the lock so iteration is unaffected by worker threads still
                        // writing.
                        val bad = synchronized(prepBad) { prepBad.toMap() }
                        if (bad.isEmpty()) say(L.t("Toutes les caméras répondent"))
                        else {
                            say(L.f("%d caméra(s) ne répondent pas. Vous pouvez continuer : elles réapparaîtront dès qu'elles seront joignables.", bad.size))
                            for ((name, why) in bad) say("• $name : $why", 14f, 0xFFFF6B66.toInt())
                        }
                    }
                }
            }
            SECURITY -> {
                title(L.t("Sécurité"))
                // An empty hash is shown as no PIN.
                first = row(L.t("Code PIN de protection"), L.t(if (s.pinHash.isEmpty()) "Aucun" else "Activé")) {
                    Lock.askPin(this, L.t("Nouveau code PIN"), L.t("Nouveau code (6 à 8 chiffres)"), PinEntry(this))
                }
                row(L.t("Lancer au démarrage de la box"), L.t(if (s.autostart) "Oui" else "Non"), ToggleAutostart(s, this))
                row(L.t("Écran au lancement"),
                    L.t(if (s.startScreen == "mosaic") "Mosaïque des caméras" else "Accueil (caméras, TV, applications)"),
                    ToggleStartScreen(s, this))
            }
            FINISH -> {
                title(L.t("Tout est prêt"))
                say(L.t("Vos caméras s'affichent sur la télé. Les alertes, la TV et les autres réglages se trouvent dans Réglages."))
            }
        }
        // Boutons du bas : retour, puis suivant (ou Terminer à la dernière étape)
        val buttons = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(18), 0, 0) }
        // Adds each button to the bottom row in call order and returns it, so Next can be disabled
        // and focused.
        fun button(t: String, onClick: () -> Unit) = Button(this, null, 0, R.style.TvButton).apply {
            text = t; setBackgroundResource(R.drawable.btn_bg); setOnClickListener { onClick() }
            buttons.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { marginEnd = dp(12) })
        }
        if (step > 0) button(L.t("Retour")) { back() }
        // Only FINISH gets Terminer; every other step passes its own code to NextStep.
        val next = if (code == FINISH) button(L.t("Terminer"), FinishWizard(this))
            else button(L.t(if (code == WELCOME) "Commencer" else "Suivant"), NextStep(code, this))
        next.isEnabled = nextAllowed()
        body.addView(buttons)
        (first?.takeIf { it.isFocusable } ?: next).requestFocus()
    }

    /** Le bouton Suivant n'avance pas tant qu'un travail de l'étape tourne. */
    fun nextAllowed(): Boolean = when (steps.getOrNull(step)) {
        // PREPARE also allows Next after a failure, so setup can go on without a prepared display.
        DEVICE -> !benchRunning
        ADAPT -> !adapting
        PREPARE -> prepState == PREP_DONE || prepState == PREP_FAILED
        else -> true
    }

    private fun back() {
        // Also reached from onBackPressed, so hardware Back obeys the same guard.
        if (step == 0 || benchRunning || adapting) return
        step--; render()
    }

    fun openScan() {
        startActivity(Intent(this, ScanActivity::class.java))
    }

    private fun askName() {
        val edit = EditText(this).apply { setText(s.displayName); hint = L.t("Ex. Pharmacie El Amel") }
        // The name is trimmed before saving; Cancel leaves settings untouched.
        AlertDialog.Builder(this, R.style.CamDialog).setTitle(L.t("Nom du lieu (affiché en haut)")).setView(edit)
            .setPositiveButton(L.t("Enregistrer")) { _, _ ->
                s.displayName = edit.text.toString().trim(); s.save(this); render()
            }
            .setNegativeButton(L.t("Annuler"), null).show()
    }

    /** Libellé simple d'une erreur technique de caméra. */
    fun plain(msg: String): String {
        // Case-insensitive substring tests, checked in order: "401 connection refused" gives the
        // authentication text, not the network one. "Connection timed out" matches "connect" and
        // gives the network text. Unmatched messages come back unchanged, in their original case.
        val m = msg.lowercase()
        return when {
            "401" in m || "auth" in m -> L.t("Authentification requise (identifiant/mot de passe)")
            "404" in m -> L.t("Flux introuvable (404) — vérifiez le canal / l'URL")
            Regex("connect|timed? ?out|unreachable|refused|host").containsMatchIn(m) ->
                L.t("Introuvable sur le réseau : vérifiez le câble et l'alimentation")
            else -> msg
        }
    }

    /**
     * Sonde toutes les caméras (4 à la fois) et garde leurs flux pour le plan d'affichage.
     * Bloque jusqu'à la fin : à appeler hors du fil principal. [each] peut être appelé de
     * plusieurs fils en même temps.
     */
    fun probeAll(cams: List<Camera>, each: (Camera, StreamProbe.CamInfo) -> Unit) {
        // Returns early because a fixed pool of zero threads would throw IllegalArgumentException.
        if (cams.isEmpty()) return
        // At most four parallel probes: 2 cameras use 2 threads, 10 cameras use 4.
        val pool = Executors.newFixedThreadPool(minOf(4, cams.size))
        try {
            // invokeAll blocks until every task ends. A task's exception stays in its Future,
            // which is never read, so one failing camera does not stop the others.
            pool.invokeAll(cams.map { c ->
                java.util.concurrent.Callable {
                    val info = StreamProbe.probeCam(c)
                    // The probe is saved for the display plan before it is recorded and reported.
                    DisplayPlan.saveProbe(applicationContext, c.id, info.sub, info.main)
                    probed[c.id] = info
                    each(c, info)
                }
            })
        } finally { pool.shutdown() }
    }

    private fun runBench() {
        // A second click while the bench runs does nothing.
        if (benchRunning) return
        benchCancel = false; benchRunning = true
        // Progress views are reset before the render that shows them.
        bar.progress = 0; stepTxt.text = ""; detail.text = ""
        render()
        val app = applicationContext
        Thread({
            // Failures are only logged; the posted runnable below still runs, so benchRunning is
            // always cleared.
            try { applyProfile(BoxBench.run(app, DeviceProgress(this, bar, stepTxt), BenchCancelFlag(this))) }
            catch (e: Throwable) { Diag.log("Assistant : banc d'essai en échec (${e.message})") }
            // benchRunning is changed on the main thread; the render is skipped when the activity
            // is finishing.
            handler.post { benchRunning = false; if (!isFinishing) render() }
        }, "wizard-bench").start()
    }

    /** Banc d'essai si besoin, vérification des caméras, adaptation, puis plan d'affichage. */
    private fun prepare() {
        // Set before the thread starts, so renders during the run do not start prepare again.
        prepState = PREP_RUNNING
        synchronized(prepBad) { prepBad.clear() }
        bar.progress = 0
        val app = applicationContext
        Thread({
            val ok = try {
                if (BoxProfile.needsBench(app))
                    applyProfile(BoxBench.run(app, PrepareProgress(this, bar, stepTxt, detail), PrepareAbort(this)))
                else stepPrepareShow(this, bar, stepTxt, detail, 0.40, L.t("Télé déjà vérifiée"), "")
                val cams = CameraStore.active(app)
                // Each run gets a fresh counter shared by the probe callbacks.
                probeAll(cams, PrepareCheck(AtomicInteger(), this, cams, bar, stepTxt, detail))
                // Tuning runs only when at least one camera is tunable and the activity is still
                // alive; force is false.
                if (cams.any { StreamTuner.tunable(it) } && !isFinishing)
                    StreamTuner.adapt(app, PrepareResult(this, bar, stepTxt, detail), force = false)
                DisplayPlan.commit(app, cams, false)
                stepPrepareShow(this, bar, stepTxt, detail, 1.0, L.t("Affichage optimisé pour votre appareil"), "")
                // Any Throwable from any stage ends the run as failed, and the retry row is shown.
                true
            } catch (e: Throwable) {
                Diag.log("Assistant : préparation interrompue (${e.message})"); false
            }
            // The final state is set on the main thread, like benchRunning.
            handler.post { prepState = if (ok) PREP_DONE else PREP_FAILED; if (!isFinishing) render() }
        }, "wizard-prepare").start()
    }

    /** Nouveau profil de box appliqué au lecteur, comme au démarrage (Diag.init). */
    private fun applyProfile(p: BoxProfile) {
        // The measured hardware total is applied only when positive; the refused-mix value is
        // applied in every case.
        p.hwTotal().takeIf { it > 0 }?.let { CamPlayer.setHwTotalMeasured(it) }
        CamPlayer.setMixRefused(p.mixRefused())
    }

    /** Fin : l'assistant n'est plus proposé, le plan d'affichage est posé, l'accueil repart (et ouvre la mosaïque si elle est l'écran choisi). */
    fun finishWizard() {
        // Reloaded so the flag is written on top of the latest saved settings.
        s = AppSettings.load(this)
        s.wizardDone = true
        s.save(this)
        val cams = CameraStore.active(this)
        // With no active camera, no plan is committed.
        if (cams.isNotEmpty()) DisplayPlan.commit(this, cams, false)
        Diag.log("Assistant terminé : ${cams.size} caméra(s), écran au lancement « ${s.startScreen} »")
        // CLEAR_TOP removes activities above an existing HomeActivity in the task.
        startActivity(Intent(this, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    override fun onStop() {
        // Le banc ne tourne jamais hors écran.
        benchCancel = true
        super.onStop()
    }

    @Suppress("DEPRECATION")
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back during the bench only asks for cancellation; the step stays.
        if (benchRunning) { benchCancel = true; return }
        // At step 0 the default behaviour applies; otherwise back() may still refuse while
        // adapting.
        if (step > 0) back() else super.onBackPressed()
    }

    companion object {
        /**
         * Codes identify steps, and `step` indexes the lists below. The short list runs PREPARE in
         * place of INSTALLED, DEVICE and ADAPT, which only the detailed list shows one by one.
         */
        const val WELCOME = 0
        const val PLACE = 1
        const val CAMERAS = 2
        const val INSTALLED = 3
        const val DEVICE = 4
        const val ADAPT = 5
        const val PREPARE = 6
        const val SECURITY = 7
        const val FINISH = 8
        private val SHORT = listOf(WELCOME, PLACE, CAMERAS, PREPARE, SECURITY, FINISH)
        private val DETAILED = listOf(WELCOME, PLACE, CAMERAS, INSTALLED, DEVICE, ADAPT, SECURITY, FINISH)

        /**
         * Private states of the PREPARE step, read by render and nextAllowed.
         */
        private const val PREP_IDLE = 0
        private const val PREP_RUNNING = 1
        private const val PREP_DONE = 2
        private const val PREP_FAILED = 3
    }
}

/** Avancement de la préparation, appelé depuis les fils de travail : l'affichage passe par le fil principal. */
fun stepPrepareShow(
    a: WizardActivity, bar: ProgressBar, stepTxt: TextView, detail: TextView,
    fraction: Double, stepText: String, detailText: String,
) {
    // Worker threads may call this; views change only inside the posted block. Fraction maps to
    // the bar's maximum of 1000 (0.40 gives 400), clamped to 0..1000.
    a.handler.post {
        bar.progress = (fraction * 1000).toInt().coerceIn(0, 1000)
        stepTxt.text = stepText
        detail.text = detailText
    }
}
