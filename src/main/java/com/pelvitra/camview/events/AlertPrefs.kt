/*
 * Holds the alert settings as mutable fields and keeps them in one private shared-preferences file
 * named by PREFS. save writes every field under a key equal to its name, and load reads each key
 * back with the same default the constructor uses, so a new field has to be added to the
 * constructor, save and load together. The Telegram token is the only value passed through
 * Secret.enc on save and Secret.dec on load. sendTelegram, telegramReady, snoozed and inSchedule
 * are computed from the current fields on each call and store nothing.
 */
package com.pelvitra.camview.events

import android.content.Context
import com.pelvitra.camview.Secret

/**
 * Réglages des alertes, enregistrés dans les préférences partagées.
 */
class AlertPrefs(
    var enabled: Boolean = false,
    var seconds: Int = 10,
    var corner: Int = 0,         // 0 BR, 1 TR, 2 BL, 3 TL — mode fenêtre
    var smartOnly: Boolean = false,
    var schedule: Int = 0,       // 0 toujours, 1 nuit 22–6, 2 soir+nuit 19–8
    var cooldownSec: Int = 60,   // délai anti-rafale (s)
    var sound: Boolean = true,
    var snoozeUntil: Long = 0,   // "rien jusqu'à…" (ms epoch)
    var away: Boolean = false,   // mode absence
    var tgToken: String = "",
    var tgChat: String = "",
    var tgChatName: String = "", // nom affiché du chat
    var tgMode: Int = 1,         // 0 jamais, 1 switch absence, 2 toujours
    var offlineAlert: Boolean = true, // alerte quand une caméra est hors ligne
    var display: Int = 0,       // 0 petite fenêtre, 1 plein écran
    // réglages vidéo :
    var videoMute: Boolean = false,
    var videoPause: Boolean = false,
    var videoFull: Boolean = false,
    var camSound: Boolean = false,    // son de la caméra (défaut : coupé)
    // Relais personnalisé.
    var hookOn: Boolean = false,
    var hookCode: String = "",
) {
    /** Envoi Telegram : configuré, et mode « toujours » ou « absence » avec absence active. */
    fun sendTelegram(): Boolean = telegramReady && (tgMode == 2 || tgMode == 1 && away)

    /** Jeton et chat renseignés. */
    val telegramReady: Boolean get() = tgToken.isNotBlank() && tgChat.isNotBlank()

    /**
     * True only while the clock is before snoozeUntil, so the default 0 never snoozes. For
     * example, snoozeUntil = now + 3,600,000 mutes alerts for one hour.
     */
    val snoozed: Boolean get() = System.currentTimeMillis() < snoozeUntil

    /**
     * Changes to the fields stay in memory until this runs. apply() commits asynchronously, but a
     * load in the same process right afterwards already sees the new values.
     */
    fun save(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("enabled", enabled).putInt("seconds", seconds)
            .putInt("corner", corner).putBoolean("smartOnly", smartOnly)
            .putInt("schedule", schedule).putInt("cooldownSec", cooldownSec)
            .putBoolean("sound", sound).putLong("snoozeUntil", snoozeUntil)
            .putBoolean("away", away).putString("tgToken", Secret.enc(tgToken))
            .putString("tgChat", tgChat)
            .putString("tgChatName", tgChatName)
            .putInt("tgMode", tgMode).putBoolean("offlineAlert", offlineAlert)
            .putInt("display", display)
            .putBoolean("videoMute", videoMute).putBoolean("videoPause", videoPause)
            .putBoolean("videoFull", videoFull)
            .putBoolean("camSound", camSound)
            .putBoolean("hookOn", hookOn).putString("hookCode", hookCode)
            .apply()
    }

    /**
     * Uses the hour of now in the device's default time zone. The end hour is excluded and the
     * start hour is included.
     */
    fun inSchedule(now: Long = System.currentTimeMillis()): Boolean {
        val h = java.util.Calendar.getInstance()
            .also { it.timeInMillis = now }
            .get(java.util.Calendar.HOUR_OF_DAY)
        // Both windows wrap past midnight, so they test with OR. Schedule 1 gives true at 23 h and
        // at 5 h, and false at 6 h. Schedule 2 covers 19 h to 7:59. Any other value counts as
        // always.
        return when (schedule) {
            1 -> h >= 22 || h < 6
            2 -> h >= 19 || h < 8
            else -> true
        }
    }

    companion object {
        private const val PREFS = "camview_alerts"

        /**
         * The index of each label is the stored int code. SCHEDULES is indexed by schedule,
         * DISPLAYS by display, and CORNERS by corner in the order BR, TR, BL, TL.
         */
        val SCHEDULES = arrayOf("Toujours", "La nuit (22 h – 6 h)", "Soir et nuit (19 h – 8 h)")
        val DISPLAYS = arrayOf("Petite fenêtre", "Plein écran")
        val CORNERS = arrayOf("En bas à droite", "En haut à droite", "En bas à gauche", "En haut à gauche")

        /**
         * getString is nullable by platform contract, so "?: \"\"" keeps every string field
         * non-null. An absent key yields the constructor default.
         */
        fun load(ctx: Context): AlertPrefs {
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            return AlertPrefs(
                enabled = p.getBoolean("enabled", false),
                seconds = p.getInt("seconds", 10),
                corner = p.getInt("corner", 0),
                smartOnly = p.getBoolean("smartOnly", false),
                schedule = p.getInt("schedule", 0),
                cooldownSec = p.getInt("cooldownSec", 60),
                sound = p.getBoolean("sound", true),
                snoozeUntil = p.getLong("snoozeUntil", 0),
                away = p.getBoolean("away", false),
                tgToken = Secret.dec(p.getString("tgToken", "") ?: ""),
                tgChat = p.getString("tgChat", "") ?: "",
                tgChatName = p.getString("tgChatName", "") ?: "",
                tgMode = p.getInt("tgMode", 1),
                offlineAlert = p.getBoolean("offlineAlert", true),
                display = p.getInt("display", 0),
                videoMute = p.getBoolean("videoMute", false),
                videoPause = p.getBoolean("videoPause", false),
                videoFull = p.getBoolean("videoFull", false),
                camSound = p.getBoolean("camSound", false),
                hookOn = p.getBoolean("hookOn", false),
                hookCode = p.getString("hookCode", "") ?: "",
            )
        }
    }
}
