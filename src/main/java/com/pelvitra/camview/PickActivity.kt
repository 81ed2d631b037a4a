package com.pelvitra.camview

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock

/**
 * Petite activité sans contenu qui pose la question à la place de l'appli :
 * elle lance le sélecteur d'Android (ou la demande de permission) dans
 * onCreate, reçoit la réponse dans onActivityResult et la confie à une
 * fonction (callback) passée par l'appelant.
 */
class PickActivity : Activity() {

    companion object {
        private const val EXTRA = "pick"
        private const val EXTRA_PERM = "perm"
        /**
         * There is a single slot, so a new launch replaces a callback that has not been delivered
         * yet; the replaced one never runs.
         */
        @Volatile private var pending: ((Uri?) -> Unit)? = null
        @Volatile private var permDone: ((Boolean) -> Unit)? = null

        /**
         * True quand le DERNIER lancement n'a mené à aucun choix utilisable :
         * sélecteur absent, refermé sur-le-champ sans choix, ou déjà noté
         * comme absent sur cette box.
         */
        @Volatile var failed = false
            private set

        // Présence du sélecteur par action : on n'écrit une ligne de log que
        // quand le statut change.
        private val lastSeen = HashMap<String?, Boolean>()

        /**
         * Est-ce que l'Intent mène quelque part sur CETTE box ? On compte
         * l'activité par défaut ET toutes les applications capables de l'ouvrir.
         */
        fun available(ctx: Context, i: Intent): Boolean {
            val pm = ctx.packageManager
            // A lookup that throws counts as finding nothing; either lookup succeeding is enough.
            val hasDefault = try { i.resolveActivity(pm) != null } catch (e: Exception) { false }
            val n = try { pm.queryIntentActivities(i, 0).size } catch (e: Exception) { 0 }
            val ok = hasDefault || n > 0
            // The first check of an action always logs, because lastSeen holds no entry for it
            // yet.
            if (ok != lastSeen[i.action]) {
                lastSeen[i.action] = ok
                val kind = if (i.action == Intent.ACTION_OPEN_DOCUMENT_TREE) "dossier" else "fichier"
                Diag.log("Sélecteur d'Android ($kind) : ${if (ok) "présent" else "absent"}" +
                         " (direct ${hasDefault}, applis $n)")
            }
            return ok
        }

        /** Oublie ce qu'on a déjà signalé. */
        @JvmStatic fun forgetSeen() { lastSeen.clear() }
        /**
         * For example, a picker closed 800 ms after launch without a result counts as having no
         * app.
         */
        const val FAST_MS = 1200L            // refermé en moins = aucun choix

        /** Dossier entier (clé USB, SD…) : OPEN_DOCUMENT_TREE. */
        fun folderIntent(): Intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or
                      Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                      Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)

        /** Un fichier en lecture : OPEN_DOCUMENT. */
        fun fileIntent(): Intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        /** Enregistrer sous : CREATE_DOCUMENT. */
        fun createIntent(name: String): Intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/octet-stream")
            .putExtra(Intent.EXTRA_TITLE, name)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or
                      Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

        /**
         * Lance le sélecteur et reçoit le résultat via [done]. Le callback est
         * gardé dans une variable statique et retiré dès la livraison.
         */
        fun launch(a: Activity, i: Intent, done: (Uri?) -> Unit) {
            pending = done
            // failed is reset here so that it describes only this call.
            failed = false

            // Déjà constaté sur cette box : on ne lance même pas le sélecteur.
            if (broken(a, i.action)) {
                Diag.log("Sélecteur d'Android (${kind(i.action)})" +
                         " : « aucune application » sur cette box (déjà vu) → étape suivante")
                failed = true
                // The callback is cleared before it runs, so it can call launch again without
                // having its new callback wiped.
                pending = null
                try { done(null) } catch (ex: Exception) {}
                return
            }
            a.startActivity(Intent(a, PickActivity::class.java).putExtra(EXTRA, i))
        }

        /** Libellé lisible de l'action pour les lignes de log. */
        private fun kind(action: String?) = when (action) {
            Intent.ACTION_OPEN_DOCUMENT_TREE -> "dossier"
            Intent.ACTION_CREATE_DOCUMENT -> "enregistrer sous"
            else -> "fichier"
        }

        /** Mémo persistant « CETTE box n'a rien derrière cette action ». */
        private fun prefs(ctx: Context) =
            ctx.getSharedPreferences("pick", Context.MODE_PRIVATE)
        fun broken(ctx: Context, action: String?): Boolean =
            prefs(ctx).getBoolean("broken_$action", false)
        internal fun setBroken(ctx: Context, action: String?, b: Boolean) {
            prefs(ctx).edit().putBoolean("broken_$action", b).apply()
        }
        /** Efface d'un coup tous les mémos persistants. */
        @JvmStatic fun forgetBroken(ctx: Context) {
            // This clears every key in the "pick" file, for all actions, and writes synchronously
            // with commit.
            prefs(ctx).edit().clear().commit()
        }

        /** Le droit d'écrire sur le stockage externe a-t-il déjà été donné ?
         *  Toujours vrai avant Android 6 (API 23). */
        fun storageGranted(ctx: Context): Boolean =
            Build.VERSION.SDK_INT < 23 ||
            ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED

        /** Demande ce droit. [done] reçoit le résultat — et tourne aussi tout
         *  de suite si c'est déjà fait. */
        fun askStorage(a: Activity, done: (Boolean) -> Unit) {
            // When the permission is already granted, done runs synchronously on the caller's
            // thread and no activity starts.
            if (storageGranted(a)) { done(true); return }
            permDone = done
            a.startActivity(Intent(a, PickActivity::class.java).putExtra(EXTRA_PERM, true))
        }
    }

    /** Moment du lancement du sélecteur : sert à repérer un retour immédiat. */
    private var startedAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Activité recréée : on ne relance RIEN.
        if (savedInstanceState != null) return
        // C'est la demande de permission qui passe par ici (askStorage) : pas
        // de sélecteur à lancer, juste ce dialogue-là.
        if (intent.getBooleanExtra(EXTRA_PERM, false)) {
            if (Build.VERSION.SDK_INT >= 23)
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 2)
            else givePerm(true)
            return
        }
        val pick = intent.getParcelableExtra<Intent>(EXTRA)
        if (pick == null) { deliver(null); return }
        startedAt = SystemClock.elapsedRealtime()
        try {
            startActivityForResult(pick, 1)
        } catch (e: Exception) {
            // Aucun sélecteur sur cette box : le lanceur lit failed et passe
            // à l'étape suivante.
            Diag.log("Sélecteur d'Android absent sur cette box (${e.javaClass.simpleName})")
            failed = true
            deliver(null)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri: Uri? = if (resultCode == Activity.RESULT_OK) data?.data else null
        // The action is read from the original request, because the result Intent does not carry
        // it.
        val action = intent.getParcelableExtra<Intent>(EXTRA)?.action
        val dt = SystemClock.elapsedRealtime() - startedAt

        // Only folder and save-as pickers are remembered as broken. A fast close of the plain file
        // picker is not recorded.
        if ((action == Intent.ACTION_OPEN_DOCUMENT_TREE
             || action == Intent.ACTION_CREATE_DOCUMENT)
            && uri == null && resultCode != Activity.RESULT_OK && dt < FAST_MS) {
            // Refermé aussitôt sans choix : on le note POUR CETTE BOX, les
            // prochains appels sautent directement cette étape.
            Diag.log("Sélecteur d'Android (${kind(action)}) : refermé en ${dt} ms" +
              " sans choix (« aucune application ») → noté pour cette box, étape suivante")
            setBroken(this, action, true)
            failed = true
        } else if (uri != null && broken(this, action)) {
            // Marche finalement : on oublie le mémo.
            setBroken(this, action, false)
        }
        // Dossier : on garde la permission au-delà de cette session si possible.
        if (uri != null && action == Intent.ACTION_OPEN_DOCUMENT_TREE) {
            try {
                // This only works if the request carried FLAG_GRANT_PERSISTABLE_URI_PERMISSION, as
                // folderIntent adds. A failure is ignored and the uri is still delivered.
                contentResolver.takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            } catch (e: Exception) { }
        }
        deliver(uri)
    }

    // La demande de permission (askStorage) répond ici : on note la réponse et on sort.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        // The request code is not checked. An empty result, which happens when the request is
        // interrupted, counts as refused.
        givePerm(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    }

    private fun givePerm(ok: Boolean) {
        val cb = permDone
        permDone = null
        Diag.log("Accès à toute la clé USB (navigateur de dossiers) : " +
                 (if (ok) "autorisé" else "refusé"))
        // As with deliver, permDone is cleared and the activity finished before the callback runs.
        finish()
        try { cb?.invoke(ok) } catch (e: Exception) {}
    }

    /** Ferme l'activité et rend le résultat au callback de l'appelant. */
    private fun deliver(u: Uri?) {
        val cb = pending
        pending = null
        // finish() comes first, and the slot is emptied before the call, so the callback may start
        // another PickActivity.
        finish()
        try { cb?.invoke(u) } catch (e: Exception) {
            Diag.log("Sélecteur : ${e.javaClass.simpleName} ${e.message}")
        }
    }
}
