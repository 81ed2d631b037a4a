/*
 * Chooses which Google Play purchase to confirm once Shop returns the purchase list, and moves
 * Premium to the matching state. A null list reports PlayUnavailable, and an account with no
 * Premium purchase has its stored ticket, grace and token cleared. Otherwise the chosen purchase
 * goes to Premium.claim, and it is acknowledged with Shop only after an Ok or Offline result.
 */
package com.pelvitra.camview.lic

import android.content.Context
import android.content.SharedPreferences
import com.pelvitra.camview.Diag

/**
 * Rappel appelé une fois que Google Play a répondu (liste des achats, null si injoignable).
 */
internal class RefreshCallback(
    private val app: Context,
    private val done: ((Premium.Status) -> Unit)?,
    private val p: SharedPreferences,
    private val shop: Shop
) : (List<Shop.Owned>?) -> Unit {

    override fun invoke(all: List<Shop.Owned>?) {
        if (all == null) {
            Premium.note(app, "Google Play ne répond pas")
            done?.invoke(Premium.Status.PlayUnavailable)
            return
        }
        // Pending purchases and any product other than the two Premium ones are dropped.
        val mine = all.filterNot { it.pending }
            .filter { it.product == "premium_annuel" || it.product == "premium_a_vie" }
        // A lifetime purchase always wins; otherwise the annual purchase with the latest time is
        // chosen, so of purchases at times 100 and 200, the one at 200.
        val best = mine.find { it.product == "premium_a_vie" } ?: mine.maxByOrNull { it.time }
        if (best == null) {
            // Plus aucun achat Premium sur ce compte Google → on ferme.
            if (p.contains("ticket") || p.contains("graceUntil"))
                Diag.log("Premium : plus aucun achat sur ce compte Google → Gratuit")
            // The token is removed as well, so devices and release report no purchase afterwards.
            p.edit().remove("ticket").remove("sig").remove("graceUntil")
                .remove("graceProduct").remove("token").apply()
            Premium.note(app, "aucun achat Premium sur ce compte Google")
            done?.invoke(Premium.Status.NoPurchase)
            return
        }
        // The caller's done receives the claim status after the acknowledgment has been started.
        Premium.claim(app, best) { status ->
            if (status is Premium.Status.Ok || status is Premium.Status.Offline) shop.acknowledge(app, best)
            done?.invoke(status)
        }
    }
}
