package com.pelvitra.camview

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import java.security.MessageDigest

/**
 * Protection par code PIN : on ne stocke que le hash SHA-256 (jamais le code), dans les réglages de
 * l'app (via [AppSettings]). Un code vide = pas de protection. Une fois validé, les réglages restent
 * déverrouillés pendant [UNLOCK_MS] ou jusqu'à [lockNow].
 */
object Lock {
    private const val UNLOCK_MS = 5 * 60_000L
    /**
     * Held in memory only, so the PIN is asked again after a process restart; 0 means locked.
     */
    private var unlockedUntil = 0L

    fun hash(code: String): String {
        // The "camview:" prefix is part of every stored hash; changing it makes all existing
        // pinHash values unmatched.
        val d = MessageDigest.getInstance("SHA-256").digest("camview:$code".toByteArray())
        return d.joinToString("") { "%02x".format(it) }
    }

    /** Le code saisi correspond-il au PIN stocké ? (vrai aussi s'il n'y a pas de PIN.) */
    fun check(ctx: Context, entered: String?): Boolean {
        val stored = AppSettings.load(ctx).pinHash
        // An empty stored hash means no PIN, so any entry passes, null included.
        return stored.isEmpty() || (entered != null && hash(entered) == stored)
    }

    /** Verrouille immédiatement. */
    fun lockNow() { unlockedUntil = 0L }

    /** Exige le PIN s'il est défini et que le déverrouillage a expiré ; sinon exécute tout de suite. */
    fun require(a: Activity, onOk: () -> Unit) {
        val stored = AppSettings.load(a).pinHash
        // Settings are reloaded on each call, so a PIN set or cleared elsewhere applies at once.
        if (stored.isEmpty() || System.currentTimeMillis() < unlockedUntil) { onOk(); return }
        askPin(a, L.t("Code PIN"),
            onPin = { e ->
                if (hash(e) == stored) { unlockedUntil = System.currentTimeMillis() + UNLOCK_MS; onOk() }
                else Toast.makeText(a, L.t("Code incorrect"), Toast.LENGTH_SHORT).show()
            })
    }

    /**
     * Saisie simple d'un code PIN (mot de passe). Compare dans l'appelant.
     */
    fun askPin(a: Activity, title: String, hint: String = L.t("Code PIN"), onPin: (String) -> Unit) {
        val edit = EditText(a).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            this.hint = hint
        }
        AlertDialog.Builder(a, R.style.CamDialog).setTitle(title).setView(edit)
            .setPositiveButton(L.t("OK")) { _, _ -> onPin(edit.text.toString().trim()) }
            .setNegativeButton(L.t("Annuler"), null).show()
        edit.requestFocus()
    }
}
