/*
 * Builds a plain-text diagnostic report and lets the user either save it to files or send it to a
 * phone by QR code. The report holds the date, app package and version, device, camera counts, key
 * log, then the journal passed through Diag.redact. choose offers the two routes through
 * Ui.options. save writes the same bytes to each USB directory, then to Downloads, and uses app
 * storage only when neither worked. shareQr runs DiagShare on a background thread and posts the
 * result to the main looper to show a dialog.
 */
package com.pelvitra.camview

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Rapport de diagnostic : en-tête (box, appli, caméras), puis le journal. */
object DiagReport {
    /**
     * The blank line followed by "Journal" and the dashed rule is what DiagShare.summaryOf uses to
     * split the header from the log, so changing these lines changes the shared summary.
     */
    fun build(ctx: android.content.Context): String {
        // A missing package entry or a null versionName leaves the version blank instead of
        // failing the whole report.
        val app = try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
        } catch (_: Exception) { "" }
        val cams = CameraStore.load(ctx)
        return listOf(
            "Date : " + SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.FRANCE).format(Date()),
            "Appli : ${ctx.packageName} $app",
            "Box : ${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}, Android ${android.os.Build.VERSION.RELEASE}",
            "Caméras : ${cams.size} (${cams.count { it.enabled }} actives)",
            "Touches : " + KeyLog.text(),
            "",
            "Journal",
            "-------",
            Diag.redact(Diag.text()),
        ).joinToString("\n")
    }

    /**
     * The name has minute resolution, so two saves in the same minute get the same name and
     * writeBytes overwrites the earlier file; Locale.US keeps the digits ASCII whatever the device
     * locale.
     */
    fun fileName(): String =
        "diagnostic-" + SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.US).format(Date()) + ".txt"

    /** Où envoyer le rapport : clé USB / Téléchargements, ou téléphone par QR code. */
    fun choose(activity: Activity) {
        // Each option pairs a label passed through L.t with the lambda run when it is picked.
        Ui.options(activity, L.t("Diagnostic"), listOf(
            L.t("Enregistrer (clé USB / Téléchargements)") to { save(activity) },
            L.t("Envoyer par téléphone (QR code)") to { shareQr(activity) },
        ))
    }

    private fun save(activity: Activity) {
        val name = fileName()
        // The report is built and encoded once, and the same bytes go to every target.
        val bytes = build(activity).toByteArray(Charsets.UTF_8)
        val out = ArrayList<String>()
        for (usb in com.pelvitra.camview.events.Clips.usbDirs(activity)) {
            // A failing USB directory is skipped silently; only successful writes add their
            // absolute path to the list.
            try { java.io.File(usb, name).writeBytes(bytes); out.add("USB : " + java.io.File(usb, name).absolutePath) } catch (_: Exception) {}
        }
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            // Runs only from SDK 29. Any Throwable is swallowed here, including linkage errors, so
            // the fallback below can still run.
            try { if (DiagDownloadsApi26.save(activity, name, bytes)) out.add("Téléchargements (Download) : $name") } catch (_: Throwable) {}
        }
        // App storage is the last resort, used only when no USB or Downloads write succeeded.
        // getExternalFilesDir may return null, in which case the internal filesDir is used.
        if (out.isEmpty()) {
            try {
                val f = java.io.File(activity.getExternalFilesDir(null) ?: activity.filesDir, name)
                f.writeBytes(bytes); out.add(f.absolutePath)
            } catch (_: Exception) {}
        }
        // The toast lists every location written, one per line, or the failure text when nothing
        // was written.
        Toast.makeText(activity, out.joinToString("\n").ifEmpty { L.t("Échec") }, Toast.LENGTH_LONG).show()
    }
}

fun DiagReport.shareQr(activity: Activity) {
    val ui = Handler(Looper.getMainLooper())
    Thread {
        // DiagShare.start builds the report and binds a socket, so it runs off the main thread. An
        // exception is logged and then handled like a null URL, which means no local network.
        val url = try { DiagShare.start(activity) } catch (e: Exception) {
            Diag.log("Diag par QR code : impossible (${e.javaClass.simpleName})")
            null
        }
        ui.post {
            // The activity may have closed while the server was starting; no dialog is shown then.
            if (activity.isFinishing) return@post
            if (url == null) {
                AlertDialog.Builder(activity, R.style.CamDialog)
                    .setTitle(L.t("Envoyer par téléphone (QR code)"))
                    .setMessage(L.t("La TV n'est pas connectée à un réseau local (Wi-Fi ou câble) : utilisez une clé USB."))
                    .setPositiveButton(L.t("OK"), null).show()
                return@post
            }
            // Sizes are in dp times density. For example, 220 dp at density 2.0 gives a 440-pixel
            // QR bitmap, and the ImageView is given the same size.
            val d = activity.resources.displayMetrics.density
            val box = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                setPadding((24 * d).toInt(), (8 * d).toInt(), (24 * d).toInt(), 0)
                addView(ImageView(activity).apply {
                    val s = (220 * d).toInt(); setImageBitmap(Img.qr(url, s))
                }, LinearLayout.LayoutParams(
                    (220 * d).toInt(), (220 * d).toInt()))
                addView(TextView(activity).apply {
                    text = L.t("1. Connectez le téléphone au même Wi-Fi que la TV.") + "\n" +
                        L.t("2. Scannez ce QR code avec l'appareil photo.") + "\n" +
                        L.t("3. Téléchargez le rapport et envoyez-le à votre installateur (WhatsApp).") +
                        "\n\n" + url + "\n" + L.t("Valable 15 minutes.")
                    setTextColor(0xFFF2F2F7.toInt()); textSize = 15f
                    setPadding(0, (12 * d).toInt(), 0, 0)
                })
            }
            AlertDialog.Builder(activity, R.style.CamDialog)
                .setTitle(L.t("Envoyer par téléphone (QR code)"))
                .setView(box).setPositiveButton(L.t("Fermer"), null).show()
        }
    }.start()
}
