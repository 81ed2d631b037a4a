/*
 * Shows the address and a QR code at which phones or PCs on the local network reach the box's web
 * server, and imports another box's configuration over HTTP. onCreate builds the whole layout in
 * code once. onStart decides whether to show a temporary access code, holds WebHost under the
 * "share" tag, subscribes to its messages and fills in the URL. onStop undoes the subscription and
 * the hold in reverse order. The import path runs importFromBox, then fetchFrom on a background
 * thread, then confirmImport and safeImport, with each UI step posted back through runOnUiThread.
 */
package com.pelvitra.camview

import android.app.AlertDialog
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvitra.camview.web.ConfigServer
import com.pelvitra.camview.web.WebHost
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Écran de partage : un téléphone ou un PC du même réseau ouvre dans son
 * navigateur l'adresse affichée (ou scanne le QR code) pour configurer la box.
 *
 * Le serveur web est retenu tant que cet écran est visible.
 */
class ShareActivity : BaseActivity() {

    private var server: ConfigServer? = null
    private lateinit var urlView: TextView
    private lateinit var codeView: TextView
    private lateinit var logView: TextView
    private lateinit var qrView: ImageView
    /**
     * Journal entries, newest at index 0, trimmed to eight by log(); they are rebuilt into logView
     * on every new message.
     */
    private val logLines = mutableListOf<String>()

    // Messages du serveur web, affichés dans le journal de l'écran.
    private val listener: (String) -> Unit = { msg -> runOnUiThread { log(msg) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(48), dp(28), dp(48), dp(28))
        }
        setContentView(root)
        L.apply(this)

        root.addView(text("Partage & téléphone", 24f, R.color.accent, bold = true))
        root.addView(text(
            "Sur un téléphone ou un PC connecté au même réseau, ouvrez cette " +
            "adresse dans le navigateur :", 16f, R.color.muted)
            .apply { setPadding(0, dp(14), 0, dp(6)) })

        // The placeholder stays until onStart writes either the URL or an error text here.
        urlView = text("…", 34f, R.color.text, bold = true)
            .apply { setPadding(0, dp(4), 0, dp(10)) }

        qrView = ImageView(this)
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL }
        row.addView(qrView, LinearLayout.LayoutParams(dp(140), dp(140))
            .apply { marginEnd = dp(20) })
        row.addView(urlView)
        root.addView(row)

        // Avec un PIN réglé, la page demande celui-ci ; sinon, si le code web
        // est activé, un nouveau code est généré à chaque ouverture de
        // l'écran et affiché juste en dessous.
        val hasPin = AppSettings.load(this).pinHash.isNotEmpty()
        // Starts empty; onStart fills it and makes it visible, or hides it with GONE so it takes
        // no space.
        codeView = text("", 26f, R.color.text, bold = true)
            .apply { setPadding(0, dp(6), 0, dp(4)) }
        root.addView(codeView)
        // The hint uses the same precedence as showCode in onStart: a set PIN wins over webCode,
        // and only with neither set does the page open without any code.
        root.addView(text(
            L.t("Vous pourrez y ajouter des caméras, télécharger ou importer la " +
                "configuration et envoyer le logo du client.") + "\n" +
            L.t(if (hasPin) "Le code PIN de la box sera demandé."
            else if (AppSettings.load(this).webCode)
                "Un code d'accès temporaire est demandé : il change à chaque " +
                "ouverture de cet écran."
            else "La page s'ouvre sur le réseau local tant que cet écran est " +
                "affiché."), 15f, R.color.muted))

        val actions = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(20), 0, dp(12)) }
        actions.addView(button(L.t("Importer depuis une autre box")) { importFromBox() })
        actions.addView(button(L.t("Fermer")) { finish() })
        root.addView(actions)

        root.addView(text("Activité", 13f, R.color.muted)
            .apply { setPadding(0, dp(8), 0, dp(4)) })
        logView = text("En attente de connexion…", 15f, R.color.text)
        root.addView(logView)

        // Gives initial focus to the first action button, the import button.
        actions.getChildAt(0).requestFocus()
    }

    override fun onStart() {
        super.onStart()
        val settings = AppSettings.load(this)
        val hasPin = settings.pinHash.isNotEmpty()
        // The code is shown only with an empty pinHash and webCode on; with a PIN set, webCode is
        // ignored here.
        val showCode = !hasPin && settings.webCode
        // Sans PIN et avec le code web : un code frais pour cette ouverture de
        // l'écran. Il va aussi dans l'URL du QR code.
        val sessionCode = if (showCode) WebHost.newSessionCode() else ""
        // For a session code "482913", frag becomes "#code=482913" and the label below reads "482
        // 913" through chunked(3).
        val frag = if (sessionCode.isNotEmpty()) "#code=$sessionCode" else ""
        codeView.text = if (showCode)
            L.t("Code d'accès") + " : " +
                sessionCode.chunked(3).joinToString(" ")
        else ""
        codeView.visibility = if (showCode) android.view.View.VISIBLE
                              else android.view.View.GONE
        // The hold comes before reading the port, and a port of 0 afterwards is treated as a
        // server that failed to start.
        WebHost.hold(this, "share")
        // The listener is a stored val, so onStop removes the very same instance that is added
        // here.
        WebHost.listeners.add(listener)
        val port = WebHost.port
        val ip = localIpv4()
        when {
            port == 0 -> urlView.text = L.t("Impossible de démarrer le partage")
            ip == null -> urlView.text = L.t("Pas de réseau local détecté")
            else -> {
                val url = "http://$ip:$port"
                urlView.text = url
                qrView.setImageBitmap(Img.qr("$url/$frag", dp(140)))
            }
        }
    }

    override fun onStop() {
        // Unsubscribes before releasing, mirroring the order of onStart.
        WebHost.listeners.remove(listener)
        WebHost.release(this, "share")
        super.onStop()
    }

    private fun log(msg: String) {
        val time = SimpleDateFormat("HH:mm:ss", Locale.FRANCE).format(Date())
        logLines.add(0, "$time  ${L.t(msg)}")
        // Drops the oldest entries from the end once the list passes eight lines.
        while (logLines.size > 8) logLines.removeAt(logLines.size - 1)
        logView.text = logLines.joinToString("\n")
    }

    // --- import depuis une autre box ----------------------------------------
    //
    // On tape l'adresse affichée sur l'écran Partage de l'autre box, puis on
    // récupère sa configuration.

    private fun importFromBox() {
        val mine = localIpv4()
        val field = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            setText(if (mine != null) mine.substringBeforeLast('.') + "." else "192.168.1.")
            // Puts the cursor at the end so that only the last octet has to be typed.
            setSelection(text.length)
        }
        AlertDialog.Builder(this, R.style.CamDialog)
            .setTitle(L.t("Adresse de l'autre box (son écran Partage doit être ouvert)"))
            .setView(field)
            .setPositiveButton(L.t("Suivant")) { _, _ ->
                fetchFrom(field.text.toString().trim(), null)
            }
            .setNegativeButton(L.t("Annuler"), null)
            .show()
        field.requestFocus()
    }

    private fun fetchFrom(address: String, pin: String?) {
        // An empty address closes the dialog without any message.
        if (address.isEmpty()) return
        val base = if (address.contains(':')) "http://$address" else "http://$address:8080"
        log("${L.t("Connexion à")} $base…")
        // The network request runs off the main thread; every UI update inside it goes through
        // runOnUiThread.
        Thread {
            var conn: HttpURLConnection? = null
            try {
                conn = (URL("$base/api/config").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 5000
                    readTimeout = 10000
                    // The X-Pin header is sent only on the retry that follows a 401.
                    if (pin != null) setRequestProperty("X-Pin", pin)
                }
                // A 401 opens a PIN prompt whose answer calls fetchFrom again with that PIN, so
                // each refused code prompts once more.
                if (conn.responseCode == 401) {
                    runOnUiThread {
                        Lock.askPin(this, L.t("Code PIN ou code d'accès affiché sur l'autre box")) { p ->
                            fetchFrom(address, p)
                        }
                    }
                    // Returning from the thread still runs the finally block, so the connection is
                    // disconnected.
                    return@Thread
                }
                if (conn.responseCode != 200) throw Exception("Réponse ${conn.responseCode}")
                val json = conn.inputStream.bufferedReader().use { it.readText() }
                // A missing "cameras" array or invalid JSON throws here and ends in the failure
                // log line.
                val n = JSONObject(json).getJSONArray("cameras").length()
                runOnUiThread { confirmImport(json, n) }
            } catch (e: Exception) {
                // Falls back to a generic text when the exception has no message, for example for
                // some connection failures.
                runOnUiThread { log("${L.t("Échec")} : ${e.message ?: L.t("box injoignable")}") }
            } finally {
                conn?.disconnect()
            }
        }.start()
    }

    private fun confirmImport(json: String, n: Int) {
        // The local camera count is shown next to the remote one so the user can choose between
        // replace and add.
        val existing = CameraStore.load(this).size
        AlertDialog.Builder(this, R.style.CamDialog)
            .setTitle(L.f("%d caméra(s) trouvée(s)", n))
            .setMessage(L.f("Cette box en a actuellement %d.", existing))
            .setPositiveButton(L.t("Remplacer")) { _, _ -> log(safeImport(json, false)) }
            .setNeutralButton(L.t("Ajouter")) { _, _ -> log(safeImport(json, true)) }
            .setNegativeButton(L.t("Annuler"), null)
            .show()
    }

    /**
     * Always returns a string for the journal: either ConfigIO's result or the failure text with
     * the exception message.
     */
    private fun safeImport(json: String, append: Boolean) = try {
        ConfigIO.import_(this, json, append)
    } catch (e: Exception) {
        "${L.t("Échec de l'import")} : ${e.message}"
    }

    private fun text(t: String, sp: Float, color: Int, bold: Boolean = false) =
        TextView(this).apply {
            // The text always passes through L.t, so callers hand in the untranslated string.
            text = L.t(t); setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); setTextColor(resources.getColor(color))
            if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
        }

    /**
     * Uses the four-argument constructor so that the TvButton style resource supplies the button's
     * look.
     */
    private fun button(t: String, onClick: () -> Unit) = Button(this, null, 0, R.style.TvButton)
        .apply { text = t; gravity = Gravity.CENTER
                 layoutParams = LinearLayout.LayoutParams(
                     LinearLayout.LayoutParams.WRAP_CONTENT,
                     LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(12) }
                 setOnClickListener { onClick() } }

    /**
     * Truncates toward zero: at density 2.0, dp(140) gives 280 pixels, and at 1.5, dp(7) gives 10.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    companion object {
        /** L'adresse IPv4 de la box sur le réseau local, ou null. */
        fun localIpv4(): String? = try {
            // Returns the first site-local IPv4 address in enumeration order, skipping interfaces
            // that are down or loopback; any exception yields null.
            NetworkInterface.getNetworkInterfaces()?.toList()
                ?.filter { it.isUp && !it.isLoopback }
                ?.flatMap { it.interfaceAddresses }
                ?.mapNotNull { it.address as? Inet4Address }
                ?.firstOrNull { it.isSiteLocalAddress }?.hostAddress
        } catch (e: Exception) { null }
    }
}
