package com.pelvitra.camview.events

import android.content.Context
import android.media.AudioManager
import android.os.SystemClock
import android.view.KeyEvent
import com.pelvitra.camview.Diag
import com.pelvitra.camview.TvState

/**
 * Riasztás idejére elnémítja a saját lejátszókat, és szünetelteti a háttérben szóló más alkalmazást
 * (audiofókusz + média pause billentyű). A [stop] mindezt visszaállítja.
 */
object BackgroundPause {
    private var active = false
    private var sentPause = false

    // A fókuszváltozásokra nem kell reagálni.
    private val focus = AudioManager.OnAudioFocusChangeListener { }

    fun start(ctx: Context, mute: Boolean = true, pause: Boolean = true) {
        // Repeated calls while active are ignored, so focus is requested and sentPause is set only
        // once per alert.
        if (active) return
        if (!mute && !pause) return
        val am = ctx.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        // Set only once an AudioManager exists; with no service there is nothing for stop to undo.
        active = true
        // Csak akkor szól más alkalmazás, ha zene megy és nem a saját képernyőnk van elöl.
        val musicAudible = try { am.isMusicActive } catch (e: Exception) { false } && !TvState.onScreen
        if (mute || pause) try { am.requestAudioFocus(focus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) } catch (e: Exception) {}
        // sentPause records that we did the pausing, so stop sends PLAY only to playback we halted
        // ourselves.
        if (pause && musicAudible) { mediaKey(am, KeyEvent.KEYCODE_MEDIA_PAUSE); sentPause = true }
        if (mute) TvState.alertMute?.invoke(true)
        Diag.log("Alerte par-dessus une vidéo : " + listOfNotNull(
            if (mute) "son coupé" else null,
            if (pause && musicAudible) "appli en arrière-plan mise en pause"
            else if (pause) "pause demandée"
            else null,
        ).joinToString(", "))
    }

    /** Visszaadja az audiofókuszt, folytatja a lejátszást, ha mi állítottuk meg, és feloldja a némítást. */
    fun stop(ctx: Context) {
        if (!active) return
        // Cleared before the service lookup, so a later start can run again even if the lookup
        // fails here.
        active = false
        val am = ctx.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        try { am.abandonAudioFocus(focus) } catch (e: Exception) {}
        if (sentPause) { mediaKey(am, KeyEvent.KEYCODE_MEDIA_PLAY); sentPause = false }
        TvState.alertMute?.invoke(false)
    }

    /** Lenyomás és felengedés egy médiabillentyűre. */
    private fun mediaKey(am: AudioManager, code: Int) {
        // One timestamp is used as both down time and event time for the press and the release.
        val t = SystemClock.uptimeMillis()
        try {
            am.dispatchMediaKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0))
            am.dispatchMediaKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0))
        } catch (e: Exception) {}
    }
}
