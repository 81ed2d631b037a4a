package com.pelvitra.camview

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.widget.EditText

/**
 * Appuis longs de la télécommande, partagés entre les activités.
 *
 * Centre/Entrée maintenu : à [THRESHOLD] répétitions (ou avec [KeyEvent.FLAG_LONG_PRESS]), l'appui
 * est considéré long ; au relâchement, il est avalé si la vue au focus n'a pas d'action longue.
 *
 * Gauche/droite maintenu : Gauche → menu principal, Droite → mosaïque.
 */
object LongKeys {
    private const val THRESHOLD = 12

    /**
     * Sur appui MAINTENU gauche/droite (jamais au clic court) ouvre le menu principal (◄) ou la
     * mosaïque (►), et avale l'appui. Un même événement reçu deux fois rend le même résultat.
     * Vrai = appui avalé.
     */
    fun handle(a: Activity, e: KeyEvent): Boolean {
        // When the same instance is passed again, the cached result is returned without rerunning
        // decide, so fired and longCenter do not advance twice.
        if (e === last) return lastResult
        last = e
        lastResult = decide(a, e)
        return lastResult
    }
    private var last: KeyEvent? = null
    private var lastResult = false

    /** Centre/Entrée : au relâchement d'un appui long, annule l'appui si la vue au focus n'est pas
     *  « long-clickable » et l'avale. */
    private fun center(a: Activity, e: KeyEvent): Boolean {
        val f = a.currentFocus ?: a.window?.decorView?.findFocus()
        when (e.action) {
            KeyEvent.ACTION_DOWN -> when {
                e.repeatCount == 0 -> longCenter = false
                e.repeatCount >= THRESHOLD -> longCenter = true
                e.flags and KeyEvent.FLAG_LONG_PRESS != 0 -> longCenter = true
            }
            KeyEvent.ACTION_UP -> {
                val l = longCenter; longCenter = false
                // Only after a long press on a view with no long-click action: the press is
                // cancelled and the release swallowed.
                if (l && f != null && !f.isLongClickable) { f.isPressed = false; f.cancelLongPress(); return true }
            }
        }
        return false
    }
    private var longCenter = false

    private fun decide(a: Activity, e: KeyEvent): Boolean {
        if (e.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || e.keyCode == KeyEvent.KEYCODE_ENTER) return center(a, e)
        if (e.keyCode != KeyEvent.KEYCODE_DPAD_LEFT && e.keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return false
        // Left and right keep their normal behaviour during playback and inside text fields.
        if (a is PlaybackActivity) return false
        if (a.currentFocus is EditText) return false
        when (e.action) {
            KeyEvent.ACTION_DOWN -> when {
                e.repeatCount == 0 -> fired = false
                fired -> return true
                // Repeat 0 falls through unswallowed, so a short press still moves focus. Repeats
                // 1 to 11 are swallowed. Repeat 12 navigates once, and fired swallows every later
                // repeat.
                e.repeatCount < THRESHOLD -> return true
                else -> { fired = true; if (e.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) toMosaic(a) else toMenu(a); return true }
            }
            // The release is swallowed only if navigation fired during this press.
            KeyEvent.ACTION_UP -> { val f = fired; fired = false; return f }
        }
        return false
    }
    private var fired = false

    private fun toMosaic(a: Activity) {
        // Already on the mosaic, nothing opens, but the press is still swallowed.
        if (a is MainActivity) return
        // FLAG_ACTIVITY_CLEAR_TOP + SINGLE_TOP : la mosaïque déjà ouverte quelque part est
        // remontée (on retrouve le même écran vivant) ; pas d'empilement si elle n'y est pas.
        a.startActivity(Intent(a, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        a.overridePendingTransition(0, 0)
        // HomeActivity is not finished, so it stays on the stack behind the mosaic.
        if (a !is HomeActivity) a.finish()
    }

    private fun toMenu(a: Activity) {
        if (a is HasMainMenu) { a.openMainMenu(); return }
        a.startActivity(Intent(a, HomeActivity::class.java)
            .putExtra("stay", true).putExtra("nav", true)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        a.overridePendingTransition(0, 0)
        a.finish()
    }
}
