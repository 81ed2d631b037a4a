/*
 * Turns the app's exported configuration into a password-encrypted JSON envelope and back, and
 * drives the remote-friendly dialogs that save and restore it. encrypt and decrypt are the core: a
 * PBKDF2 key comes from the user's password and a random salt, AES-GCM covers the config text, and
 * a clear header carries everything decrypt needs. Saving runs passwordDialog, then chooseWhere
 * (built from places), then doSave, which calls saveTo on a worker thread; folders come from the
 * system picker via pickFolder or from the in-app browser in browse. Restoring runs restoreFlow
 * (foundAll on a worker thread), then confirmOpen, then askAndRestore, which decrypts off the main
 * thread and hands the JSON to ConfigIO.restore. Chosen locations persist in the "backup"
 * preferences under dest, tree and folder, while lastBrowse and lastList hold the folder being
 * browsed and the list dialog now open.
 */
package com.pelvitra.camview

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.InputType
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.pelvitra.camview.events.Clips
import com.pelvitra.camview.web.WebError
import java.io.File
import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Sauvegarde / restauration de la configuration (cameras, mots de passe
 * cameras, reseau, reglages, TV, favoris, Veille), chiffree avec un mot de
 * passe choisi par l'utilisateur (AES-256-GCM, cle derivee par PBKDF2).
 */
object Backup {

    /**
     * File name suffix: fileName appends it, and find, foundAll, foundAllDirFiles and the
     * Downloads query all match files on it.
     */
    const val EXT = ".gcbak"
    /**
     * Marker stored in the envelope's format field; isBackup, decrypt and unwrapForImport
     * recognise a backup only by this exact value.
     */
    const val FORMAT = "gravicam-backup"
    /**
     * PBKDF2 iteration count written into each new envelope; decrypt reads the count from the file
     * and uses this value only when the field is absent.
     */
    private const val ITER = 100000
    /**
     * Shortest accepted password: encrypt enforces it with require, and passwordDialog refuses
     * shorter input before any encryption starts.
     */
    const val MIN_PASSWORD = 6

    /** Dossier en cours de parcours. */
    @JvmStatic @Volatile var lastBrowse: File? = null
    /** Dialogue de liste maison encore a l'ecran. */
    @JvmStatic @Volatile var lastList: Dialog? = null

    /** PBKDF2-HMAC-SHA256 si disponible, sinon SHA1. */
    private fun kdfName(): String = try {
        // Only probes whether the provider supports the SHA-256 variant; the returned name is
        // stored in the envelope so decrypt rebuilds the key with the same algorithm on another
        // device.
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        "PBKDF2WithHmacSHA256"
    } catch (_: Exception) { "PBKDF2WithHmacSHA1" }

    /**
     * Derives a 256-bit AES key; the same password, salt, algorithm and iteration count always
     * give the same key, which is why all three are stored next to the ciphertext.
     */
    private fun key(password: String, salt: ByteArray, kdf: String, iter: Int): SecretKeySpec {
        val spec = PBEKeySpec(password.toCharArray(), salt, iter, 256)
        val f = SecretKeyFactory.getInstance(kdf)
        // The raw derived bytes are rewrapped under the AES algorithm name so Cipher.init accepts
        // them as an AES key.
        return SecretKeySpec(f.generateSecret(spec).encoded, "AES")
    }

    /**
     * NO_WRAP keeps each value on one line so salt, iv and data fit in single JSON strings; unb64
     * must use the same flag.
     */
    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
    private fun unb64(s: String) = Base64.decode(s, Base64.NO_WRAP)

    /** Chiffre le JSON de config. Renvoie le contenu du fichier .gcbak. */
    fun encrypt(json: String, password: String): String {
        // Throws IllegalArgumentException for shorter passwords, so callers must validate first,
        // as passwordDialog does.
        require(password.length >= MIN_PASSWORD)
        val rnd = SecureRandom()
        // A fresh 16-byte salt per backup means two backups made with the same password still get
        // different keys.
        val salt = ByteArray(16).also { rnd.nextBytes(it) }
        // A 12-byte nonce, new for each encryption; the random salt also makes each key new, so a
        // key and nonce pair is not repeated.
        val iv = ByteArray(12).also { rnd.nextBytes(it) }
        val kdf = kdfName()
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // Tag length 128 bits: doFinal appends a 16-byte authentication tag to the ciphertext, and
        // decrypt checks it before returning any plaintext.
        c.init(Cipher.ENCRYPT_MODE, key(password, salt, kdf, ITER), GCMParameterSpec(128, iv))
        val ct = c.doFinal(json.toByteArray(Charsets.UTF_8))
        // Camera count for the clear header, which summary shows before decryption; a parse
        // failure or a missing cameras array yields 0 rather than stopping the backup.
        val nCam = try { JSONObject(json).optJSONArray("cameras")?.length() ?: 0 } catch (_: Exception) { 0 }
        // Envelope keys: format and v identify the file, created and cameras feed summary, kdf,
        // iter, salt and iv let decrypt rebuild key and nonce, and data holds ciphertext plus tag;
        // toString(1) indents one space per level.
        return JSONObject()
            .put("format", FORMAT).put("v", 1).put("app", "GraviCam")
            .put("created", SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date()))
            .put("cameras", nCam)
            .put("kdf", kdf).put("iter", ITER)
            .put("salt", b64(salt)).put("iv", b64(iv)).put("data", b64(ct))
            .toString(1)
    }

    /** Vrai si `text` est un fichier de sauvegarde (pas une config en clair). */
    fun isBackup(text: String): Boolean = try {
        // Any text that is not a JSON object, or lacks the exact format marker, counts as not a
        // backup, plain configuration exports included.
        JSONObject(text).optString("format") == FORMAT } catch (_: Exception) { false }

    /** Echec de dechiffrement = mauvais mot de passe (GCM detecte la falsification). */
    class WrongPassword : Exception("Mot de passe faux")

    /** Dechiffre et renvoie le JSON de config. Leve WrongPassword si mauvais mot de passe. */
    fun decrypt(text: String, password: String): String {
        /**
         * Parse errors and a missing salt, iv or data throw JSON exceptions, not WrongPassword;
         * askAndRestore reports those as an unreadable file.
         */
        val o = JSONObject(text)
        /**
         * A JSON without the marker fails here with IllegalArgumentException before any key is
         * derived.
         */
        require(o.optString("format") == FORMAT) { "pas une sauvegarde GraviCam" }
        val salt = unb64(o.getString("salt"))
        /**
         * Files without a kdf field are read with the SHA-1 variant and iter defaults to ITER, so
         * the header alone decides the key derivation.
         */
        val kdf = o.optString("kdf", "PBKDF2WithHmacSHA1")
        /**
         * The slow step, 100000 PBKDF2 rounds by default, which is why every caller in this object
         * runs decrypt off the main thread.
         */
        val k = key(password, salt, kdf, o.optInt("iter", ITER))
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, k, GCMParameterSpec(128, unb64(o.getString("iv"))))
        /**
         * A wrong password gives a different key, so the GCM tag check fails in doFinal; the tag
         * failure and any other GeneralSecurityException from doFinal both become WrongPassword,
         * which askAndRestore answers by asking again.
         */
        return try {
            val pt = c.doFinal(unb64(o.getString("data")))
            String(pt, Charsets.UTF_8)
        } catch (_: AEADBadTagException) { throw WrongPassword() }
        catch (_: GeneralSecurityException) { throw WrongPassword() }
    }

    /**
     * Prepare une requete d'import envoyee par la WebUI : {file, password?}.
     * Si `file` est une sauvegarde chiffree, on la dechiffre avec le mot de
     * passe (sans mot de passe = refus). Une config en clair passe telle quelle.
     */
    fun unwrapForImport(body: String): String {
        // A body that is not a JSON object becomes a 400 error.
        val p = try { JSONObject(body) } catch (_: Exception) { throw WebError(400, "Fichier JSON invalide") }
        // Envelope form {file, password?}: file holds the whole uploaded file text as one string.
        if (p.has("file")) {
            val file = p.optString("file")
            // Plain configuration inside the envelope is returned as is, without needing a
            // password.
            if (!isBackup(file)) return file   // config en clair, l'enveloppe {file} seule
            val pw = p.optString("password")
            // Example: {file: backup text} with no password field gives optString "" and this 400
            // error, before any key derivation.
            if (pw.isEmpty()) throw WebError(400, "Ce fichier est protégé : entrez son mot de passe")
            // Only WrongPassword is translated here; other decrypt failures, such as a missing iv,
            // propagate as they are.
            return try { decrypt(file, pw) } catch (_: WrongPassword) {
                throw WebError(400, "Mot de passe faux")
            }
        }
        // A backup posted directly as the body, without the envelope, has no field for a password,
        // so it is refused with the same message.
        if (p.optString("format") == FORMAT)
            throw WebError(400, "Ce fichier est protégé : entrez son mot de passe")
        // Anything else is taken as a plain configuration and returned unchanged.
        return body
    }

    /**
     * Minute resolution: two saves in the same minute share a name, and File.writeBytes then
     * replaces the earlier file of that name.
     */
    fun fileName(): String =
        "GraviCam-sauvegarde-" + SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.US).format(Date()) + EXT

    /** Enregistre la sauvegarde sur les cles USB, dans Download et dans la memoire de l'appli. */
    fun save(ctx: Context, password: String): List<String> {
        val name = fileName()
        // The configuration is exported with true and encrypted once; the same bytes go to every
        // destination below.
        val bytes = encrypt(ConfigIO.export(ctx, true), password).toByteArray(Charsets.UTF_8)
        val out = ArrayList<String>()
        // Each USB folder is tried on its own; a failing stick is skipped silently and only
        // successful paths are reported.
        for (usb in Clips.usbDirs(ctx)) {
            try {
                File(usb, name).writeBytes(bytes)
                out.add("USB : " + File(usb, name).absolutePath)
            } catch (_: Exception) {}
        }
        // The Downloads copy is tried only on API 29 and above, and any Throwable from it,
        // including a missing class or method, is swallowed.
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                if (DiagDownloadsApi26.save(ctx, name, bytes, "application/octet-stream"))
                    out.add("Téléchargements (Download) : $name")
            } catch (_: Throwable) {}
        }
        try {
            // The app-memory copy is always attempted; its path is reported only when no USB or
            // Downloads write succeeded, so the result is empty only when every write failed.
            val d = ctx.getExternalFilesDir(null) ?: ctx.filesDir
            File(d, name).writeBytes(bytes)
            if (out.isEmpty()) out.add(File(d, name).absolutePath)
        } catch (_: Exception) {}
        // An empty result logs the failure word in place of paths.
        Diag.log("Sauvegarde chiffrée de la configuration : " +
            out.joinToString(" ; ").ifBlank { "échec" })
        return out
    }

    /** Fichiers de sauvegarde presents dans les dossiers connus, le plus recent d'abord. */
    fun find(ctx: Context): List<File> {
        // Search order: each USB folder with the sibling app folders next to it, then external app
        // files, then internal files.
        val dirs = ArrayList<File>()
        for (usb in Clips.usbDirs(ctx)) {
            dirs.add(usb)
            // Looks two levels up from each USB folder and also searches the "files" folder of
            // each sibling whose name starts with "com.pelvitra.".
            val others = usb.parentFile?.parentFile?.listFiles()
            if (others != null) {
                for (f in others.filter { it.name.startsWith("com.pelvitra.") }) dirs.add(File(f, "files"))
            }
        }
        // getExternalFilesDir may return null, so that folder is added only when present.
        ctx.getExternalFilesDir(null)?.let { dirs.add(it) }
        dirs.add(ctx.filesDir)
        // Folders reached twice are listed once, and an unreadable folder gives an empty list
        // instead of ending the search; files with equal name and length then collapse to the
        // first found, and the rest are ordered newest first.
        return dirs.distinctBy { it.absolutePath }
            .flatMap { d ->
                try { d.listFiles()?.filter { it.isFile && it.name.endsWith(EXT) } ?: emptyList() }
                catch (_: Exception) { emptyList() }
            }
            .distinctBy { it.name + it.length() }
            .sortedByDescending { it.lastModified() }
    }

    /**
     * Overload with no cancel callback.
     */
    private fun passwordDialog(a: Activity, title: String, message: String, done: (String) -> Unit) =
        passwordDialog(a, title, message, null, done)

    /** Demande un mot de passe ([MIN_PASSWORD] caracteres au moins) ;
     *  [onCancel] si le dialogue se ferme sans mot de passe valide. */
    private fun passwordDialog(a: Activity, title: String, message: String,
                               onCancel: (() -> Unit)?, done: (String) -> Unit) {
        // Builds the dialog body in code: a padded vertical box holding one text field.
        val box = LinearLayout(a)
        box.orientation = LinearLayout.VERTICAL
        // Example: density 1.5 gives 30 px side padding and 15 px top padding.
        val pad = (20 * a.resources.displayMetrics.density).toInt()
        box.setPadding(pad, pad / 2, pad, 0)
        val edit = EditText(a)
        // The visible-password variation shows the characters instead of masking them.
        edit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        edit.hint = L.t("Mot de passe")
        box.addView(edit)
        // Set only when a long enough password is accepted; the dismiss listener reads it to tell
        // acceptance from cancel.
        var ok = false
        AlertDialog.Builder(a, R.style.CamDialog)
            .setTitle(title)
            .setMessage(message)
            .setView(box)
            .setPositiveButton(L.t("OK")) { _, _ ->
                val pw = edit.text.toString()
                // The positive button closes the dialog even for a short password, so the toast
                // shows, ok stays false and onCancel runs; the user has to start the step again.
                if (pw.length < MIN_PASSWORD) Toast.makeText(a,
                    L.f("Au moins %d caractères", MIN_PASSWORD), Toast.LENGTH_LONG).show()
                else { ok = true; done(pw) }
            }
            .setNegativeButton(L.t("Annuler"), null)
            .setOnDismissListener { if (!ok && onCancel != null) onCancel() }
            .show()
        // Focus goes to the field after show so a remote or keyboard can type at once.
        edit.requestFocus()
    }

    // ── Dialogues maison ───────────────────────────────────────────────────

    /** Ligne d'un menu de listing (icône à gauche, titre + sous-titre, action). */
    private class Item(
        val icon: String, val title: String, val sub: String, val right: String,
        val enabled: Boolean = true, val check: Boolean = false,
        val focus: Boolean = false, val action: () -> Unit
    )

    /** Un fichier de sauvegarde trouvé sur la box. */
    class Found(
        val group: String, val icon: String, val name: String,
        val size: Long, val time: Long, val read: () -> String
    )

    /**
     * Every remembered backup choice lives in this private preference file under dest, tree and
     * folder.
     */
    internal fun bprefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("backup", Context.MODE_PRIVATE)

    /** Identifiant du dernier emplacement choisi, "" si aucun. */
    fun lastPlace(ctx: Context): String = bprefs(ctx).getString("dest", "") ?: ""

    /** Dossier choisi via le selecteur d'Android, s'il est encore accessible en ecriture. */
    fun savedTree(ctx: Context): Uri? = try {
        // The stored tree URI counts only while a persisted write grant for exactly that URI
        // remains; a revoked grant or any exception returns null, and the location drops out of
        // places and foundAll.
        val s = bprefs(ctx).getString("tree", null)
        val u = if (s != null) Uri.parse(s) else null
        if (u != null && ctx.contentResolver.persistedUriPermissions.any {
                it.uri == u && it.isWritePermission }) u else null
    } catch (_: Exception) { null }

    /** Nom lisible du dossier choisi (niveau le plus bas, ou la racine). */
    internal fun treeName(u: Uri): String {
        // Example: a tree document id such as volume:Backups/old yields Backups/old, and one with
        // nothing after the colon yields the root label; an id without a colon is kept whole,
        // since substringAfter then returns the input.
        val id = try { DocumentsContract.getTreeDocumentId(u).substringAfter(':') }
        catch (_: Exception) { return u.lastPathSegment ?: "?" }
        return if (id.isBlank()) L.t("racine") else id
    }

    /** Nom du volume USB (description donnee par Android), sinon "USB". */
    fun usbLabel(ctx: Context, d: File): String {
        // Any failure falls back to the generic label, so the caller always gets some name.
        try {
            // getStorageVolume(File) exists only from API 24; older systems always show the
            // generic label.
            if (Build.VERSION.SDK_INT >= 24) {
                val sm = ctx.getSystemService(Context.STORAGE_SERVICE) as StorageManager
                val vol = sm.getStorageVolume(d)
                val desc = vol?.getDescription(ctx)
                // A blank description is treated like no description.
                if (!desc.isNullOrBlank()) return desc
            }
        } catch (_: Exception) {}
        return "USB"
    }

    /**
     * Returns "" for a null folder, zero usable bytes or an exception, so callers append the text
     * only when it is not empty.
     */
    private fun free(d: File?): String = try {
        val b = d?.usableSpace ?: 0L
        if (b > 0) "${StorageUse.mb(b)} ${L.t("libres")}" else ""
    } catch (_: Exception) { "" }

    /**
     * Same fallback as save: external app files when available, else internal files.
     */
    private fun appDir(ctx: Context): File = ctx.getExternalFilesDir(null) ?: ctx.filesDir

    // ── Enregistrer la sauvegarde ──────────────────────────────────────────

    /** Un emplacement ou enregistrer la sauvegarde. */
    class Place(
        val id: String, val icon: String, val title: String, val sub: String,
        val right: String = "", val dir: File? = null,
        val tree: Uri? = null, val doc: Uri? = null
    )

    /** Emplacements trouves sur la box. */
    fun places(ctx: Context): List<Place> {
        val out = ArrayList<Place>()
        // L'appli n'a pas besoin de permission pour ecrire dans son propre
        // dossier sur un support amovible.
        for (usb in Clips.usbDirs(ctx)) {
            // The id embeds the folder path, so each USB stick is its own choice and the
            // remembered dest id matches only the same path.
            out.add(Place("usb:${usb.absolutePath}", "🔌",
                "${L.t("Clé USB")} « ${usbLabel(ctx, usb)} »",
                L.t("Dossier de GraviCam sur la clé (Android/data)") +
                    free(usb).let { if (it.isEmpty()) "" else " · $it" },
                dir = usb))
        }
        /**
         * Downloads is offered only from API 29, where saveTo can write through
         * DiagDownloadsApi26; it has no dir, so saveTo handles it by id.
         */
        if (Build.VERSION.SDK_INT >= 29) {
            out.add(Place("dl", "⬇", L.t("Téléchargements de la box"),
                L.t("Dossier Download · lisible par un gestionnaire de fichiers"),
                right = free(Environment.getExternalStorageDirectory())))
        }
        /**
         * Always added, so places never returns an empty list.
         */
        out.add(Place("app", "▣", L.t("Mémoire de GraviCam (dans la box)"),
            L.t("Effacée si l'appli est désinstallée — pas pour changer de box"),
            dir = appDir(ctx)))
        /**
         * Appears only while savedTree still sees a write grant.
         */
        savedTree(ctx)?.let { t ->
            out.add(Place("tree", "📁",
                "${L.t("Dossier choisi")} « ${treeName(t)} »",
                L.t("Choisi avec le sélecteur d'Android"), tree = t))
        }
        /**
         * Appears only while the remembered folder exists and is writable.
         */
        savedFolder(ctx)?.let { f ->
            out.add(Place("folder", "📁",
                "${L.t("Dossier choisi")} « ${f.name} »",
                f.absolutePath + free(f).let { if (it.isEmpty()) "" else " · $it" },
                dir = f))
        }
        return out
    }

    /** Dossier choisi par le parcours maison, s'il existe et est accessible en ecriture. */
    fun savedFolder(ctx: Context): File? {
        // No stored path returns null at once.
        val s = bprefs(ctx).getString("folder", null) ?: return null
        val f = File(s)
        return if (f.isDirectory && f.canWrite()) f else null
    }

    /** Enregistre la sauvegarde chiffree a un emplacement ; renvoie les
     *  lignes ecrites (vide = echec). */
    fun saveTo(ctx: Context, password: String, p: Place): List<String> {
        val name = fileName()
        // Encryption runs again on each call, so each saved file gets its own salt and nonce.
        val bytes = encrypt(ConfigIO.export(ctx, true), password)
            .toByteArray(Charsets.UTF_8)
        val out = ArrayList<String>()
        try {
            // Branch order matters: Downloads by id first, then a single document URI, then a
            // plain folder when no tree is set, and a tree URI last.
            when {
                p.id == "dl" -> {
                    // Below API 29, or when the helper returns false, nothing is added and the
                    // result stays empty.
                    if (Build.VERSION.SDK_INT >= 29 &&
                        DiagDownloadsApi26.save(ctx, name, bytes, "application/octet-stream"))
                        out.add("${L.t("Téléchargements (Download)")} : $name")
                }
                // A null output stream skips the write and reports nothing.
                p.doc != null -> ctx.contentResolver.openOutputStream(p.doc, "w")?.use {
                    it.write(bytes); out.add(p.title) }
                // mkdirs recreates a remembered folder that was removed before the write; the full
                // path of the new file is reported.
                p.tree == null -> p.dir?.let { d ->
                    d.mkdirs()
                    File(d, name).writeBytes(bytes)
                    out.add("${p.title} : ${File(d, name).absolutePath}")
                }
                else -> {
                    val cr = ctx.contentResolver
                    // The tree root's document URI is the parent for createDocument.
                    val parent = DocumentsContract.buildDocumentUriUsingTree(
                        p.tree, DocumentsContract.getTreeDocumentId(p.tree))
                    // The provider may return null, in which case nothing is written and the
                    // result stays empty.
                    val doc = DocumentsContract.createDocument(
                        cr, parent, "application/octet-stream", name)
                    if (doc != null) {
                        cr.openOutputStream(doc)?.use { it.write(bytes) }
                        out.add("${p.title} : $name")
                    }
                }
            }
        } catch (e: Exception) {
            // Write errors in any branch are logged with class and message; the result keeps only
            // what was added before the exception.
            Diag.log("Sauvegarde : écriture impossible à « ${p.title} » ("
                + "${e.javaClass.simpleName} ${e.message})")
        }
        // Copie aussi dans la memoire de l'appli.
        if (p.id != "app") try { File(appDir(ctx), name).writeBytes(bytes) } catch (_: Exception) {}
        // The place is remembered as last choice only after a reported success; the extra
        // app-memory copy does not count.
        if (out.isNotEmpty()) bprefs(ctx).edit().putString("dest", p.id).apply()
        Diag.log("Sauvegarde chiffrée de la configuration (emplacement choisi : ${p.title}) : " +
            out.joinToString(" ; ").ifBlank { "échec" })
        return out
    }

    // ── Charger une sauvegarde ─────────────────────────────────────────────

    /** Toutes les sauvegardes trouvees, chacune avec la fonction pour la lire. */
    fun foundAll(ctx: Context): List<Found> {
        val out = ArrayList<Found>()
        for (usb in Clips.usbDirs(ctx)) {
            // One heading per stick covers its own folder and the sibling app folders found next
            // to it.
            val g = "${L.t("Clé USB")} « ${usbLabel(ctx, usb)} »"
            foundAllDirFiles(out, g, "🔌", usb)
            // Same two-level climb as find.
            val otherFiles = usb.parentFile?.parentFile?.listFiles()
                ?.filter { it.name.startsWith("com.pelvitra.") }
            for (f in otherFiles.orEmpty()) foundAllDirFiles(out, g, "🔌", File(f, "files"))
        }
        val tree = savedTree(ctx)
        // The picked tree is listed through DocumentsContract, since it is reached by URI rather
        // than as a File.
        if (tree != null) try {
            val cr = ctx.contentResolver
            val kids = DocumentsContract.buildChildDocumentsUriUsingTree(
                tree, DocumentsContract.getTreeDocumentId(tree))
            // The column order fixes the indexes used below: 0 id, 1 name, 2 size, 3 last
            // modified.
            cr.query(kids, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED), null, null, null)?.use { c ->
                while (c.moveToNext()) {
                    // Rows without a name, or whose name lacks the suffix, are skipped.
                    val n = c.getString(1) ?: continue
                    if (!n.endsWith(EXT)) continue
                    val docUri = DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0))
                    val g = "${L.t("Dossier choisi")} « ${treeName(tree)} »"
                    // Reading is deferred into the lambda so listing stays cheap; a null stream
                    // fails later with IllegalStateException from checkNotNull.
                    out.add(Found(g, "📁", n, c.getLong(2), c.getLong(3)) {
                        checkNotNull(cr.openInputStream(docUri)).use { String(it.readBytes(), Charsets.UTF_8) }
                    })
                }
            }
        } catch (e: Exception) {
            // Only the exception class is logged; entries added before the failure stay in the
            // list.
            Diag.log("Sauvegarde : dossier choisi illisible (${e.javaClass.simpleName})")
        }
        val folder = savedFolder(ctx)
        if (folder != null)
            foundAllDirFiles(out, "${L.t("Dossier choisi")} « ${folder.name} »",
                "📁", folder)
        // Downloads are queried through MediaStore from API 29 with a LIKE filter on the suffix,
        // for example %.gcbak.
        if (Build.VERSION.SDK_INT >= 29) try {
            val cr = ctx.contentResolver
            val col = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            cr.query(col, arrayOf(MediaStore.Downloads._ID,
                MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.SIZE,
                MediaStore.Downloads.DATE_MODIFIED),
                "${MediaStore.Downloads.DISPLAY_NAME} LIKE ?", arrayOf("%$EXT"), null
            )?.use { c ->
                while (c.moveToNext()) {
                    // Each row becomes a content URI built from its id and read later by the
                    // lambda.
                    val uri = ContentUris.withAppendedId(col, c.getLong(0))
                    // DATE_MODIFIED is in seconds, so it is multiplied by 1000 to match the
                    // milliseconds of File.lastModified used by the other sources and by the
                    // newest-first sort.
                    out.add(Found(L.t("Téléchargements de la box"), "⬇",
                        c.getString(1) ?: "?",
                        c.getLong(2), c.getLong(3) * 1000) {
                        checkNotNull(cr.openInputStream(uri)).use { String(it.readBytes(), Charsets.UTF_8) }
                    })
                }
            }
        } catch (_: Exception) {}
        val g = L.t("Mémoire de GraviCam (dans la box)")
        foundAllDirFiles(out, g, "▣", appDir(ctx))
        // Internal files are scanned separately only when they differ from appDir, so a missing
        // external folder does not cause a double scan.
        if (appDir(ctx) != ctx.filesDir) foundAllDirFiles(out, g, "▣", ctx.filesDir)
        // Entries with the same name and size are kept once, from the first source in scan order:
        // USB, chosen tree, chosen folder, Downloads, then app memory.
        return out.distinctBy { "${it.name}|${it.size}" }
    }

    /**
     * Adds every suffix-matching file of d; a missing or unreadable folder adds nothing.
     */
    private fun foundAllDirFiles(out: MutableList<Found>, group: String, icon: String, d: File) {
        try {
            // readText decodes as UTF-8 by default, matching the bytes saveTo writes.
            d.listFiles()?.filter { it.isFile && it.name.endsWith(EXT) }?.forEach { f ->
                out.add(Found(group, icon, f.name, f.length(), f.lastModified()) { f.readText() })
            }
        } catch (_: Exception) {}
    }

    /** Dialogue-liste maison : titre, sous-titre, zone-liste scrollable
     *  avec groupes, lignes au focus visible. [onCancel] si rien n'est
     *  choisi (Retour). Renvoie le dialogue. */
    private fun listDialog(
        a: Activity, title: String, sub: String,
        groups: List<Pair<String, List<Item>>>, foot: String,
        onCancel: (() -> Unit)? = null
    ): Dialog {
        val density = a.resources.displayMetrics.density
        // Converts density-independent units to whole pixels by truncation; at density 2, dp(22)
        // is 44.
        fun dp(v: Int) = (v * density).toInt()
        val d = Dialog(a, R.style.CamDialog)
        val root = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(18), dp(22), dp(14))
            // A rounded dark card with a thin outline; the window background is made transparent
            // below so only this card shows.
            background = GradientDrawable().apply {
                setColor(0xFF18191D.toInt())
                cornerRadius = dp(14).toFloat()
                setStroke(dp(1), 0xFF33343A.toInt())
            }
        }
        // Helper for every text line: size in sp, colour as ARGB.
        fun tv(size: Float, color: Int, bold: Boolean = false) = TextView(a).apply {
            textSize = size
            setTextColor(color)
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }
        root.addView(tv(20f, 0xFFFFFFFF.toInt(), true).apply { text = title })
        // The subtitle line is left out when sub is empty.
        if (sub.isNotEmpty()) root.addView(tv(13f, 0xFFA9ABB3.toInt()).apply {
            text = sub
            setPadding(0, dp(3), 0, dp(4))
        })

        // Fond et contour de la ligne qui a le focus.
        fun paint(row: LinearLayout, focused: Boolean) {
            // Focused rows get a filled background and a red outline, others a transparent fill;
            // the focus listener repaints on every change so remote navigation stays visible.
            row.background = GradientDrawable().apply {
                cornerRadius = dp(10).toFloat()
                if (focused) { setColor(0xFF22232A.toInt()); setStroke(dp(2), 0xFFE3051B.toInt()) }
                else setColor(0)
            }
        }
        val content = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        // Tells the dismiss listener whether a row was clicked, so onCancel runs only when the
        // list closes without a choice.
        var chosen = false
        // Receives the row that takes the initial focus.
        var firstEnabled: View? = null
        for ((heading, items) in groups) {
            // Groups with no items get no heading.
            if (items.isEmpty()) continue
            content.addView(tv(11f, 0xFF8D8F97.toInt(), true).apply {
                text = heading.uppercase()
                letterSpacing = 0.08f
                setPadding(0, dp(12), 0, dp(4))
            })
            for (item in items) {
                val row = LinearLayout(a).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(12), dp(8), dp(12), dp(8))
                    // Disabled items stay visible but take no focus or clicks, so remote
                    // navigation passes over them.
                    isFocusable = item.enabled
                    isClickable = item.enabled
                }
                row.addView(tv(17f, 0xFFFFFFFF.toInt()).apply {
                    text = item.icon
                    gravity = Gravity.CENTER
                    background = GradientDrawable().apply {
                        setColor(0xFF26272D.toInt()); cornerRadius = dp(8).toFloat()
                    }
                }, LinearLayout.LayoutParams(dp(36), dp(36)).apply { marginEnd = dp(14) })
                row.addView(LinearLayout(a).apply {
                    orientation = LinearLayout.VERTICAL
                    // Disabled items use the grey colour for both title and subtitle.
                    addView(tv(15f, if (item.enabled) 0xFFFFFFFF.toInt() else 0xFF62646B.toInt(), true)
                        .apply { text = item.title })
                    if (item.sub.isNotEmpty()) addView(tv(12f,
                        if (item.enabled) 0xFFA9ABB3.toInt() else 0xFF62646B.toInt()).apply { text = item.sub })
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                if (item.right.isNotEmpty()) {
                    row.addView(tv(12f, 0xFFA9ABB3.toInt(), true).apply {
                        text = item.right
                        setPadding(dp(10), 0, 0, 0)
                    })
                }
                // A round red check mark shows the remembered choice.
                if (item.check) row.addView(tv(12f, 0xFFFFFFFF.toInt(), true).apply {
                    text = "✓"
                    gravity = Gravity.CENTER
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL; setColor(0xFFE3051B.toInt())
                    }
                }, LinearLayout.LayoutParams(dp(20), dp(20)).apply { marginStart = dp(10) })
                // First paint, since no focus change has happened yet.
                paint(row, false)
                row.setOnFocusChangeListener { _, on -> paint(row, on) }
                // The dialog is dismissed before the action runs, with chosen already true so
                // onCancel is skipped; an action that opens another list then sets lastList again.
                row.setOnClickListener { chosen = true; d.dismiss(); item.action() }
                content.addView(row, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = dp(2) })
                // The first enabled row is the default, and a later enabled row that is checked or
                // flagged focus replaces it, so the last such row wins; in browse with no
                // subfolders, Save here overrides the parent row this way.
                if (item.enabled && (firstEnabled == null || item.check || item.focus)) firstEnabled = row
            }
        }
        // Only the item area scrolls; title, subtitle and footer stay fixed.
        val scroll = ScrollView(a).apply {
            addView(content)
            isVerticalScrollBarEnabled = false
        }
        root.addView(scroll, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        root.addView(tv(11f, 0xFF8D8F97.toInt()).apply {
            text = foot
            setPadding(0, dp(10), 0, 0)
        })
        d.setContentView(root)
        // Liste trop haute pour l'ecran : la zone defile et le dialogue est borne.
        d.window?.apply {
            // A transparent window background lets the rounded card corners show.
            setBackgroundDrawable(ColorDrawable(0))
            val m = a.resources.displayMetrics
            // Example at density 1 on a 1920×1080 screen: width is min(620, 1880) = 620 and rest
            // is 1080 − 60 = 1020 px.
            val width = minOf(dp(620), m.widthPixels - dp(40))
            val rest = m.heightPixels - dp(60)
            // Measuring at the final width with unbounded height gives the natural height of the
            // whole card.
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.UNSPECIFIED)
            // When that exceeds rest, the scroll view gets zero height with weight 1, so it fills
            // only the space left between header and footer, and the window is capped at rest.
            if (root.measuredHeight > rest) {
                scroll.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
                setLayout(width, rest)
            } else setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // lastList is cleared only if it still points at this dialog, so dismissing an older list
        // does not drop a newer one.
        d.setOnDismissListener { if (lastList === d) lastList = null
            if (!chosen) onCancel?.invoke() }
        d.show()
        // Set after show; the dismiss listener above clears it again.
        lastList = d
        // Focus is requested after show, once the window exists to receive it.
        firstEnabled?.requestFocus()
        return d
    }

    // ── Menus ──────────────────────────────────────────────────────────────

    fun menu(a: Activity) {
        // Index 0 starts saving, any other index starts restoring.
        val items = arrayOf(L.t("Enregistrer une sauvegarde"), L.t("Restaurer une sauvegarde"))
        AlertDialog.Builder(a, R.style.CamDialog)
            .setTitle(L.t("Sauvegarde de la configuration"))
            .setItems(items) { _, i -> if (i == 0) saveFlow(a) else restoreFlow(a) }
            .setNegativeButton(L.t("Annuler"), null)
            .show()
    }

    /**
     * Saving starts by choosing a password, which is then carried through every later step until
     * encrypt.
     */
    fun saveFlow(a: Activity) {
        passwordDialog(a, L.t("Choisissez un mot de passe"),
            L.t("La sauvegarde (caméras, mots de passe des caméras, réglages) sera chiffrée avec ce mot de passe. Notez-le : sans lui, personne ne pourra l'ouvrir, pas même nous.")
        ) { pw -> chooseWhere(a, pw) }
    }

    /** Liste des emplacements ou enregistrer, le dernier choix coche. */
    fun chooseWhere(a: Activity, pw: String) {
        // The remembered id is compared with each place id to mark the last choice.
        val last = lastPlace(a)
        val all = places(a)
        // The found group gets USB folders, Downloads and app memory; the remembered tree and
        // folder go to the other group, and the remembered place shows the last-choice label
        // instead of free space.
        val found = all.filter { it.tree == null && it.id != "folder" }.map { p ->
            Item(p.icon, p.title, p.sub,
                if (p.id == last) L.t("dernier choix") else p.right,
                check = p.id == last, action = { doSave(a, pw, p) })
        }
        val other = ArrayList<Item>()
        for (p in all.filter { it.tree != null || it.id == "folder" }) {
            other.add(Item(p.icon, p.title, p.sub,
                if (p.id == last) L.t("dernier choix") else "",
                check = p.id == last, action = { doSave(a, pw, p) }))
        }
        // The system folder picker counts only if an activity handles the intent and PickActivity
        // has not flagged that action as broken.
        val intent = PickActivity.folderIntent()
        val picker = PickActivity.available(a, intent) && !PickActivity.broken(a, intent.action)
        // noFolderPicker only changes the subtitle; the action is pickFolder in every case.
        val noFolderPicker = !picker && PickActivity.broken(a, Intent.ACTION_CREATE_DOCUMENT)
        other.add(Item("📁", L.t("Choisir un autre dossier…"),
            when {
                picker -> L.t("Sélecteur de dossiers d'Android (disque USB, carte SD, dossier précis)")
                noFolderPicker -> L.t("Dossiers de GraviCam (le gestionnaire de fichiers de cette box ne sait pas choisir un dossier)")
                else -> L.t("Gestionnaire de fichiers de la box")
            }, "", action = { pickFolder(a, pw) }))
        // No onCancel is passed, so Back simply closes the list.
        listDialog(a, L.t("Où enregistrer la sauvegarde ?"),
            L.t("Fichier chiffré") + " " + fileName() + " · " +
                L.t("caméras, réseau, réglages, TV, favoris, Veille"),
            listOf(L.t("Emplacements trouvés sur cette box") to found, L.t("Autre") to other),
            L.t("▲▼ choisir · OK enregistrer ici · Retour annuler · le choix est gardé pour la prochaine fois"))
    }

    /** Selecteur de dossiers d'Android ; a defaut, le parcours maison. */
    fun pickFolder(a: Activity, pw: String) {
        // A null URI means no folder was picked; when PickActivity.failed is set, pickFailed shows
        // a toast and the in-app browser opens at the root list.
        PickActivity.launch(a, PickActivity.folderIntent()) { uri: Uri? ->
            if (uri == null) {
                pickFailed(a)
                if (PickActivity.failed) browse(a, pw, null)
            } else {
                try {
                    // Persisting the grant lets savedTree offer this folder later; if it fails,
                    // the folder is still used now but savedTree will not return it.
                    a.contentResolver.takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                } catch (_: Exception) {}
                // The tree is remembered before the save, whether or not the write then succeeds.
                bprefs(a).edit().putString("tree", uri.toString()).apply()
                doSave(a, pw, Place("tree", "📁",
                    "${L.t("Dossier choisi")} « ${treeName(uri)} »",
                    L.t("Choisi avec le sélecteur d'Android"), tree = uri))
            }
        }
    }

    /** Racines du parcours maison : la cle USB entiere et la memoire de la box
     *  si la permission de stockage est accordee (Android 9 et avant), sinon
     *  les dossiers de l'appli. */
    fun browseRoots(ctx: Context): List<Pair<String, File>> {
        val out = ArrayList<Pair<String, File>>()
        // Whole-volume browsing needs API 28 or below and the storage permission; otherwise only
        // the app's own folders are offered.
        val whole = Build.VERSION.SDK_INT <= 28 && PickActivity.storageGranted(ctx)
        for (usb in Clips.usbDirs(ctx)) {
            // Example: /storage/ABCD/Android/data/pkg/files becomes /storage/ABCD; a path without
            // /Android/data is kept whole.
            val top = File(usb.absolutePath.substringBefore("/Android/data"))
            val title = "${L.t("Clé USB")} « ${usbLabel(ctx, usb)} »"
            // The volume top is used only if writable, else the app folder on the stick.
            out.add(title to if (whole && top.canWrite()) top else usb)
        }
        val ext = Environment.getExternalStorageDirectory()
        // Internal shared storage is offered under the same conditions; otherwise the app memory
        // folder takes its place.
        if (whole && ext.canWrite()) out.add(L.t("Mémoire de la box") to ext)
        else out.add(L.t("Mémoire de GraviCam (dans la box)") to appDir(ctx))
        return out
    }

    /** Parcours maison des dossiers ; [dir] null = liste des racines. */
    fun browse(a: Activity, pw: String, dir: File?) {
        // Called from dialog callbacks; a finishing activity gets no new dialog.
        if (a.isFinishing) return
        // Remembers the folder shown, null for the root list.
        lastBrowse = dir
        val roots = browseRoots(a)
        if (dir == null) {
            val items = roots.map { (title, f) ->
                Item("📁", title, f.absolutePath + free(f).let { if (it.isEmpty()) "" else " · $it" }, "",
                    action = { browse(a, pw, f) })
            }.toMutableList()
            // The permission row appears only on API 23 to 28, when the permission is missing and
            // at least one USB stick is present.
            if (Build.VERSION.SDK_INT in 23..28 && !PickActivity.storageGranted(a)
                && Clips.usbDirs(a).isNotEmpty()) {
                // Its action asks for the permission and reopens the root list at once, without
                // waiting for the answer; the roots reflect a grant only when the list is built
                // again.
                items.add(Item("🔓", L.t("Autoriser l'accès à toute la clé USB"),
                    L.t("Sinon : seulement le dossier de GraviCam sur la clé"), "",
                    action = {
                        if (Build.VERSION.SDK_INT >= 23)
                            a.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
                        browse(a, pw, null)
                    }))
            }
            // Back from the root list returns to chooseWhere with the same password.
            listDialog(a, L.t("Choisir un dossier"), L.t("Sauvegarde"),
                listOf(L.t("Emplacements") to items),
                L.t("▲▼ dossier · OK ouvrir · Retour annuler"),
                { chooseWhere(a, pw) })
            return
        }
        // The root is the first whose path prefixes dir; a folder under no root has none and
        // counts as a root, so its parent row leads to the root list.
        val root = roots.firstOrNull { dir.absolutePath.startsWith(it.second.absolutePath) }
        val atRoot = root == null || dir.absolutePath == root.second.absolutePath
        // Example: root /storage/ABCD and dir /storage/ABCD/Backups/old give the root title
        // followed by › Backups › old.
        val crumb = (root?.first ?: "") +
            dir.absolutePath.removePrefix(root?.second?.absolutePath ?: "")
                .split('/').filter { it.isNotEmpty() }
                .joinToString("") { " › $it" }
        // At a root, the parent step goes to the root list instead of climbing above the root.
        val up: () -> Unit = { if (atRoot) browse(a, pw, null) else browse(a, pw, dir.parentFile) }
        val subdirs = try {
            // Hidden folders whose name starts with a dot are left out, and names sort
            // case-insensitively.
            dir.listFiles()?.filter { it.isDirectory && !it.name.startsWith(".") }
                ?.sortedBy { it.name.lowercase() } ?: emptyList()
        } catch (_: Exception) { emptyList() }
        val list = ArrayList<Item>()
        // The parent row is always first, so the first subfolder lands at index 1.
        list.add(Item("‹", L.t("Dossier parent"), "", "", action = { up() }))
        // At most 80 subfolders are listed.
        for (f in subdirs.take(80)) {
            // Counts backups in each listed subfolder for the right column, at the cost of one
            // listing per subfolder; unreadable folders count 0.
            val n = try {
                f.listFiles()?.count { it.isFile && it.name.endsWith(EXT) } ?: 0
            } catch (_: Exception) { 0 }
            // list.size == 1 holds only for the first subfolder, which therefore takes the initial
            // focus over the parent row.
            list.add(Item("📁", f.name, "", if (n > 0) L.f("%d sauvegardes", n) else "",
                focus = list.size == 1, action = { browse(a, pw, f) }))
        }
        val here = ArrayList<Item>()
        // Takes the initial focus when there are no subfolders; it stores the path under folder,
        // so savedFolder and places offer it later, then saves.
        here.add(Item("✓", L.t("Enregistrer ici"), dir.absolutePath, "",
            focus = subdirs.isEmpty(), action = {
                bprefs(a).edit().putString("folder", dir.absolutePath).apply()
                doSave(a, pw, Place("folder", "📁",
                    "${L.t("Dossier choisi")} « ${dir.name} »", dir.absolutePath, dir = dir))
            }))
        // An empty name or a failed mkdirs reopens the current folder, otherwise the new folder
        // opens; Cancel also reopens the current folder, since the list was dismissed before this
        // dialog.
        here.add(Item("＋", L.t("Nouveau dossier"), "", "", action = {
            val edit = EditText(a)
            AlertDialog.Builder(a, R.style.CamDialog)
                .setTitle(L.t("Nouveau dossier"))
                .setView(edit)
                .setPositiveButton(L.t("OK")) { _, _ ->
                    val n = edit.text.toString().trim()
                    val nd = File(dir, n)
                    if (n.isNotEmpty() && (nd.isDirectory || nd.mkdirs())) browse(a, pw, nd)
                    else browse(a, pw, dir)
                }
                .setNegativeButton(L.t("Annuler")) { _, _ -> browse(a, pw, dir) }
                .show()
        }))
        // Two groups: the path crumb as heading over the folder list, then the actions for this
        // folder; Back goes up one level.
        listDialog(a, L.t("Choisir un dossier"), L.t("Sauvegarde") + " · " + crumb,
            listOf(crumb to list, L.t("Ici") to here),
            L.t("▲▼ dossier · OK ouvrir · Retour dossier parent"),
            { up() })
    }

    internal fun pickFailed(a: Activity) {
        // Shows the toast only when PickActivity.failed is set, and never on a finishing activity.
        if (PickActivity.failed && !a.isFinishing) Toast.makeText(a,
            L.t("Aucun sélecteur de fichiers sur cette box : installez un gestionnaire de fichiers, ou utilisez la clé USB."),
            Toast.LENGTH_LONG).show()
    }

    /** Enregistre hors du fil principal, puis affiche le resultat. */
    internal fun doSave(a: Activity, pw: String, p: Place) {
        // Results are posted back to the main looper because toasts and dialogs must be shown
        // there.
        val main = Handler(Looper.getMainLooper())
        Thread {
            // Any exception from saveTo counts as a failure, the same as an empty result.
            val out = try { saveTo(a, pw, p) } catch (_: Exception) { emptyList() }
            main.post {
                // The activity may have closed during the write; then neither toast nor dialog is
                // shown.
                if (a.isFinishing) return@post
                if (out.isEmpty()) Toast.makeText(a,
                    L.t("Enregistrement impossible"), Toast.LENGTH_LONG).show()
                else AlertDialog.Builder(a, R.style.CamDialog)
                    .setTitle(L.t("Sauvegarde enregistrée"))
                    .setMessage(out.joinToString("\n\n") + "\n\n" + L.t(
                        "Pour une autre box : branchez la clé USB, puis Paramètres › Système › Sauvegarde de la configuration › Restaurer."))
                    .setPositiveButton(L.t("OK"), null).show()
            }
        }.start()
    }

    /**
     * Rows show the header summary when the file was read and parsed, else the file time as
     * day/month/year hour:minute.
     */
    private fun dateOf(f: Found, content: String?): String =
        content?.let { summary(it) }?.takeIf { it.isNotEmpty() } ?: SimpleDateFormat(
            "dd/MM/yyyy HH:mm", Locale.US).format(Date(f.time))

    // ── Restaurer ──────────────────────────────────────────────────────────

    /** Cherche les sauvegardes hors du fil principal, puis les liste par
     *  emplacement, la plus recente en haut. */
    fun restoreFlow(a: Activity, onDone: (() -> Unit)? = null) {
        val main = Handler(Looper.getMainLooper())
        // Search and every read run on this worker thread, so slow USB or provider access does not
        // block the interface.
        Thread {
            val found = try { foundAll(a) } catch (_: Exception) { emptyList() }
            // texts keeps the same index as found; null marks a file that could not be read.
            val texts = found.map { f -> try { f.read() } catch (_: Exception) { null } }
            main.post {
                if (a.isFinishing) return@post
                val groups = LinkedHashMap<String, MutableList<Item>>()
                // withIndex keeps each original index, so texts[i] stays matched to its file after
                // the newest-first sort; groups keep the order in which headings first appear, so
                // the group holding the newest backup comes first.
                for ((i, f) in found.withIndex().sortedByDescending { it.value.time }) {
                    val text = texts[i]
                    // The title is the summary or date, the subtitle the file name, the right
                    // column the size.
                    groups.getOrPut(f.group) { ArrayList() }.add(Item(f.icon, dateOf(f, text), f.name,
                        StorageUse.mb(f.size), action = {
                            if (text == null) Toast.makeText(a, L.t("Fichier illisible"),
                                Toast.LENGTH_LONG).show()
                            else confirmOpen(a, f.name, text, { onDone?.invoke() }, {})
                        }))
                }
                // Only the subtitle depends on whether a file picker exists; the action always
                // launches the file intent.
                val picker = PickActivity.available(a, PickActivity.fileIntent())
                val other = listOf(
                    Item("📄", L.t("Choisir un fichier…"),
                        L.t(if (picker) "Sélecteur de fichiers d'Android : n'importe quel dossier, disque ou carte SD"
                            else "Gestionnaire de fichiers de la box"), "",
                        action = {
                            PickActivity.launch(a, PickActivity.fileIntent()) { uri: Uri? ->
                                if (uri != null) openUri(a, uri, onDone) else pickFailed(a)
                            }
                        }),
                    Item("📱", L.t("Depuis le téléphone"),
                        L.t("Paramètres › Partage & téléphone : envoyer le fichier .gcbak depuis le navigateur"), "",
                        action = {
                            Toast.makeText(a,
                                L.t("Paramètres › Partage & téléphone : envoyer le fichier .gcbak depuis le navigateur"),
                                Toast.LENGTH_LONG).show()
                        }))
                // An empty search is written to the diagnostic log with the places searched.
                if (found.isEmpty())
                    Diag.log("Sauvegarde : aucune sauvegarde trouvée (clé USB, dossier choisi, Téléchargements, mémoire de l'appli)")
                // Found groups come first, then the other group; no onCancel is passed, so Back
                // simply closes.
                listDialog(a, L.t("Restaurer une sauvegarde"),
                    L.t(if (found.isEmpty()) "Aucune sauvegarde trouvée : branchez la clé USB, ou choisissez un fichier."
                        else "Toutes les sauvegardes trouvées, la plus récente en haut"),
                    groups.map { (k, v) -> k to v } + listOf(L.t("Autre") to other),
                    L.t("OK restaurer (« Êtes-vous sûr ? », puis le mot de passe) · Retour annuler"))
            }
        }.start()
    }

    /** Lit un fichier choisi avec le selecteur d'Android (5 Mo au plus). */
    internal fun openUri(a: Activity, u: Uri, onDone: (() -> Unit)?) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            // Fallback name taken from the URI path, replaced by the provider's display name when
            // the query returns one.
            var name = u.lastPathSegment?.substringAfterLast('/') ?: "sauvegarde"
            try {
                a.contentResolver.query(u, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                    if (c.moveToFirst()) c.getString(0)?.let { name = it }
                }
            } catch (_: Exception) {}
            // Files over 5 × 1024 × 1024 = 5242880 bytes, a read error or a null stream all give
            // null and the unreadable-file toast.
            val text = try {
                a.contentResolver.openInputStream(u)?.use { s ->
                    val b = s.readBytes()
                    if (b.size > 5 * 1024 * 1024) null else String(b, Charsets.UTF_8)
                }
            } catch (_: Throwable) { null }
            main.post {
                if (a.isFinishing) return@post
                if (text == null) {
                    Toast.makeText(a, L.t("Fichier illisible"), Toast.LENGTH_LONG).show()
                    return@post
                }
                Diag.log("Sauvegarde : fichier « $name » choisi avec le sélecteur d'Android")
                // The cancel callback is empty here, so closing the confirmation simply ends the
                // flow.
                confirmOpen(a, name, text, { onDone?.invoke() }, {})
            }
        }.start()
    }

    /** Date de creation et nombre de cameras d'une sauvegarde, "" si illisible. */
    fun summary(text: String): String = try {
        // Reads only the clear header written by encrypt, so it works without the password; a
        // missing cameras field counts as 0.
        val o = JSONObject(text)
        o.optString("created") + " · " + L.f("%d caméra(s)", o.optInt("cameras"))
    } catch (_: Exception) { "" }

    /** « Etes-vous sur ? » puis le mot de passe de la sauvegarde. */
    fun confirmOpen(a: Activity, name: String, text: String, onDone: () -> Unit, onCancel: () -> Unit) {
        // Plain exports and other files stop here with a toast, before any password is asked.
        if (!isBackup(text)) {
            Diag.log("Sauvegarde : « $name » ouvert depuis un autre appli — ce n'est pas une sauvegarde GraviCam")
            Toast.makeText(a, L.t("Ce fichier n'est pas une sauvegarde GraviCam (.gcbak)"),
                Toast.LENGTH_LONG).show()
            onCancel()
            return
        }
        Diag.log("Sauvegarde : « $name » ouvert depuis un autre appli (${summary(text)})")
        // Set only by the Restore button, so the dismiss listener calls onCancel for every other
        // way out.
        var ok = false
        AlertDialog.Builder(a, R.style.CamDialog)
            .setTitle(L.t("Êtes-vous sûr de restaurer cette sauvegarde ?"))
            .setMessage(name + "\n" + summary(text) + "\n\n" +
                L.t("Vous pourrez choisir de remplacer les caméras et les réglages, ou d'ajouter les caméras à celles d'aujourd'hui. Le mot de passe de la sauvegarde sera demandé."))
            .setPositiveButton(L.t("Restaurer")) { _, _ ->
                ok = true
                // The text is already in memory; the lambda just returns it, so askAndRestore can
                // reuse read on each retry.
                askAndRestore(a, name, { text }, onDone, onCancel)
            }
            .setNegativeButton(L.t("Annuler"), null)
            .setOnDismissListener { if (!ok) onCancel() }
            .show()
    }

    internal fun askAndRestore(a: Activity, name: String, read: () -> String,
                              onDone: (() -> Unit)? = null, onCancel: (() -> Unit)? = null) {
        // The file name is the dialog message; onCancel runs if the password dialog closes without
        // an accepted password.
        passwordDialog(a, L.t("Mot de passe de la sauvegarde"), name, onCancel) { pw ->
            val main = Handler(Looper.getMainLooper())
            // La derivation de cle est lente : dechiffrement hors du fil principal.
            Thread {
                // runCatching keeps the exception so the branch below can tell a wrong password
                // from other failures.
                val result = runCatching { decrypt(read(), pw) }
                main.post {
                    if (a.isFinishing) return@post
                    val json = result.getOrNull()
                    when {
                        // Decrypted JSON goes to ConfigIO.restore together with onDone.
                        json != null -> ConfigIO.restore(a, json, onDone)
                        // A wrong password shows a toast and asks again with the same callbacks,
                        // repeating until the right password or a cancel.
                        result.exceptionOrNull() is WrongPassword -> {
                            Toast.makeText(a, L.t("Mot de passe faux"), Toast.LENGTH_LONG).show()
                            askAndRestore(a, name, read, onDone, onCancel)
                        }
                        else -> {
                            // Any other failure, such as a malformed envelope or a read error,
                            // ends the flow through onCancel.
                            Toast.makeText(a, L.t("Fichier illisible"), Toast.LENGTH_LONG).show()
                            onCancel?.invoke()
                        }
                    }
                }
            }.start()
        }
    }
}
