/*
 * Lets the user create or edit a stored camera through a form, with a live URL preview and a test
 * playback. onCreate binds the views and fills them either from the stored camera whose id came in
 * the intent, or from defaults and optional host/brand extras. It then wires the brand spinner and
 * several text fields to refresh. refresh, test and save all build a Camera through readForm,
 * whose validation depends on whether the selected brand uses a custom URL. The preview player is
 * created on the first test and released in onStop.
 */
package com.pelvitra.camview

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.pelvitra.camview.events.HealthStore
import java.util.UUID

class EditCameraActivity : BaseActivity() {

    private lateinit var name: EditText
    private lateinit var brand: Spinner
    private lateinit var host: EditText
    private lateinit var port: EditText
    private lateinit var user: EditText
    private lateinit var pass: EditText
    private lateinit var channel: EditText
    private lateinit var count: EditText
    private lateinit var customUrl: EditText
    private lateinit var customSubUrl: EditText
    private lateinit var zone: EditText
    private lateinit var httpPort: EditText
    private lateinit var urlPreview: TextView
    private lateinit var hint: TextView
    private lateinit var standardGroup: View
    private lateinit var customGroup: View
    private lateinit var countGroup: View

    /**
     * Null means a new camera is being created; when set, it supplies the id to reuse, shows the
     * delete button and hides the count field.
     */
    private var editing: Camera? = null
    /**
     * Built lazily by test and released and cleared in onStop, so a later test builds a fresh
     * player.
     */
    private var preview: CamPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit)
        L.apply(this)

        name = findViewById(R.id.f_name); brand = findViewById(R.id.f_brand)
        host = findViewById(R.id.f_host); port = findViewById(R.id.f_port)
        user = findViewById(R.id.f_user); pass = findViewById(R.id.f_pass)
        channel = findViewById(R.id.f_channel); count = findViewById(R.id.f_count)
        customUrl = findViewById(R.id.f_custom); customSubUrl = findViewById(R.id.f_custom_sub)
        zone = findViewById(R.id.f_zone); httpPort = findViewById(R.id.f_http)
        urlPreview = findViewById(R.id.url_preview); hint = findViewById(R.id.brand_hint)
        standardGroup = findViewById(R.id.group_standard)
        customGroup = findViewById(R.id.group_custom)
        countGroup = findViewById(R.id.group_count)

        // Libellés de marques par ordre exact de l'enum Brand
        val labels = Brand.values().map { L.t(it.label) }
        // Labels come from Brand.values() in order, so spinner position equals Brand ordinal;
        // selectedBrand and setSelection(ordinal) both rely on this.
        brand.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item,
            labels).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

        val id = intent.getStringExtra(EXTRA_ID)
        // A missing extra or an id not found in the store leaves editing null, so the form behaves
        // as a new camera.
        editing = id?.let { i -> CameraStore.load(this).find { it.id == i } }
        editing?.let { c ->
            name.setText(c.name); brand.setSelection(c.brand.ordinal)
            host.setText(c.host); port.setText(c.port.toString())
            user.setText(c.username); pass.setText(c.password)
            channel.setText(c.channel.toString()); customUrl.setText(c.customUrl)
            customSubUrl.setText(c.customSubUrl); zone.setText(c.zone)
            httpPort.setText(c.httpPort.toString())
            findViewById<TextView>(R.id.title).text = L.t(getString(R.string.edit_title))
        } ?: run {
            // Defaults for a new camera only; count is never filled when editing, since save
            // ignores it there.
            port.setText("554"); user.setText("admin")
            channel.setText("1"); count.setText("1"); httpPort.setText("80")
            // Pré-remplir la zone avec celle de la dernière caméra
            CameraStore.load(this).lastOrNull()?.zone?.let { zone.setText(it) }
            // Pré-remplir host + brand depuis l'intent si fournis
            intent.getStringExtra(EXTRA_HOST)?.let { host.setText(it) }
            // Brand.valueOf throws on an unknown name; runCatching turns that into null so the
            // spinner keeps its default position.
            intent.getStringExtra(EXTRA_BRAND)?.let { b ->
                runCatching { Brand.valueOf(b) }.getOrNull()?.let { brand.setSelection(it.ordinal) }
            }
            // Nom par défaut quand un host est fourni
            intent.getStringExtra(EXTRA_HOST)?.let { h ->
                name.setText(L.t("Caméra") + " " + h)
            }
        }

        brand.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) = refresh()
            override fun onNothingSelected(p: AdapterView<*>?) = Unit
        }
        val watcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = refresh()
            override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
            override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
        }
        // name, count, zone and httpPort are not watched, so typing in them does not update the
        // preview until a watched field or the brand changes.
        listOf(host, port, user, pass, channel, customUrl, customSubUrl).forEach {
            it.addTextChangedListener(watcher)
        }

        findViewById<Button>(R.id.btn_test).setOnClickListener { test() }
        findViewById<Button>(R.id.btn_save).setOnClickListener { save() }
        findViewById<Button>(R.id.btn_cancel).setOnClickListener { finish() }
        val del = findViewById<Button>(R.id.btn_delete)
        del.visibility = if (editing == null) View.GONE else View.VISIBLE
        del.setOnClickListener { confirmDelete() }

        // Brings the groups, hint and preview in line with the prefilled values before any user
        // event.
        refresh()
        applyMode()
    }

    /** En débutant : on masque les champs techniques (port, zone, aperçu d'URL). */
    private fun applyMode() {
        // Hides the grandparent of the port and zone fields, so this depends on each field being
        // nested two levels inside its row.
        val v = if (AppSettings.load(this).expert) View.VISIBLE else View.GONE
        (port.parent?.parent as? View)?.visibility = v    // ligne du port
        (zone.parent?.parent as? View)?.visibility = v    // ligne zone
        urlPreview.visibility = v                          // aperçu d'URL
    }

    override fun onStop() {
        preview?.release(); preview = null
        super.onStop()
    }

    /**
     * selectedItemPosition is -1 when nothing is selected; coercing to 0 falls back to the first
     * Brand.
     */
    private fun selectedBrand(): Brand =
        Brand.values()[brand.selectedItemPosition.coerceAtLeast(0)]

    private fun refresh() {
        val b = selectedBrand()
        // Basculer entre mode standard et mode URL personnalisée
        standardGroup.visibility = if (b.usesCustomUrl) View.GONE else View.VISIBLE
        customGroup.visibility = if (b.usesCustomUrl) View.VISIBLE else View.GONE
        // Afficher le nombre à ajouter seulement en mode standard
        countGroup.visibility = if (editing == null && !b.usesCustomUrl)
            View.VISIBLE else View.GONE
        hint.text = L.t(b.hint)
        // Silent read: an invalid form just yields null and shows the dash, without a toast on
        // every keystroke.
        val cam = readForm(silent = true)
        urlPreview.text = cam?.let {
            "${L.t("Principal")} : ${Camera.masked(it.url(false))}\n" +
            "${L.t("Secondaire")} : ${Camera.masked(it.url(true))}"
        } ?: "—"
    }

    private fun readForm(silent: Boolean): Camera? {
        val b = selectedBrand()
        val ip = host.text.toString().trim()
        val cu = customUrl.text.toString().trim()
        if (b.usesCustomUrl) {
            if (!cu.startsWith("rtsp://", true)) {
                if (!silent) toast(L.t("Entrez une URL complète, ex. rtsp://192.168.1.50:554/…"))
                return null
            }
        } else if (ip.isEmpty()) {
            if (!silent) toast(L.t("Entrez l'adresse IP de la caméra ou du NVR"))
            return null
        }
        // Unparsable numbers fall back to port 554, channel 1 and HTTP port 80; the password is
        // kept untrimmed.
        return Camera(
            id = editing?.id ?: UUID.randomUUID().toString(),
            name = name.text.toString().trim().ifEmpty { L.t("Caméra") },
            brand = b,
            host = ip,
            port = port.text.toString().toIntOrNull() ?: 554,
            username = user.text.toString().trim(),
            password = pass.text.toString(),
            channel = channel.text.toString().toIntOrNull() ?: 1,
            customUrl = cu,
            customSubUrl = customSubUrl.text.toString().trim(),
            httpPort = httpPort.text.toString().toIntOrNull() ?: 80,
            zone = zone.text.toString().trim())
    }

    private fun test() {
        val cam = readForm(false) ?: return
        // Reuses the existing player across repeated test presses.
        val p = preview ?: CamPlayer(findViewById(R.id.preview_video),
            findViewById(R.id.preview_status), "Test").also { preview = it }
        p.play(cam.url(false))
    }

    private fun save() {
        val cam = readForm(false) ?: return
        // Non-numeric input gives 1; values are clamped to 1..64.
        val many = (count.text.toString().toIntOrNull() ?: 1).coerceIn(1, 64)
        CameraStore.update(this) { list ->
            val idx = list.indexOfFirst { it.id == cam.id }
            // A matching id means an edit, replaced in place; if the edited camera was removed
            // from the store meanwhile, idx is -1 and it is added instead.
            if (idx >= 0) {
                // Conserver alertes, activation et MAC de la caméra existante
                cam.alerts = list[idx].alerts
                cam.enabled = list[idx].enabled
                cam.mac = list[idx].mac
                list[idx] = cam
                // Drops the cached health entry for this id, since the connection settings may
                // have changed.
                HealthStore.states.remove(cam.id)  // état de santé réinitialisé
            } else if (many > 1 && !cam.brand.usesCustomUrl) {
                // With channel 3 and count 4 this adds CH3, CH4, CH5 and CH6 on channels 3 to 6,
                // each with a new random id, so cam's own id is never stored.
                for (i in 0 until many) {
                    list.add(cam.copy(id = UUID.randomUUID().toString(),
                        name = "${cam.name} - CH${cam.channel + i}", channel = cam.channel + i))
                }
            } else {
                list.add(cam)
            }
        }
        toast(L.t("Enregistré"))
        finish()
    }

    private fun confirmDelete() {
        // The button is hidden for new cameras, so this return only guards against a null editing.
        val cam = editing ?: return
        CameraActions.confirmDelete(this, cam) { finish() }
    }

    private fun toast(msg: String) =
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    companion object {
        // Intent extra keys: EXTRA_ID selects the camera to edit, while EXTRA_HOST and EXTRA_BRAND
        // prefill a new one.
        const val EXTRA_ID = "id"
        const val EXTRA_HOST = "host"
        const val EXTRA_BRAND = "brand"
    }
}
