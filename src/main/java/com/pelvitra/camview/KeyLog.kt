package com.pelvitra.camview

import android.view.KeyEvent

/** Dernières touches de la télécommande (30 au plus), pour le rapport de diagnostic. */
object KeyLog {
    private const val MAX = 30
    private val keys = ArrayDeque<String>()

    fun seen(keyCode: Int) = synchronized(keys) {
        if (keys.size >= MAX) keys.removeFirst()
        keys.addLast(KeyEvent.keyCodeToString(keyCode).removePrefix("KEYCODE_"))
    }

    fun text(): String = synchronized(keys) { keys.joinToString(" ") }
}
