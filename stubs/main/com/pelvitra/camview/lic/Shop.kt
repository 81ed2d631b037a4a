package com.pelvitra.camview.lic

import android.app.Activity
import android.content.Context

/**
 * STAND-IN for the store's billing (Google Play Billing is served by no registry here).
 * It answers unpaid: Play is not available (get = null), no purchase is ever owned,
 * no price is known and buy never answers OK. Named in the README.
 */
class Shop(@Suppress("UNUSED_PARAMETER") ctx: Context) {

    enum class Result { OK, PENDING, ALREADY, UNAVAILABLE, ERROR }

    class Owned(val product: String, val token: String, val pending: Boolean, val time: Long)

    /** Achats du compte : aucun. */
    fun query(cb: (List<Owned>?) -> Unit) = cb(emptyList())

    /** Prix par produit : aucun (vide = indisponible). */
    fun prices(a: Activity, cb: (Map<String, String>) -> Unit) = cb(emptyMap())

    fun buy(a: Activity, product: String, cb: (Result, Owned?) -> Unit) = cb(Result.UNAVAILABLE, null)

    fun acknowledge(ctx: Context, o: Owned) {}

    companion object {
        /** Pas de facturation Play sur cet appareil. */
        fun get(a: Activity): Shop? = null
    }
}
