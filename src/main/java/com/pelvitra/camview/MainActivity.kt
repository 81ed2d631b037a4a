/*
 * Runs the camera mosaic screen. buildPage turns the zone-filtered cameras, the resolved layout
 * and an optional TV or HDMI tile into BuildPageWant entries, and addTile then inflates one view
 * per entry and starts a CamPlayer, a TvPlayer or a TvView in it. The live map holds the current
 * page's tiles, and releaseAll empties it before every rebuild, so no player outlives its page.
 * Cameras beyond the decoder budget show a still image that snapTick refreshes on a worker thread.
 * onStart and onStop bracket the visible period: they set shown, hook the AlertService callbacks
 * and start or stop the page tour. Key presses, the side rail and the dialogs mostly end by
 * changing CameraStore settings or page and calling buildPage again.
 */
package com.pelvitra.camview

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.tv.TvContract
import android.media.tv.TvView
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvitra.camview.events.AlertPrefs
import com.pelvitra.camview.events.AlertService
import com.pelvitra.camview.events.EvKind
import com.pelvitra.camview.events.EventEngine
import com.pelvitra.camview.gl.GlMosaicView
import com.pelvitra.camview.profile.DisplayPlan
import com.pelvitra.camview.rec.RecordingsActivity
import com.pelvitra.camview.tv.Channel
import com.pelvitra.camview.tv.TvPlayer
import com.pelvitra.camview.tv.TvStore
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Mosaïque des caméras : pages de cases selon la vue choisie (MosaicLayout), case TV ou HDMI,
 * grande case, vues enregistrées, rotation des pages, menu latéral (◀ au bord gauche) et tiroir
 * des événements (▶ au bord droit). OK sur une case : la caméra en plein écran (PlayerActivity).
 */
class MainActivity : BaseActivity(), HasMainMenu {

    /** Une case de la page : la vue, sa vidéo, son nom, son état et la capture posée par-dessus. */
    class Tile(val key: String, val root: FrameLayout, val cell: Cell, val cam: Camera?) {
        val video: VideoTextureView = root.findViewById(R.id.tile_video)
        val label: TextView = root.findViewById(R.id.tile_label)
        val status: TextView = root.findViewById(R.id.tile_status)
        // Capture de la case (ou cache noir de la TV), au-dessus de la vidéo jusqu'à la première image.
        val snapView: ImageView = ImageView(root.context).apply { scaleType = ImageView.ScaleType.FIT_XY }
        /**
         * addTile sets at most one of player, tv or hdmiView on a tile, and releaseAll releases
         * whichever is set and clears it.
         */
        var player: CamPlayer? = null
        var tv: TvPlayer? = null
        var channel: Channel? = null
        var hdmiView: TvView? = null
        /**
         * Index 1 places the still image just above the layout's first child and below its later
         * children; an HDMI TvView added afterwards at index 0 ends up beneath it.
         */
        init { root.addView(snapView, 1, FrameLayout.LayoutParams(-1, -1)) }
    }

    /**
     * Every posted runnable (rebuild, tour, alert end, message hide, snapshot results) runs on the
     * UI thread through this handler, and onDestroy clears all of them at once.
     */
    val handler = Handler(Looper.getMainLooper())
    /** Caméras passées au flux secondaire (flux principal refusé par la box). */
    val slowMain = HashSet<String>()
    /** Cases de la page, par clé : "cam:<id>", "tv", "hdmi". */
    val live = HashMap<String, Tile>()
    val hdmiSeen = HashMap<String, Boolean>()
    /**
     * Created the first time a GL tile is needed and kept across page rebuilds; it sits at index 0
     * of grid_host, outside frame, so releaseAll does not remove it.
     */
    var glMosaic: GlMosaicView? = null
    /**
     * Zero-based. buildPage clamps it into 0 until pages, so an out-of-range value from applyView
     * ends up on the last page.
     */
    var page = 0

    /**
     * all holds every active camera, and cams holds the subset of the current zone; loadCameras
     * refreshes both.
     */
    private var all: List<Camera> = emptyList()
    private var cams: List<Camera> = emptyList()
    /**
     * Holds the resolved layout from the last buildPage; after the first build it is never AUTO,
     * because effectiveLayout maps AUTO to a concrete size.
     */
    private var layout = MosaicLayout.L4
    private var pages = 1
    /**
     * Key of the tile being moved. While it is set, OK on a tile drops the moved tile there
     * instead of opening it, and Back cancels the move.
     */
    private var moving: String? = null
    /**
     * True only between onStart and onStop. It stops rebuild and alertEnd from building tiles
     * while the activity is hidden.
     */
    private var shown = false
    // Caméra d'une alerte dans la grande case, jusqu'à alertUntil.
    private var alertBig: String? = null
    /**
     * A shared mutable flag, so the TvTileResizeAction created in addTile and applySurfaces read
     * and write the same value.
     */
    private val tv4k = Ref.BooleanRef()
    private lateinit var frame: MosaicFrame
    private lateinit var events: EventPanel
    private lateinit var menu: View

    private val rebuild = Runnable { if (shown) reloadAfterChange() }
    /**
     * Removing any pending rebuild before posting merges a burst of store changes into a single
     * rebuild on the next loop turn.
     */
    private val storeChanged: () -> Unit = { handler.removeCallbacks(rebuild); handler.post(rebuild) }
    private val tour = object : Runnable {
        override fun run() {
            // Wraps with a modulo: with 3 pages, page 2 goes to 0. With a single page it does
            // nothing, but it still reschedules itself.
            if (pages > 1) { page = (page + 1) % pages; buildPage() }
            // tourSeconds is reread on every round, so a new setting takes effect from the next
            // step. onStop and the rail toggle remove this runnable.
            handler.postDelayed(this, AppSettings.load(this@MainActivity).tourSeconds * 1000L)
        }
    }
    /**
     * Scheduled 30 s after the latest takeAlert. It drops the alert camera from the big cell and
     * rebuilds only if the screen is visible.
     */
    private val alertEnd = Runnable { alertBig = null; if (shown) buildPage() }
    // Cases en vue figée : un instantané de chaque caméra, repris 5 s après le précédent tour.
    private var snaps: EventEngine? = null
    private val snapTick = object : Runnable {
        override fun run() {
            // buildPage posts snapTick even when no tile is frozen; snaps is null then, and the
            // chain stops here.
            val eng = snaps ?: return
            // Frozen tiles are camera tiles without a CamPlayer, meaning the cells that addTile
            // left as a fixed image.
            val tiles = live.values.filter { it.cam != null && it.player == null }
            Thread({
                // Snapshots are taken one after another on the worker thread and decoded at 640.
                // Each result goes back to the UI thread.
                for (t in tiles) eng.snapshot(t.cam!!)?.let { Img.decode(it, 640) }?.let { b ->
                    handler.post { if (live[t.key] === t) { t.snapView.setImageBitmap(b); Img.store(this@MainActivity, "snap:${t.cam.id}", b) } }
                }
                // The next round starts 5 s after the whole loop ends, and only if snaps is still
                // this engine. A later buildPage or onStop replaces or clears snaps and so ends
                // the old chain.
                handler.postDelayed({ if (snaps === eng) run() }, 5000)
            }, "mosaic-snap").start()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        L.load(this)
        setContentView(R.layout.activity_main)
        L.apply(this)
        frame = MosaicFrame(this)
        // Index 0 keeps frame under the other children of grid_host.
        findViewById<FrameLayout>(R.id.grid_host).addView(frame, 0, FrameLayout.LayoutParams(-1, -1))
        events = EventPanel(this, { id -> openPlayer(id) }, { focusMosaic() })
        // The event panel is 320 dp wide, full height and pinned to the right edge; at density 2.0
        // that is 640 px.
        findViewById<FrameLayout>(R.id.root).addView(events,
            FrameLayout.LayoutParams((320 * resources.displayMetrics.density).toInt(), -1, Gravity.END))
        menu = findViewById(R.id.menu_scroll)
        val s = AppSettings.load(this)
        findViewById<TextView>(R.id.app_title).text = s.title
        // The logo view stays in its layout state unless the logo file exists.
        AppSettings.logoFile(this).takeIf { it.exists() }?.let { f ->
            findViewById<ImageView>(R.id.app_logo).apply {
                setImageBitmap(BitmapFactory.decodeFile(f.absolutePath)); visibility = View.VISIBLE
            }
        }
        setupRail()
        findViewById<View>(R.id.btn_prev).setOnClickListener { turnPage(-1) }
        findViewById<View>(R.id.btn_next).setOnClickListener { turnPage(1) }
        // Paired with unobserve in onDestroy. Any store change schedules a rebuild through
        // storeChanged.
        CameraStore.observe(storeChanged)
        loadCameras()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so that later getIntent calls return it instead of the launching
        // one.
        setIntent(intent)
        // Ramenée au premier plan (appui long ►, entrée HDMI ajoutée) : la page est refaite.
        if (shown) reloadAfterChange()
    }

    override fun onStart() {
        super.onStart()
        // A finishing activity sets no listeners and builds no tiles.
        if (isFinishing) return
        shown = true
        // Alert highlights may arrive off the UI thread, so they are posted to the handler.
        // takeAlert answers at once and posts its own work.
        AlertService.mosaicListener = { id, k -> handler.post { highlight(id, k) } }
        AlertService.mosaicTakeover = { id, _ -> takeAlert(id) }
        loadCameras()
        buildPage()
        // The tour starts only when it is enabled in CameraStore. onStop removes it again.
        if (CameraStore.tour(this)) handler.postDelayed(tour, AppSettings.load(this).tourSeconds * 1000L)
    }

    override fun onStop() {
        // shown is cleared first so that rebuild or alertEnd runnables still queued become no-ops.
        // Clearing snaps then ends the snapshot chain before releaseAll frees the players.
        shown = false
        snaps = null
        handler.removeCallbacks(tour)
        AlertService.visibleCamIds = emptySet()
        AlertService.mosaicListener = null
        AlertService.mosaicTakeover = null
        releaseAll()
        super.onStop()
    }

    override fun onDestroy() {
        CameraStore.unobserve(storeChanged)
        // Removes every pending runnable, including snapshot follow-ups and the status-clearing
        // delays from highlight.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    // ---- caméras et page ----

    fun loadCameras() {
        all = CameraStore.active(this)
        val zone = CameraStore.zone(this)
        // An invalid saved zone falls back to the empty zone, which is passed to Groups.filter
        // unchanged.
        cams = Groups.filter(all, if (Groups.valid(all, zone)) zone else "")
    }

    fun reloadAfterChange() {
        loadCameras()
        releaseAll()
        buildPage()
    }

    /**
     * Must run before any new tiles are added: it releases players, TV players and HDMI views,
     * detaches GL, empties live and removes every tile view from frame.
     */
    fun releaseAll() {
        for (t in live.values) {
            t.player?.release(); t.player = null
            t.tv?.release(); t.tv = null
            // runCatching keeps a failing TvView reset from stopping the release of the remaining
            // tiles.
            t.hdmiView?.let { runCatching { it.reset() } }; t.hdmiView = null
            t.video.detachGl()
        }
        live.clear()
        frame.removeAllViews()
    }

    /** La vue réellement affichée : AUTO suit le nombre de cases utiles. */
    private fun effectiveLayout(n: Int): MosaicLayout {
        val l = CameraStore.layout(this)
        if (l != MosaicLayout.AUTO) return l
        return when {
            n <= 1 -> MosaicLayout.L1
            n <= 4 -> MosaicLayout.L4
            n <= 9 -> MosaicLayout.L9
            else -> MosaicLayout.L16
        }
    }

    /** Case TV de la mosaïque : "tv" (chaîne du mur), "hdmi" (entrée de la TV), sinon null. */
    private fun tvKey(): String? = when {
        TvStore.wallEnabled(this) && TvStore.lastChannel(this) != null -> "tv"
        hdmiInput() != null && TvInputs.inTiles(this) -> "hdmi"
        else -> null
    }

    /**
     * Null when no HDMI input is saved, or when the saved id is not among the inputs TvInputs
     * currently reports.
     */
    private fun hdmiInput(): TvInputs.Hdmi? =
        CameraStore.hdmiWall(this)?.let { id -> TvInputs.hdmi(this).firstOrNull { it.id == id } }

    /**
     * Worked example: L9 has 9 cells. With a TV tile, per = 8; with 20 cameras, pages = (20 + 7) /
     * 8 = 3, and page 2 shows cameras 16 to 19. The TV cell is counted when the layout size is
     * chosen but not when cameras are paged.
     */
    fun buildPage() {
        releaseAll()
        val tvKey = tvKey()
        layout = effectiveLayout(cams.size + if (tvKey != null) 1 else 0)
        val cells = layout.cells
        // The clamp makes a TV slot saved under a larger layout land on an existing cell. A value
        // of -1 means the page has no TV cell.
        val tvCell = if (tvKey == null) -1 else CameraStore.tvSlot(this).coerceIn(0, cells.size - 1)
        // maxOf(1, …) keeps per positive, which keeps the page division below defined.
        val per = maxOf(1, cells.size - if (tvCell >= 0) 1 else 0)
        pages = maxOf(1, (cams.size + per - 1) / per)
        page = page.coerceIn(0, pages - 1)
        var pageCams = cams.drop(page * per).take(per)
        val bigIdx = cells.indexOfFirst { it.big }
        // Alerte : la caméra prend la grande case (30 s).
        alertBig?.let { id -> cams.firstOrNull { it.id == id } }?.takeIf { bigIdx >= 0 }?.let { c ->
            pageCams = (listOf(c) + pageCams.filter { it.id != c.id }).take(per)
        }
        val s = AppSettings.load(this)
        val wants = ArrayList<BuildPageWant>()
        // Only camera tiles count against this budget; the TV entry is always marked live.
        val budget = DecoderBudget.max(this)
        var ci = 0
        var liveCount = 0
        cells.forEachIndexed { i, cell ->
            if (i == tvCell) { wants.add(BuildPageWant(tvKey!!, cell, null, false, true)); return@forEachIndexed }
            val cam = pageCams.getOrNull(ci++) ?: return@forEachIndexed
            // Order of precedence: slowMain or streamMode 1 forces the sub stream, and streamMode
            // 2 forces the main one. Otherwise a single-cell layout, or the big cell with
            // bigTileMain, takes main, and any other cell follows mosaicSubStream.
            val main = when {
                cam.id in slowMain || s.streamMode == 1 -> false
                s.streamMode == 2 -> true
                layout == MosaicLayout.L1 || (cell.big && s.bigTileMain) -> true
                else -> !s.mosaicSubStream
            }
            // With a budget of 4, the first four camera cells play live and the fifth onward are
            // frozen.
            wants.add(BuildPageWant("cam:${cam.id}", cell, cam, !main, liveCount++ < budget))
        }
        val liveCams = wants.filter { it.live && it.cam != null }
        // Plan matériel / logiciel de la page, quand la box a été analysée.
        val plan = if (!DisplayPlan.exists(this)) null else DisplayPlan.hdmiGuard(
            DisplayPlan.page(DisplayPlan.capacity(this),
                DisplayPlan.slotsFor(this, liveCams.map { it.cam!! }, liveCams.filter { !it.sub }.map { it.cam!!.id }.toSet()),
                tvKey == "tv"), tvKey == "hdmi")
        val taken = wants.map { it.cell }
        // setGrid receives the n × n grid and only the cells that no entry took.
        frame.setGrid(layout.n, layout.n, cells.filter { it !in taken })
        for (w in wants) addTile(w, plan, s)
        // Frozen cameras are included here, so alerts still treat them as visible.
        AlertService.visibleCamIds = wants.mapNotNull { it.cam?.id }.toSet()
        val frozen = wants.count { it.cam != null && !it.live }
        // This engine exists only to take snapshots of the frozen cameras. buildPage replaces it
        // on every call, and that ends the previous snapshot chain.
        snaps = if (frozen == 0) null else EventEngine(wants.filter { it.cam != null && !it.live }.map { it.cam!! }, SnapNoop)
        // Removing before posting leaves at most one pending start of the snapshot loop.
        handler.removeCallbacks(snapTick); handler.post(snapTick)
        findViewById<View>(R.id.empty).visibility = if (wants.isEmpty()) View.VISIBLE else View.GONE
        findViewById<View>(R.id.btn_prev).visibility = if (pages > 1) View.VISIBLE else View.GONE
        findViewById<View>(R.id.btn_next).visibility = if (pages > 1) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.status).text = "${L.t("Vue")} ${layout.label}" +
            (if (pages > 1) "  ·  ${L.t("Page")} ${page + 1}/$pages" else "") +
            (if (CameraStore.zone(this).isNotEmpty()) "  ·  ${Groups.label(all, CameraStore.zone(this))}" else "")
        findViewById<TextView>(R.id.page_label).text = "${L.t("Page")} ${page + 1}/$pages"
        // The message is repeated on every build that has at least one frozen tile.
        if (frozen > 0) say(L.f("Cette box tient %d vidéos en direct à la fois : les autres caméras sont en vue figée (actualisée toutes les quelques secondes). OK sur une caméra : elle passe en direct.", budget))
        // Focus is not moved while the side menu or the event panel holds it.
        if (!menu.isShown && !events.isOpen) focusMosaic()
    }

    /**
     * The view is added to frame and registered in live before any player starts, so callbacks
     * that check live[key] find this tile.
     */
    private fun addTile(w: BuildPageWant, plan: DisplayPlan.Page?, s: AppSettings) {
        val v = layoutInflater.inflate(R.layout.tile_camera, frame, false) as FrameLayout
        frame.addView(v, MosaicFrame.LP(w.cell))
        val t = Tile(w.key, v, w.cell, w.cam)
        live[w.key] = t
        v.setOnClickListener { onTileClick(t) }
        v.setOnLongClickListener { tileMenu(t); true }
        // Restores the dimmed look of the moved tile after the rebuild that follows each page
        // change.
        if (moving == w.key) v.alpha = 0.5f
        t.video.fill = s.fillTiles
        when {
            w.cam != null -> {
                val cam = w.cam
                t.label.text = cam.name
                t.label.visibility = if (s.showNames || s.expert) View.VISIBLE else View.GONE
                // The last stored snapshot shows until the first frame. It also stays as the image
                // of a frozen tile.
                Img.cached(t.snapView, "snap:${cam.id}", 640)
                // Frozen tiles return here without a player; snapTick refreshes their image.
                if (!w.live) { t.status.text = L.t("Image fixe"); return }
                // Moteur « Mosaïque GL » : une seule vue GL dessine les cases de la page.
                if (VideoTextureView.glWanted()) {
                    val gl = glMosaic ?: GlMosaicView(this).also {
                        glMosaic = it
                        findViewById<FrameLayout>(R.id.grid_host).addView(it, 0, FrameLayout.LayoutParams(-1, -1))
                    }
                    t.video.attachGl(gl, w.key)
                }
                val p = CamPlayer(t.video, t.status, cam.name)
                p.muted = true
                // planSoft is set only when a plan exists, so the player's own value stands
                // otherwise.
                plan?.let { p.planSoft = cam.id in it.software }
                p.onFirstFrame = CamTileSnapshotAction(t, this, p, "snap:${cam.id}")
                p.onTooBig = CamTooBigAction(p, this, cam)
                // Mode expert : qualité réelle du flux sur le nom de la caméra.
                if (s.expert) p.onStats = { _, vw, vh, _, _, _ ->
                    val q = "${cam.name}  ${StreamQuality.label(vw, vh)}"
                    t.label.post { t.label.text = q }
                }
                t.player = p
                // w.sub is true unless the stream choice above picked the main stream.
                p.play(cam.url(w.sub))
            }
            w.key == "tv" -> {
                // With no last channel, the tile keeps its TvPlayer but nothing is played.
                val ch = TvStore.lastChannel(this) ?: return
                val p = TvPlayer(t.video, t.status)
                p.tile = true
                p.onPlaying = TvTileVisibleAction(t)
                p.onHdr = TvTileChannelAction(t, this)
                p.onHeavy = TvTileBlackAction(t)
                t.video.onVideoSize = TvTileResizeAction(tv4k, this, t)
                t.tv = p
                t.label.text = ch.name
                // tuneTile gets the SDR variant when one exists, otherwise the channel itself.
                tuneTile(t, mosaicChannel(ch) ?: ch)
            }
            else -> {
                val h = hdmiInput() ?: return
                val tvView = TvView(this)
                // Index 0 puts the input picture beneath the still image, label and status.
                v.addView(tvView, 0, FrameLayout.LayoutParams(-1, -1))
                t.hdmiView = tvView
                t.label.text = h.label
                t.status.text = "${h.label}\n${L.t("Connexion à l'entrée…")}"
                tvView.setCallback(HdmiTileCallback(h, t, this, tvView))
                // tune can throw, and then the status explains that the TV cannot show this input
                // in a small tile.
                runCatching { tvView.tune(h.id, TvContract.buildChannelUriForPassthroughInput(h.id)) }
                    .onFailure { t.status.text = "${h.label}\n${L.t("Cette TV n'affiche pas l'entrée dans une petite case")}" }
            }
        }
    }

    /** Variante de la chaîne permise en case (SDR), null s'il n'y en a pas. */
    fun mosaicChannel(ch: Channel): Channel? = TvStore.sdrVariant(this, ch)

    /**
     * The channel is recorded even when the tile has no TvPlayer; only play depends on tv.
     */
    fun tuneTile(tile: Tile, ch: Channel) {
        tile.channel = ch
        tile.tv?.play(ch.urls, ch.name)
    }

    /** TV en 4K : les caméras de la page passent en Texture ; vrai si l'une a changé. */
    fun applySurfaces(): Boolean {
        if (!tv4k.element) return false
        var changed = false
        for (t in live.values) if (t.cam != null && t.video.textureForSoft()) changed = true
        return changed
    }

    /** L'entrée HDMI occupe toute sa case. */
    fun hdmiGeometry(h: TvInputs.Hdmi, v: TvView) {
        val t = live["hdmi"] ?: return
        v.layoutParams = FrameLayout.LayoutParams(t.root.width, t.root.height)
        Diag.log("Mosaïque : source « ${h.label} » dans sa case (${t.root.width}×${t.root.height})")
    }

    /**
     * While a move is in progress, focus goes to the moved tile; otherwise it goes to frame's
     * first child.
     */
    fun focusMosaic() {
        val first: View? = moving?.let { live[it]?.root } ?: frame.getChildAt(0)
        first?.requestFocus()
    }

    private fun turnPage(d: Int) {
        if (pages <= 1) return
        // Adding pages keeps the result non-negative: page 0, d = -1 and 3 pages give (0 - 1 + 3)
        // % 3 = 2.
        page = (page + d + pages) % pages
        buildPage()
    }

    // ---- cases : OK, menu, déplacement ----

    private fun onTileClick(t: Tile) {
        val from = moving
        // While a move is in progress, OK ends it on this tile instead of opening it.
        if (from != null) { drop(from, t); return }
        when {
            t.cam != null -> openPlayer(t.cam.id)
            t.key == "hdmi" -> hdmiInput()?.let { TvInputs.open(this, it) }
            else -> tileSourceMenu()
        }
    }

    private fun openPlayer(camId: String) {
        // The index refers to the full CameraStore.load list, not to cams, because PlayerActivity
        // receives an index into that list. An unknown id opens nothing.
        val idx = CameraStore.load(this).indexOfFirst { it.id == camId }
        if (idx < 0) return
        startActivity(Intent(this, PlayerActivity::class.java).putExtra("index", idx))
    }

    /**
     * Tiles without a camera (TV or HDMI) get the move and source entries. Camera tiles get
     * player, layout and edit entries, with the editing ones behind Lock.require.
     */
    private fun tileMenu(t: Tile) {
        val cam = t.cam
        val items = ArrayList<Pair<String, () -> Unit>>()
        if (cam == null) {
            items.add(L.t("Déplacer") to MoveToTvAction(this))
            items.add(L.t("Source de la case TV") to { tileSourceMenu() })
        } else {
            items.add(L.t("Plein écran") to { openPlayer(cam.id) })
            items.add(L.t("Mettre en grande case") to PutCameraInBigAction(this, cam))
            items.add(L.t("Déplacer") to CameraMoveAction(this, cam))
            items.add(L.t("Renommer") to { Lock.require(this, RenameCameraAction(this, cam)) })
            items.add(L.t("Modifier") to { Lock.require(this, EditCameraByIdAction(this, cam)) })
            items.add(L.t(if (cam.alerts) "Alertes : désactiver" else "Alertes : activer") to
                { CameraStore.update(this, ToggleAlertsAction(cam)); Unit })
            items.add(L.t("Désactiver") to { Lock.require(this, ConfirmDisableAction(this, cam)) })
            items.add(L.t("Supprimer") to { Lock.require(this, ConfirmDeleteAction(this, cam)) })
        }
        // Labels and actions share indexes in items, and CameraMenuItemClick receives the whole
        // list.
        Ui.choose(this, cam?.name ?: L.t("TV"), items.map { it.first }.toTypedArray(), null, CameraMenuItemClick(items))
    }

    /** Déplacement d'une case : OK sur la case d'arrivée échange les deux. */
    fun startMove(key: String) {
        moving = key
        live[key]?.root?.alpha = 0.5f
        say(L.t("Déplacer…") + "  " + L.t("◀ ▶ : choisir     OK valider     Retour : annuler"))
        focusMosaic()
    }

    /**
     * Three cases: the same tile does nothing, and two cameras swap order in the store. When the
     * TV or HDMI tile is involved, the TV slot moves to the camera's cell; for example, dropping
     * "tv" on a camera in cell 3 stores tvSlot 3.
     */
    private fun drop(from: String, to: Tile) {
        moving = null
        val a = from.removePrefix("cam:")
        val b = to.key.removePrefix("cam:")
        val cells = layout.cells
        when {
            from == to.key -> {}
            from == "tv" || to.key == "tv" || to.key == "hdmi" || from == "hdmi" -> {
                // La case TV prend la place de l'autre case.
                val other = if (from.startsWith("cam:")) live[from]?.cell else to.cell
                other?.let { CameraStore.setTvSlot(this, cells.indexOf(it)) }
            }
            else -> swap(a, b)
        }
        Diag.log("Mosaïque : case déplacée ($from → ${to.key})")
        buildPage()
    }

    /** Échange deux caméras dans l'ordre enregistré. */
    private fun swap(a: String, b: String) {
        // The filter keeps the two ids in their saved order. Only when both are found does reorder
        // receive them reversed; otherwise the order is left untouched.
        val order = CameraStore.load(this).map { it.id }.filter { it == a || it == b }
        if (order.size == 2) CameraStore.reorder(this, order.reversed())
        // Refreshes cams so the following buildPage shows the new order.
        loadCameras()
    }

    fun putInBig(cam: Camera) {
        val bigIdx = layout.cells.indexOfFirst { it.big }
        if (bigIdx < 0) { say(L.t("Cette vue n'a pas de grande case")); return }
        val cell = layout.cells[bigIdx]
        // Matched by identity against the layout's cell object, as stored in each Tile.
        val inBig = live.values.firstOrNull { it.cell === cell }
        when {
            // Swaps with the camera in the big cell. If the big cell is empty, neither branch
            // applies and the page is only rebuilt.
            inBig?.cam != null -> swap(cam.id, inBig.cam.id)
            inBig != null -> { say(L.t("La TV est épinglée dans la grande case")); return }
        }
        Diag.log("Mosaïque : « ${cam.name} » dans la grande case")
        buildPage()
    }

    private fun highlight(id: String, k: EvKind) {
        val t = live["cam:$id"] ?: return
        t.status.text = L.t(k.fr)
        t.status.setBackgroundColor(k.color)
        // The captured tile is cleared after 10 s even if the page was rebuilt in the meantime.
        handler.postDelayed({ t.status.text = ""; t.status.setBackgroundColor(0) }, 10_000)
    }

    /** Grande case qui suit les alertes (vues 1+N, 30 s). */
    private fun takeAlert(id: String): Boolean {
        // Checks the last built layout and the current zone's cameras. It returns right away,
        // while the change itself runs on the UI thread.
        if (layout.cells.none { it.big } || cams.none { it.id == id }) return false
        handler.post {
            alertBig = id
            buildPage()
            // Each new alert restarts the 30 s window, so the latest alert camera keeps the big
            // cell.
            handler.removeCallbacks(alertEnd)
            handler.postDelayed(alertEnd, 30_000)
        }
        return true
    }

    // ---- vues ----

    private fun chooseLayout() {
        val cur = CameraStore.layout(this)
        val ls = MosaicLayout.values()
        val labels = ls.map { (if (it == cur) "●  " else "○  ") + "${L.t("Vue")} ${L.t(it.label)}" } +
            L.t("Vues enregistrées")
        Ui.choose(this, L.t("Vue"), labels.toTypedArray(),
            L.t("Dans le menu, « Vue » choisit le nombre de cases : 1, 4, 9 ou 16 caméras.")) { i ->
            if (i == ls.size) { viewSlots(); return@choose }
            CameraStore.setLayout(this, ls[i])
            Diag.log("Mosaïque : vue ${ls[i].label}")
            // A new layout starts again on the first page.
            page = 0
            buildPage()
        }
    }

    /** Les vues enregistrées (Jour, Nuit, Absence, Perso). */
    private fun viewSlots() {
        val d = Dialog(this)
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.menu_bg)
            val p = (16 * resources.displayMetrics.density).toInt(); setPadding(p, p, p, p)
        }
        box.addView(TextView(this).apply { text = L.t("Vues enregistrées"); textSize = 18f })
        for (slot in CameraStore.VIEW_SLOTS) {
            val row = TextView(this, null, 0, R.style.MenuItem).apply { text = slotLabel(slot, this@MainActivity) }
            row.setOnClickListener {
                val has = CameraStore.savedView(this, slot) != null
                val labels = if (has) arrayOf(L.t("Appliquer"), L.t("Remplacer par la vue actuelle"), L.t("Effacer"))
                    else arrayOf(L.t("Enregistrer la vue actuelle"))
                Ui.choose(this, L.t(slot), labels, null, PickLayoutSlotClick(has, this, slot, row, d))
            }
            box.addView(row, LinearLayout.LayoutParams(-1, -2))
        }
        d.setContentView(box)
        d.show()
        // Child 0 is the title, so child 1 is the first slot row.
        box.getChildAt(1)?.requestFocus()
    }

    fun saveViewTo(slot: String) {
        // Stores the layout name, the zone, the page, the TV slot and the full saved camera order;
        // applyView reads back the same keys.
        val v = JSONObject().put("layout", CameraStore.layout(this).name)
            .put("zone", CameraStore.zone(this)).put("page", page)
            .put("tvSlot", CameraStore.tvSlot(this))
            .put("order", JSONArray(CameraStore.load(this).map { it.id }))
        CameraStore.saveView(this, slot, v)
        Diag.log("Vue « $slot » enregistrée (${CameraStore.layout(this).label})")
        say(L.t("Vue enregistrée"))
    }

    fun applyView(slot: String) {
        val v = CameraStore.savedView(this, slot) ?: return
        // An unknown layout name is ignored and the current layout stays. Missing keys become ""
        // or 0 through optString and optInt.
        runCatching { MosaicLayout.valueOf(v.optString("layout")) }.getOrNull()?.let { CameraStore.setLayout(this, it) }
        CameraStore.setZone(this, v.optString("zone"))
        CameraStore.setTvSlot(this, v.optInt("tvSlot"))
        v.optJSONArray("order")?.let { a -> CameraStore.reorder(this, (0 until a.length()).map { a.getString(it) }) }
        // Not checked here; the buildPage below clamps it to the available pages.
        page = v.optInt("page")
        Diag.log("Vue « $slot » appliquée")
        say("${L.t("Vue")} « ${L.t(slot)} »")
        loadCameras()
        buildPage()
    }

    // ---- menu latéral ----

    private fun setupRail() {
        // Hidden items are removed first, so the up and down focus chain links only the visible
        // rail entries.
        for (id in RailHiddenIds()) findViewById<View>(id).visibility = View.GONE
        val order = RailOrderIds().map { findViewById<View>(it) }.filter { it.visibility == View.VISIBLE }
        order.zipWithNext { a, b -> a.nextFocusDownId = b.id; b.nextFocusUpId = a.id }
        // Every rail action closes the menu before it runs, so dialogs open over the mosaic.
        fun on(id: Int, act: () -> Unit) = findViewById<View>(id).setOnClickListener { closeMenu(); act() }
        on(R.id.btn_home) { startActivity(Intent(this, HomeActivity::class.java).putExtra("stay", true)) }
        on(R.id.btn_layout) { chooseLayout() }
        on(R.id.btn_zone) {
            Groups.choose(this, all, CameraStore.zone(this)) { z ->
                CameraStore.setZone(this, z); page = 0; loadCameras(); buildPage()
            }
        }
        on(R.id.btn_tour) {
            val onNow = !CameraStore.tour(this)
            CameraStore.setTour(this, onNow)
            // The pending tour is always removed, so a toggle never leaves two tours running.
            handler.removeCallbacks(tour)
            if (onNow) handler.postDelayed(tour, AppSettings.load(this).tourSeconds * 1000L)
            railTexts()
        }
        on(R.id.btn_tv) { tileSourceMenu() }
        on(R.id.btn_alerts) {
            val p = AlertPrefs.load(this); p.enabled = !p.enabled; p.save(this)
            // sync follows the enabled change so the alert service picks it up.
            AlertService.sync(this); railTexts()
        }
        on(R.id.btn_armed) {
            val p = AlertPrefs.load(this); p.away = !p.away; p.save(this); railTexts()
        }
        on(R.id.btn_events) { events.open() }
        on(R.id.btn_nav_rec) { startActivity(Intent(this, RecordingsActivity::class.java)) }
        on(R.id.btn_add) { Lock.require(this, OpenEditCameraAction(this)) }
        on(R.id.btn_scan) { Lock.require(this, OpenScanAction(this)) }
        on(R.id.btn_settings) { Lock.require(this, OpenSettingsAction(this)) }
        findViewById<View>(R.id.menu_head).isFocusable = false
        railTexts()
    }

    private fun railTexts() {
        findViewById<TextView>(R.id.btn_tour).text =
            L.t(getString(if (CameraStore.tour(this)) R.string.tour_on else R.string.tour_off))
        val p = AlertPrefs.load(this)
        findViewById<TextView>(R.id.btn_alerts).text =
            L.t("Alertes vidéo") + " : " + L.t(if (p.enabled) "oui" else "non")
        findViewById<TextView>(R.id.btn_armed).text = L.t(if (p.away) "Armé" else "Désarmé")
    }

    override fun openMainMenu() {
        menu.visibility = View.VISIBLE
        // Focuses the first rail entry that is on screen and focusable.
        RailOrderIds().map { findViewById<View>(it) }.firstOrNull { it.isShown && it.isFocusable }?.requestFocus()
    }

    private fun closeMenu() {
        // Does nothing when the menu is already hidden, so focus is not pulled back to the mosaic.
        if (menu.visibility != View.VISIBLE) return
        menu.visibility = View.GONE
        focusMosaic()
    }

    /** Source de la case TV : entrée HDMI, chaîne du mur, ou aucune. */
    private fun tileSourceMenu() {
        val labels = ArrayList<String>()
        val acts = ArrayList<() -> Unit>()
        // HDMI inputs come first, then up to 30 favorite channels (all channels if there are no
        // favorites), then the remove option. acts is filled in step with labels, so an index
        // selects the same entry in both.
        for (h in TvInputs.hdmi(this)) {
            // Choosing an input turns the wall channel off, and choosing a channel clears the
            // input, so tvKey finds at most the one just chosen.
            labels.add(h.label); acts.add { CameraStore.setHdmiWall(this, h.id); TvStore.setWall(this, false) }
        }
        for (ch in TvStore.favoriteChannels(this).ifEmpty { TvStore.channels(this) }.take(30)) {
            labels.add(ch.name)
            acts.add { CameraStore.setHdmiWall(this, null); TvStore.setWall(this, true); TvStore.setWallChannel(this, ch.id) }
        }
        labels.add(L.t("Aucune (retirer la case)"))
        acts.add { CameraStore.setHdmiWall(this, null); TvStore.setWall(this, false) }
        if (tvKey() != null) { labels.add(L.t("Déplacer")); acts.add(MoveToTvFromMenuAction(this)) }
        labels.add(L.t("Entrées HDMI dans les cases (accueil, mosaïque)"))
        acts.add {
            Ui.choose(this, L.t("Entrées HDMI dans les cases (accueil, mosaïque)"),
                arrayOf(L.t("oui"), L.t("non : rangée des sources seulement")), null,
                ChooseHdmiInTilesClick(TvInputs.inTiles(this), this))
        }
        Ui.choose(this, L.t("Source de la case TV"), labels.toTypedArray(), null, ChooseTileSourceClick(acts, this))
    }

    // ---- touches ----

    private fun focusedTile(): Tile? {
        val f = currentFocus ?: return null
        // Matched by identity, so focus on a child inside a tile finds no tile.
        return live.values.firstOrNull { it.root === f }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val t = focusedTile()
        when (keyCode) {
            KeyEvent.KEYCODE_MENU -> { if (t != null) tileMenu(t) else openMainMenu(); return true }
            KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_PAGE_DOWN -> { turnPage(1); return true }
            KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_PAGE_UP -> { turnPage(-1); return true }
            // The left edge means no focused tile or a tile in column 0. When this condition is
            // false, the key falls through to the default handling.
            KeyEvent.KEYCODE_DPAD_LEFT -> if (menu.visibility != View.VISIBLE && (t == null || t.cell.col == 0)) {
                // Au bord gauche : page précédente, sinon le menu.
                if (page > 0) turnPage(-1) else openMainMenu()
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (menu.visibility == View.VISIBLE) { closeMenu(); return true }
                // The right edge is reached when col + colSpan ≥ n; in a 2 × 2 layout, a tile at
                // col 1 with span 1 gives 2 ≥ 2.
                if (t != null && t.cell.col + t.cell.colSpan >= layout.n) {
                    // Au bord droit : page suivante, sinon les événements.
                    if (page < pages - 1) turnPage(1) else events.open()
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onBackPressed() {
        // Checked in order: menu, event panel, move in progress, kiosk mode, then an exit
        // confirmation when this is the task's root activity.
        when {
            menu.visibility == View.VISIBLE -> closeMenu()
            events.isOpen -> events.close()
            moving != null -> { moving = null; buildPage() }
            AppSettings.load(this).kiosk -> Unit      // kiosque : Retour ne quitte pas la mosaïque
            isTaskRoot -> if (ExitGuard.confirm(this)) super.onBackPressed()
            else -> super.onBackPressed()
        }
    }

    private fun say(msg: String) {
        val m = findViewById<TextView>(R.id.message)
        m.text = msg
        m.visibility = View.VISIBLE
        handler.removeCallbacks(hideMessage)
        // A new message restarts the 5 s timer instead of being hidden early by an older one.
        handler.postDelayed(hideMessage, 5000)
    }
    private val hideMessage = Runnable { findViewById<View>(R.id.message).visibility = View.GONE }

    companion object {
        /** Libellé d'une vue enregistrée : son nom, puis la vue qu'elle garde, ou « vide ». */
        fun slotLabel(slot: String, ctx: Context): CharSequence {
            val v = CameraStore.savedView(ctx, slot)
                ?: return "${L.t(slot)}  ·  ${L.t("vide")}"
            // An unreadable layout name is shown with the AUTO label.
            val l = runCatching { MosaicLayout.valueOf(v.optString("layout")) }.getOrDefault(MosaicLayout.AUTO)
            val zone = v.optString("zone")
            return "${L.t(slot)}  ·  ${L.t("Vue")} ${L.t(l.label)}" +
                if (zone.isNotEmpty()) "  ·  ${Groups.label(CameraStore.active(ctx), zone)}" else ""
        }
    }
}
