package com.pelvitra.camview

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * Opens a backup file handed over through the intent's data, asks for confirmation,
 * then brings the home screen up.
 */
class RestoreActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Opened first, from a file, this screen's stop is then matched by a counted start.
        PlayerGuard.install(application)
        L.load(this)
        val uri = intent?.data
        if (uri == null) { finish(); return }
        // Keeps only the final segment for display and falls back to a fixed name when there is
        // none.
        val name = (uri.lastPathSegment ?: "sauvegarde").substringAfterLast('/')
        val main = Handler(Looper.getMainLooper())
        // Reading the content URI happens off the main thread and posts the result back.
        Thread {
            // Size cap: a real export is small; anything over 5 MiB is treated as
            // corrupt or hostile and rejected.
            val text = try {
                contentResolver.openInputStream(uri)?.use { s ->
                    val bytes = s.readBytes()
                    // An oversized file gives null, which shows the same "unreadable" message.
                    if (bytes.size > 5 * 1024 * 1024) null else String(bytes, Charsets.UTF_8)
                }
            } catch (t: Throwable) {   // OOM is an Error, not an Exception
                Diag.log("Sauvegarde : fichier « $name » illisible (${t.javaClass.simpleName})")
                null
            }
            main.post {
                // The activity may have been closed while the file was read; showing UI then is
                // skipped.
                if (isFinishing) return@post
                if (text == null) {
                    Toast.makeText(this, L.t("Fichier illisible"), Toast.LENGTH_LONG).show()
                    finish(); return@post
                }
                Lock.require(this) {
                    Backup.confirmOpen(this, name, text, {
                        // Go back to the home screen and stay there.
                        startActivity(Intent(this, HomeActivity::class.java)
                            .putExtra("stay", true)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
                        // Finishing here keeps the restore screen off the back stack; cancelling
                        // finishes it too.
                        finish()
                    }, { finish() })
                }
            }
        }.start()
    }
}
