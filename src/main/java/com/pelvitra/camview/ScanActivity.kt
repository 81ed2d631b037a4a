/*
 * Runs four network discovery jobs in parallel to find cameras and recorders, collects what each
 * job learns about an address into a shared map, and lists the installed cameras alongside the
 * devices found. Discovery threads call update, which merges results under a lock and posts a
 * single coalesced rematch to the UI thread. When the last job ends, scanDone fills in MAC
 * addresses from the ARP table, stores any MAC that installed cameras lack, and lets rematch offer
 * address updates. Adding devices opens a dialog: each device is probed on its own thread with its
 * own or the shared credentials, and runPending records the result on the UI thread.
 */
package com.pelvitra.camview

import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.pelvitra.camview.events.EventEngine
import com.pelvitra.camview.web.NetScanner
import java.util.concurrent.atomic.AtomicInteger

/**
 * Recherche des caméras et enregistreurs du réseau local (ONVIF, SADP, Dahua, ports, table ARP),
 * ajout des appareils cochés, chacun testé avec ses identifiants, et mise à jour de l'adresse
 * d'une caméra retrouvée ailleurs (même MAC). Les caméras installées se cochent pour être
 * coupées, réactivées ou supprimées par lot.
 */
class ScanActivity : BaseActivity() {

    /** Appareil trouvé, complété par chaque méthode de recherche. */
    class Found(val ip: String) {
        /**
         * Each field is filled by whichever discovery method reports it, so any field may stay at
         * its default.
         */
        var brand: Brand? = null
        var onvif = false
        var onvifName = ""
        var rtsp = false
        var model = ""
        var mac = ""
        var type = ""          // « IPC » / « NVR » quand SADP ou Dahua l'a dit
        /**
         * Defaults to 80 until a discovery reply gives another port; the probe and the created
         * cameras use it.
         */
        var httpPort = 80
        var state = ""         // résultat de l'ajout
        fun lastOctet(): Int = ip.substringAfterLast('.').toIntOrNull() ?: 0
    }

    /** Appareil en cours d'ajout : ses identifiants propres, sa ligne, et ce que la sonde a donné. */
    internal class Pending(val f: Found, val user: EditText, val pass: EditText, val line: TextView) {
        /**
         * Volatile because the probe thread writes these and runPending reads them on the UI
         * thread; exactly one of them is set per probe.
         */
        @Volatile var info: DeviceProbe.Info? = null
        @Volatile var error: Exception? = null
        /**
         * Number of cameras stored for this device; 0 means it is not added yet, so the next press
         * of the test button probes it again.
         */
        var added = 0
    }

    /**
     * Also written from runPending in the companion, which is why it is not private.
     */
    lateinit var status: TextView
    /** Caméras installées cochées (ids). */
    val checked: MutableSet<String> = HashSet()
    private val picked = HashSet<String>()     // appareils trouvés cochés (adresses)
    /**
     * Written by discovery threads through update and read on the UI thread, so every access holds
     * its lock; insertion order is kept, but rows are sorted before display.
     */
    private val found = LinkedHashMap<String, Found>()
    /**
     * Stops the same address being offered twice within one scan; scan clears it.
     */
    private val offered = HashSet<String>()    // adresses déjà proposées pour une mise à jour
    /**
     * Number of discovery jobs still running: 4 at the start of a scan, 0 when idle. A nonzero
     * value blocks a new scan and holds back address-update offers.
     */
    private val running = AtomicInteger(0)
    /**
     * True while a rematch is already queued on the UI thread, so a burst of updates redraws the
     * list once.
     */
    @Volatile private var refreshPosted = false
    private var cams: List<Camera> = emptyList()
    private lateinit var camTitle: TextView
    private lateinit var camList: LinearLayout
    private lateinit var foundList: LinearLayout
    private val net by lazy { NetScanner(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loaded before any view is built, because text() and the buttons translate through L.
        L.load(this)
        val scroll = ScrollView(this).apply { setBackgroundColor(0xFF0E0E10.toInt()) }
        val list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(32), dp(28), dp(32), dp(40))
        }
        scroll.addView(list)
        setContentView(scroll)
        window.decorView.layoutDirection = if (L.rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR

        list.addView(text("Caméras : installées, recherche et ajout", 28f, 0xFFF5F5F7.toInt(), true))
        status = text("", 15f, 0xFF8E8E93.toInt()).apply { setPadding(0, dp(6), 0, dp(10)) }
        list.addView(status)
        val bar = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Each button only calls its action; the actions report problems through status rather
        // than by disabling buttons.
        for ((label, act) in listOf<Pair<String, () -> Unit>>(
            "Rechercher à nouveau" to { scan() }, "Ajouter la sélection" to { addSelected() },
            "Tout sélectionner" to { selectAll() }, "Activer / couper" to { toggleChecked() },
            "Supprimer la sélection" to { deleteChecked() })) {
            bar.addView(Button(this, null, 0, R.style.TvButton).apply {
                text = L.t(label); setOnClickListener { act() }
            }, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(10) })
        }
        // The five actions may be wider than the screen: the row scrolls as the focus moves along it.
        list.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(bar) })
        camTitle = text("", 20f, 0xFFF5F5F7.toInt(), true).apply { setPadding(0, dp(18), 0, dp(8)) }
        list.addView(camTitle)
        camList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        list.addView(camList)
        list.addView(text("Trouvées sur le réseau, pas encore ajoutées", 20f, 0xFFF5F5F7.toInt(), true)
            .apply { setPadding(0, dp(18), 0, dp(8)) })
        foundList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        list.addView(foundList)
        // Starts the focus on the first action so remote-control navigation has a starting point.
        bar.getChildAt(0).requestFocus()
        // Installed cameras are loaded before the scan, so rematch can tell new devices from ones
        // already added.
        reloadCams()
        scan()
    }

    /**
     * Truncates: at density 1.5, dp(10) gives 15 px and dp(7) gives 10 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun text(t: String, sp: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
        text = L.t(t); setTextColor(color); setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    private fun row(t: String, dim: Boolean) = TextView(this).apply {
        text = t
        setTextColor(resources.getColorStateList(R.color.row_text))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        setBackgroundResource(R.drawable.set_row_bg); isFocusable = true
        setPadding(dp(20), dp(12), dp(20), dp(12))
        // Dimmed rows mark disabled cameras and devices already added.
        if (dim) alpha = 0.6f
    }

    /**
     * -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full-width rows of natural height.
     */
    private fun addRow(to: LinearLayout, v: View) =
        to.addView(v, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(6) })

    // --- caméras installées ----------------------------------------------------

    private fun camLine(c: Camera) = (if (c.id in checked) "☑  " else "☐  ") + c.name + "   ·   " +
        EventEngine.hostOf(c) + if (c.enabled) "" else "   ·   " + L.t("Désactivée")

    /** Relit les caméras installées et refait leurs lignes. */
    fun reloadCams() {
        cams = CameraStore.load(this)
        // Drops checks on cameras that have been deleted, so the batch actions only see existing
        // ids.
        checked.retainAll(cams.map { it.id }.toSet())
        camTitle.text = L.t("Caméras installées") + "   ·   " + L.f("%d caméra(s) installée(s)", cams.size)
        camList.removeAllViews()
        for (c in cams) {
            val v = row(camLine(c), !c.enabled)
            // OK coche ou décoche sur place, pour garder le focus ; appui long : les actions de la caméra.
            v.setOnClickListener { if (!checked.remove(c.id)) checked.add(c.id); v.text = camLine(c) }
            // The "Décocher" entry is offered only when the camera is currently checked.
            v.setOnLongClickListener {
                Ui.options(this, c.name, listOfNotNull(L.t("Activer / couper") to DoActionToggle(c, this),
                    (L.t("Décocher") to DoActionUnselect(this, c)).takeIf { c.id in checked }))
                // Returning true consumes the long press, so the click listener does not also
                // toggle the checkbox.
                true
            }
            addRow(camList, v)
        }
    }

    private fun toggleChecked() {
        val sel = cams.filter { it.id in checked }
        if (sel.isEmpty()) { status.text = L.t("Aucun appareil sélectionné"); return }
        // Each checked camera is toggled independently; the checks are kept.
        sel.forEach { DoActionToggle(it, this)() }
    }

    private fun deleteChecked() {
        val sel = cams.filter { it.id in checked }
        if (sel.isEmpty()) {
            status.text = L.t("Cochez d'abord les caméras installées à supprimer (◀ jusqu'à la case, puis OK).")
            return
        }
        // The message names every selected camera; the delete itself runs in DeleteCheckedAction.
        Ui.choose(this, L.f("Supprimer %d caméra(s) ?", sel.size), arrayOf(L.t("Annuler"), L.t("Supprimer")),
            sel.joinToString(", ", transform = DeleteCheckedName), DeleteCheckedAction(sel, this))
    }

    // --- recherche ---------------------------------------------------------------

    private fun scan() {
        // A scan is already in progress; its results would be cleared under it.
        if (running.get() > 0) return
        val lan = NetCheck.lan()
        if (lan == null) {
            status.text = L.t("Aucune connexion réseau locale détectée (Wi-Fi ou Ethernet).")
            return
        }
        synchronized(found) { found.clear() }
        picked.clear(); offered.clear()
        // Redraws with the emptied map, so stale rows disappear before new results arrive.
        rematch()
        val self = lan.first.hostAddress ?: ""
        status.text = L.f("Recherche sur %s.0/24 (cet appareil : %s)…", self.substringBeforeLast('.'), self)
        // Set before any thread starts, so a job that ends early cannot bring the count to 0 while
        // others are still pending.
        running.set(4)
        // The last of the four jobs to end gives the result.
        fun job(work: () -> Unit) = Thread {
            // Exceptions are swallowed so that every job reaches the decrement; otherwise running
            // would never return to 0 and scanDone would never run.
            try { work() } catch (_: Exception) {}
            if (running.decrementAndGet() == 0) runOnUiThread { scanDone() }
        }.apply { isDaemon = true }.start()
        job { net.onvifDiscover(lan, OnvifDiscoverHandler(this)) }
        job { net.sadpDiscover(lan, SadpProbeHandler(this)) }
        job { net.dahuaDiscover(lan, DahuaDiscoverHandler(this)) }
        job {
            net.portScan(NetCheck.hosts(lan)) { ip, brand ->
                val up: (Found) -> Unit = if (brand != null) PortScanFoundUpdater(brand) else { f -> f.rtsp = true }
                update(ip, up)
            }
        }
    }

    /** Complète l'appareil [ip] (créé au besoin) ; les lignes suivent sur le fil de l'écran. */
    fun update(ip: String, block: (Found) -> Unit) {
        // getOrPut creates the entry on the first report for an address; later reports from other
        // methods refine the same object.
        synchronized(found) { block(found.getOrPut(ip) { Found(ip) }) }
        if (refreshPosted) return
        refreshPosted = true
        // The flag is cleared before rematch runs, so an update that arrives during the redraw
        // posts another one.
        runOnUiThread { refreshPosted = false; if (!isDestroyed) rematch() }
    }

    private fun scanDone() {
        // The last job can end after the screen has closed; its views must not be touched then.
        if (isDestroyed) return
        val macs = net.arp()
        val list = synchronized(found) {
            // ARP only fills in MACs that discovery left blank; a reported MAC takes precedence.
            found.values.onEach { f -> if (f.mac.isBlank()) macs[f.ip]?.let { f.mac = it } }.toList()
        }
        status.text = if (list.isEmpty())
            L.t("Aucun appareil trouvé. Vérifiez que la box est sur le même réseau/VLAN que les caméras.")
            else L.f("%d appareil(s) trouvé(s).", list.size)
        // Les caméras installées sans MAC apprennent celle de leur adresse.
        val byIp = list.filter { it.mac.isNotBlank() }.associate { it.ip to it.mac }
        // The store is written only when an installed camera lacks a MAC and its host was seen
        // with one.
        if (cams.any { it.mac.isBlank() && EventEngine.hostOf(it) in byIp }) {
            CameraStore.update(this, LearnMacsApply(byIp))
            reloadCams()
        }
        // With running at 0, this rematch may also offer an address update.
        rematch()
    }

    private fun foundLine(f: Found, added: Boolean): String {
        // The ONVIF name is dropped when it repeats the model, and blank parts are removed before
        // joining.
        val what = listOf(f.brand?.label ?: "", f.model, f.onvifName.takeIf { it != f.model } ?: "", f.type,
            if (f.mac.isNotBlank()) "MAC ${f.mac}" else "").filter { it.isNotBlank() }.joinToString("   ·   ")
        val mark = if (added) "✓  " else if (f.ip in picked) "☑  " else "☐  "
        val state = if (added) L.t("Déjà ajoutée") else f.state.ifBlank { L.t("Trouvée, non ajoutée") }
        return "$mark${f.ip}   —   ${what.ifBlank { "RTSP" }}\n$state"
    }

    /** Rapproche les appareils trouvés des caméras installées (adresse, puis MAC) et refait leurs lignes. */
    fun rematch() {
        val hosts = cams.map { EventEngine.hostOf(it) }.toSet()
        // A sorted copy is taken under the lock, so the loop below does not hold the lock while
        // discovery threads keep writing.
        val list = synchronized(found) { found.values.sortedWith(FoundLastOctetComparator()) }
        foundList.removeAllViews()
        for (f in list) {
            val added = f.ip in hosts
            val v = row(foundLine(f, added), added)
            v.setOnClickListener {
                // Rows of devices already added ignore OK; the others toggle their pick and redraw
                // in place, which keeps focus.
                if (!added) { if (!picked.remove(f.ip)) picked.add(f.ip); v.text = foundLine(f, false) }
            }
            addRow(foundList, v)
        }
        // Offers are held back until discovery has finished, so a MAC not yet learned does not
        // lead to a missed or premature match.
        if (running.get() == 0) offerNewIp(list, hosts)
    }

    /** Une caméra installée retrouvée à une autre adresse (même MAC) : proposer la nouvelle, une à la fois. */
    private fun offerNewIp(list: List<Found>, hosts: Set<String>) {
        for (f in list) {
            // Devices without a MAC, at an installed address, or already offered in this scan are
            // skipped.
            if (f.mac.isBlank() || f.ip in hosts || f.ip in offered) continue
            // The stored MAC is normalised, so "aa-bb-cc-dd-ee-ff" is compared as
            // "AA:BB:CC:DD:EE:FF".
            val cam = cams.firstOrNull { it.mac.uppercase().replace('-', ':') == f.mac } ?: continue
            offered.add(f.ip)
            val old = EventEngine.hostOf(cam)
            // All cameras on the old host are gathered, for example every channel of a recorder,
            // so they can move together.
            val same = cams.filter { EventEngine.hostOf(it) == old }
            Ui.choose(this, L.f("Mettre à jour l'adresse de « %s » ?", cam.name),
                arrayOf(L.t("Mettre à jour l'adresse"), L.t("L'ajouter comme nouvelle caméra"), L.t("Plus tard")),
                L.f("Même appareil (adresse MAC %s) : %s → %s.", f.mac, old, f.ip)) { i ->
                when (i) {
                    0 -> OfferNewIpApply(this, same, cam, old, f)()
                    // Choosing to add it as new only picks the device; the user still adds it
                    // through the add action.
                    1 -> { picked.add(f.ip); rematch() }
                    else -> rematch()
                }
            }
            // Only one dialog is opened per call; the next candidate is offered by the rematch
            // that each choice triggers.
            return
        }
    }

    /** [url] avec l'hôte [old] remplacé par [new] ; identifiants, port et chemin gardés. */
    fun swapHost(url: String, old: String, new: String): String =
        url.replace(Regex("(://(?:[^@/]*@)?)" + Regex.escape(old) + "(?=[:/?]|$)")) { it.groupValues[1] + new }

    // --- ajout -------------------------------------------------------------------

    private fun selectAll() {
        val hosts = cams.map { EventEngine.hostOf(it) }.toSet()
        // Keys are copied under the lock; addresses already installed are never picked.
        val fresh = synchronized(found) { found.keys.filter { it !in hosts } }
        if (fresh.isEmpty()) { status.text = L.t("Aucun nouvel appareil à sélectionner."); return }
        picked.addAll(fresh); rematch()
    }

    private fun addSelected() {
        val hosts = cams.map { EventEngine.hostOf(it) }.toSet()
        // Picked addresses that became installed since being checked are excluded here.
        val sel = synchronized(found) { found.values.filter { it.ip in picked && it.ip !in hosts } }
            .sortedWith(FoundLastOctetComparator())
        if (sel.isEmpty()) {
            status.text = L.t("Cochez d'abord les appareils à ajouter (OK sur une ligne, ou « Tout sélectionner »).")
            return
        }
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0) }
        box.addView(TextView(this).apply {
            text = L.t("Identifiants communs, ou propres à chaque caméra (case vide = identifiant commun). Chaque caméra est testée avant d'être ajoutée.")
        })
        fun field(hint: String, secret: Boolean) = EditText(this).apply {
            this.hint = L.t(hint); isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or if (secret) InputType.TYPE_TEXT_VARIATION_PASSWORD else 0
        }
        fun pair(a: View, b: View) = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(a, LinearLayout.LayoutParams(0, -2, 1f)); addView(b, LinearLayout.LayoutParams(0, -2, 1f))
        }
        // The shared username is prefilled with "admin"; each device's own fields start empty.
        val user = field("Identifiant", false).apply { setText("admin") }
        val pass = field("Mot de passe commun", true)
        box.addView(pair(user, pass))
        val items = sel.map { f ->
            val line = TextView(this).apply {
                // Removes the checkbox mark before the first double space and the state line after
                // the newline, leaving the address and the details.
                text = foundLine(f, false).substringAfter("  ").substringBefore('\n'); setPadding(0, dp(12), 0, 0)
            }
            val u = field("Identifiant", false)
            val p = field("Mot de passe", true)
            box.addView(line); box.addView(pair(u, p))
            Pending(f, u, p, line)
        }
        val dlg = AlertDialog.Builder(this, R.style.CamDialog)
            .setTitle(L.t("Ajouter la sélection"))
            .setView(ScrollView(this).apply { addView(box) })
            .setPositiveButton(L.t("Tester et ajouter")) { _, _ -> AddSelectedGo() }
            .setNegativeButton(L.t("Fermer"), null)
            .show()
        // The dialog stays open while the devices are tested, so each line shows its result.
        val go = dlg.getButton(AlertDialog.BUTTON_POSITIVE)
        // Replacing the listener after show() stops the dialog from closing on press. Each press
        // probes only devices not yet added, so a retry with corrected passwords skips the ones
        // that succeeded.
        go.setOnClickListener { test(items.filter { it.added == 0 }, user, pass, go) }
        dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener { AddSelectedClose(dlg)() }
    }

    private fun test(items: List<Pending>, user: EditText, pass: EditText, go: Button) {
        // With no items, left would never count down and the button would stay disabled, so
        // nothing starts.
        if (items.isEmpty()) return
        go.isEnabled = false
        // Counts outstanding probes; runPending finishes the round when this reaches 0.
        val left = AtomicInteger(items.size)
        for (p in items) {
            // An empty field takes the shared value.
            val u = p.user.text.toString().trim().ifEmpty { user.text.toString().trim() }
            // Usernames are trimmed but passwords are not, because spaces can belong to a
            // password.
            val w = p.pass.text.toString().ifEmpty { pass.text.toString() }
            p.line.text = "${p.f.ip}   —   ${L.t("Vérification…")}"
            Thread {
                // The blocking probe runs off the UI thread; its outcome goes into the volatile
                // fields on Pending.
                try { p.info = DeviceProbe.probe(p.f.ip, p.f.httpPort, u, w, p.f.brand) } catch (e: Exception) { p.error = e }
                runOnUiThread(RunPendingRunnable(p, u, w, this, left, items, go, pass))
            }.apply { isDaemon = true }.start()
        }
    }

    /** Une caméra par voie de l'appareil : ses vrais flux s'il les a donnés, sinon ses voies (et leurs noms). */
    internal fun makeCameras(f: Found, info: DeviceProbe.Info, user: String, pass: String): List<Camera> {
        val base = if (info.isRecorder) "${info.model.ifBlank { "NVR" }} ${f.lastOctet()}" else "Caméra ${f.ip}"
        // With explicit streams, each one becomes a custom-URL camera; two streams give "base -
        // CH1" and "base - CH2", and a missing substream becomes an empty string.
        if (info.streams.isNotEmpty()) return info.streams.mapIndexed { i, (main, sub) ->
            Camera(name = if (info.streams.size > 1) "$base - CH${i + 1}" else base, brand = Brand.CUSTOM,
                host = f.ip, username = user, password = pass, customUrl = main, customSubUrl = sub ?: "",
                httpPort = f.httpPort, mac = f.mac)
        }
        // With no channel list, channels are numbered from 1 to info.channels; a count of 0 yields
        // no cameras.
        val chans = info.chList.ifEmpty { (1..info.channels).toList() }
        return chans.map { ch ->
            Camera(name = info.names[ch] ?: if (chans.size > 1) "$base - CH$ch" else base, brand = info.brand,
                host = f.ip, username = user, password = pass, channel = ch, httpPort = f.httpPort, mac = f.mac)
        }
    }

    companion object {
        /**
         * Résultat d'une sonde, sur le fil de l'écran : les caméras de l'appareil sont ajoutées avec
         * les identifiants testés ; après le dernier, le bilan, le bouton revient et, en cas d'échec,
         * le mot de passe commun reprend le focus.
         */
        internal fun runPending(p: Pending, user: String, pass: String, a: ScanActivity, left: AtomicInteger,
                                items: List<*>, go: Button, input: EditText) {
            val info = p.info
            if (info != null) {
                val made = a.makeCameras(p.f, info, user, pass)
                // Cameras are stored with the credentials that passed the probe, not with the
                // current text of the fields.
                CameraStore.update(a, RunAddAppender(made))
                p.added = made.size
                Diag.log("Caméras : ${p.f.ip} ajoutée (${made.size} voie(s))")
            }
            p.f.state = when {
                info != null -> L.t("Ajoutée ✓")
                p.error is DeviceProbe.AuthException -> L.t("Mot de passe refusé")
                else -> L.t("Échec") + " : " + (p.error?.message ?: "").take(60)
            }
            p.line.text = "${p.f.ip}   —   ${p.f.state}"
            // Only the last result of the round finishes it, and only while the screen still
            // exists.
            if (left.decrementAndGet() > 0 || a.isDestroyed) return
            go.isEnabled = true
            // The total covers this round's items only, since earlier successes are filtered out
            // before test is called.
            a.status.text = L.f("%d caméra(s) ajoutée(s).", items.sumOf { (it as Pending).added })
            // Focus returns to the shared password field so a failed round can be corrected and
            // retried.
            if (items.any { (it as Pending).info == null }) input.requestFocus()
            // reloadCams comes first, so rematch marks the new addresses as already added.
            a.reloadCams(); a.rematch()
        }
    }
}
