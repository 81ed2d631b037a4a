package com.pelvitra.camview.lic

import android.content.Context
import com.pelvitra.camview.Edition

/**
 * Droits effectifs de cette installation : le seul arbitre des écrans, du quota de caméras,
 * des alertes par-dessus les autres applis et de l'enregistrement continu.
 *
 * Ordre : code de licence valable ici → Premium (ticket ou grâce) → code présent mais refusé
 * ici (bloqué) → code d'un an terminé (Gratuit) → essai de 7 jours → Gratuit (2 caméras).
 * Le début de l'essai est noté dans les préférences "lic" au premier lancement.
 */
object Access {
    enum class Kind { LICENSED, PREMIUM, TRIAL, FREE, BLOCKED }

    class State(
        val kind: Kind,
        val license: License.Info?,   // aussi pour un code d'un an terminé
        val camLimit: Int,
        val overlay: Boolean,         // alertes par-dessus les autres applis, entrée d'alerte
        val daysLeft: Int             // essai : jours restants ; licence : License.Info.daysLeft
    ) {
        val free get() = kind == Kind.FREE
        val blocked get() = kind == Kind.BLOCKED
    }

    const val TRIAL_DAYS = 7
    const val FREE_CAMS = 2
    const val PREMIUM_CAMS = 16
    private const val DAY_MS = 86_400_000L

    /** Édition Google Play (Premium) ; sinon édition à codes de licence. */
    val play: Boolean get() = Edition.NAME == "play"

    private val lock = Any()

    fun state(ctx: Context): State = try {
        val now = System.currentTimeMillis()
        // L'essai est compté dès le premier lancement, même quand un code est déjà là.
        val trial = trialLeft(ctx, now)
        rule(License.current(ctx), License.stored(ctx) != null, Premium.product(ctx) != null, trial, now)
    } catch (t: Throwable) {
        // Jamais d'exception chez l'appelant : l'état de repli est le mode Gratuit.
        State(Kind.FREE, null, FREE_CAMS, false, 0)
    }

    /** [lic] : code valable ici (License.current, fin non vérifiée) ; [stored] : un code est enregistré. */
    internal fun rule(lic: License.Info?, stored: Boolean, premium: Boolean, trialLeft: Int, now: Long): State = when {
        lic != null && !lic.expired(now) -> State(Kind.LICENSED, lic, lic.cams, true, lic.daysLeft(now))
        premium -> State(Kind.PREMIUM, lic, PREMIUM_CAMS, true, 0)
        // Un code enregistré que License refuse ici (autre box, modifié) ne vient jamais
        // d'activate() : l'installation n'a pas de licence.
        lic == null && stored -> State(Kind.BLOCKED, null, 0, false, 0)
        // Code d'un an terminé : Gratuit, le code reste connu.
        lic != null -> State(Kind.FREE, lic, FREE_CAMS, false, 0)
        trialLeft > 0 -> State(Kind.TRIAL, null, PREMIUM_CAMS, true, trialLeft)
        else -> State(Kind.FREE, null, FREE_CAMS, false, 0)
    }

    /** Jours d'essai restants (7 au premier lancement, 0 = terminé). */
    private fun trialLeft(ctx: Context, now: Long): Int {
        val p = ctx.getSharedPreferences("lic", Context.MODE_PRIVATE)
        val start = synchronized(lock) {
            p.getLong("trialStart", 0L).takeIf { it > 0 }
                ?: now.also { p.edit().putLong("trialStart", it).apply() }
        }
        // Une horloge antérieure au début de l'essai ne rend aucun jour.
        if (now < start) return 0
        val end = start + TRIAL_DAYS * DAY_MS
        return if (now >= end) 0 else ((end - now + DAY_MS - 1) / DAY_MS).toInt()
    }

    /** Résumé pour le journal. */
    fun label(ctx: Context): String {
        val s = state(ctx)
        return when (s.kind) {
            Kind.LICENSED -> "licence " + License.label(ctx)
            Kind.PREMIUM -> "Premium ${Premium.product(ctx)}"
            Kind.TRIAL -> "essai, ${s.daysLeft} jour(s) restant(s)"
            Kind.FREE -> "Gratuit ($FREE_CAMS caméras)" + (s.license?.let { " — code terminé le ${it.endLabel()}" } ?: "")
            Kind.BLOCKED -> "bloqué — " + License.label(ctx)
        }
    }
}
