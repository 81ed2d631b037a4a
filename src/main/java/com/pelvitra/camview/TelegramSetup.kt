/*
 * Runs the Telegram alert setup dialogs. The menu either opens token entry or, once a bot is
 * ready, sets the send mode or sends a test. A token entered in configure goes to link, which runs
 * linkBlocking on a background thread to find the bot's chat, save token, chat and mode, and send
 * a confirmation. It then shows the outcome and calls done on the UI thread. tgMode 0 means off
 * and 1 means away mode only; any other value means always.
 */
package com.pelvitra.camview

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.widget.EditText
import android.widget.Toast
import com.pelvitra.camview.events.AlertPrefs
import com.pelvitra.camview.events.Telegram
import java.io.IOException

/** Configuration des alertes Telegram : jeton du bot, conversation liée, mode d'envoi. */
object TelegramSetup {

    fun label(p: AlertPrefs) = when {
        // An unready setup reads as not configured whatever tgMode holds. Mode 2 or any unexpected
        // value falls through to the last branch.
        !p.telegramReady -> "Non configuré"
        p.tgMode == 0 -> "Désactivé"
        p.tgMode == 1 -> "En mode Absent · ${p.tgChatName}"
        else -> "Toujours · ${p.tgChatName}"
    }

    /** Menu principal : configurer le bot, choisir quand envoyer, envoyer un test. */
    fun menu(a: Activity, done: () -> Unit) {
        val p = AlertPrefs.load(a)
        val items = ArrayList<String>().apply {
            add(L.t("Configurer le bot…"))
            // Until the bot is ready only entry 0 exists, so indices 1 to 4 can only be picked
            // when telegramReady is true.
            if (p.telegramReady) addAll(listOf(
                L.t("Envoyer seulement en mode Absent"),
                L.t("Envoyer toujours"),
                L.t("Ne pas envoyer"),
                L.t("Envoyer un test")))
        }
        AlertDialog.Builder(a, R.style.CamDialog)
            .setTitle(L.t("Alertes sur le téléphone (Telegram)"))
            .setItems(items.toTypedArray()) { _, i ->
                when {
                    i == 0 -> configure(a, done)
                    i in 1..3 -> {
                        // Maps menu position to mode: 1 gives 1, 2 gives 2, 3 gives 0. The mode is
                        // saved before done lets the caller refresh.
                        p.tgMode = if (i == 1) 1 else if (i == 2) 2 else 0
                        p.save(a); done()
                    }
                    i == 4 -> test(a)
                }
            }.showTv()
    }

    fun configure(a: Activity, done: () -> Unit) {
        val field = EditText(a).apply {
            hint = "123456789:ABCdef…"; setSingleLine(true)
            // The visible-password variation keeps the token readable, and the field starts with
            // the saved token.
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            setText(AlertPrefs.load(a).tgToken)
        }
        AlertDialog.Builder(a, R.style.CamDialog)
            .setTitle(L.t("Bot Telegram"))
            .setMessage(L.t("1. Dans Telegram, ouvrez @BotFather, envoyez /newbot et copiez le jeton.\n" +
                "2. Ouvrez votre nouveau bot et envoyez-lui « bonjour ».\n" +
                "3. Collez le jeton ici (plus simple depuis le téléphone : QR code de l'écran Paramètres)."))
            .setView(field)
            .setPositiveButton(L.t("Valider")) { _, _ -> link(a, field.text.toString().trim(), done) }
            .setNegativeButton(L.t("Annuler"), null)
            .show()
    }

    /** Retrouve la conversation du bot, l'enregistre avec le jeton et envoie une
     *  confirmation. BLOQUANT (réseau) : à appeler hors du thread UI. */
    @Throws(IOException::class)
    fun linkBlocking(ctx: Context, token: String): String {
        // A token without a colon is rejected before any network call.
        if (!token.contains(':')) throw IllegalArgumentException(L.t("Jeton invalide"))
        val chat = Telegram.findChat(token)
        // When no chat is found nothing is saved, and the message tells the user to write to the
        // bot first.
        if (chat == null) throw IllegalStateException(
            L.t("Envoyez d'abord un message à votre bot dans Telegram, puis réessayez."))
        val p = AlertPrefs.load(ctx)
        p.tgToken = token; p.tgChat = chat.first; p.tgChatName = chat.second
        // Relinking after sending was switched off restores away mode, while an existing mode of 1
        // or 2 is kept.
        if (p.tgMode == 0) p.tgMode = 1                       // en mode Absent par défaut
        p.save(ctx)
        // The preferences are already saved and this call's result is ignored, so a failed
        // confirmation still leaves the link stored.
        Telegram.sendMessage(token, chat.first,
            "✅ GraviCam : ${L.t("alertes reliées à cette conversation.")}")
        return L.t("Telegram relié à") + " ${chat.second}"
    }

    private fun link(a: Activity, token: String, done: () -> Unit) {
        Thread {
            val res = try { linkBlocking(a.applicationContext, token) }
            catch (e: Exception) { e.message ?: e.javaClass.simpleName }
            a.runOnUiThread {
                Toast.makeText(a, res, Toast.LENGTH_LONG).show(); done()
            }
        }.start()
    }

    fun test(a: Activity) {
        val p = AlertPrefs.load(a)
        Thread {
            // The token and chat were read on the calling thread. A null result from sendMessage
            // means success; any other text is shown as the error.
            val err = Telegram.sendMessage(p.tgToken, p.tgChat,
                "🔔 ${L.t("Test d'alerte")} — GraviCam")
            a.runOnUiThread { Toast.makeText(a, err ?: L.t("Message envoyé"), Toast.LENGTH_LONG).show() }
        }.start()
    }

    /** Ouvre l'écran de partage (ShareActivity). */
    fun openShare(a: Activity) { a.startActivity(Intent(a, ShareActivity::class.java)) }
}
