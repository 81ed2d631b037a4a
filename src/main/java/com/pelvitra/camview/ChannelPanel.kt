/*
 * Keeps the channel panel's interface while doing nothing. The view is hidden at construction,
 * queries answer false, null or empty, actions are no-ops, and the onChoose callback is never
 * called.
 */
package com.pelvitra.camview

import android.app.Activity
import android.view.KeyEvent
import android.widget.LinearLayout
import com.pelvitra.camview.tv.Channel

/** Compat : panneau de chaînes laissé en STUB non fonctionnel (masqué, sans effet). */
class ChannelPanel(activity: Activity, onChoose: (Channel) -> Unit) : LinearLayout(activity) {
    init {
        visibility = GONE
    }

    fun isOpen() = false
    fun open() {}
    fun close() {}
    fun handleKey(keyCode: Int, event: KeyEvent): Boolean = false
    fun zapList(): List<Channel> = emptyList()
    fun manageGroups() {}
    /**
     * Both focus flags are fixed vals and never change.
     */
    val channelsFocused = false
    val groupsFocused = false
    fun focusGroups(): Boolean = false
    fun focusChannels(): Boolean = false
    var playingId: String? = null
}
