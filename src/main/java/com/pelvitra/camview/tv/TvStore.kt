/*
 * Exposes channel lookups, favorites and wall settings as stateless functions of a Context; every
 * query returns an empty list, null or false, and every setter discards its arguments.
 */
package com.pelvitra.camview.tv

import android.content.Context

/** Placeholder store: returns empty lists, nulls and false, and stores nothing. */
object TvStore {
    fun channels(ctx: Context): List<Channel> = emptyList()
    fun lastChannel(ctx: Context): Channel? = null
    fun previousChannel(ctx: Context): Channel? = null
    fun sdrVariant(ctx: Context, ch: Channel): Channel? = null
    fun isHdrName(name: String): Boolean = false
    fun setLastChannel(ctx: Context, id: String) {}
    fun isFavorite(ctx: Context, id: String): Boolean = false
    /**
     * The result stays false right after a toggle.
     */
    fun toggleFavorite(ctx: Context, id: String): Boolean = false
    fun favoriteChannels(ctx: Context): List<Channel> = emptyList()
    fun wallEnabled(ctx: Context): Boolean = false
    fun setWall(ctx: Context, on: Boolean) {}
    fun wallSound(ctx: Context): Boolean = false
    fun setWallSound(ctx: Context, on: Boolean) {}
    fun setWallChannel(ctx: Context, id: String) {}
    fun setZapGroup(ctx: Context, key: String) {}
}
