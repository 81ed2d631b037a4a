package com.pelvitra.camview

import android.app.Activity

/** Regroupement metier de cameras (la "zone" d'une camera) + filtre d'affichage. */
object Groups {

    class G(val key: String, val label: String, val cams: List<Camera>)

    // Nom lisible d'un enregistreur : prefixe commun des noms (sans suffixe numerique), sinon l'hote
    private fun recorderName(l: List<Camera>, host: String): String {
        var por = l[0].name
        /**
         * Keeps the longest case-insensitive common prefix of all names; "Porte 1" and "Porte 2"
         * give "Porte ", trimmed to "Porte".
         */
        for (c in l) { var i = 0; while (i < por.length && i < c.name.length && por[i].equals(c.name[i], true)) i++; por = por.substring(0, i) }
        val s = por.trim().dropLastWhile { it.isDigit() || it=='-' || it=='_' || it=='.' || it=='#' || it.isWhitespace() }
        /**
         * Falls back to the host when the prefix is shorter than 3 or only digits and dots, such
         * as "192.168.1." from IP-like names.
         */
        return if (s.length >= 3 && !s.all { it.isDigit() || it == '.' }) s else host
    }

    fun all(cams: List<Camera>): List<G> {
        val out = mutableListOf<G>()
        // 1) groupes metier (zone)
        cams.filter { it.zone.isNotBlank() }.groupBy { it.zone.trim().lowercase() }.toSortedMap().forEach { (_, l) ->
            out.add(G(l[0].zone.trim(), l[0].zone.trim(), l))
        }
        // Camera-id sets of the zone groups, so a recorder with exactly the same cameras as a zone
        // is not added twice.
        val grouped = out.map { it.cams.map { c -> c.id }.toSet() }

        // 2) enregistreurs : >=2 cams (mais pas toutes) sous le MEME hote, hors groupes deja identiques.
        //    La cle = "@" + l'hote ; le libelle lisible = le nom de l'enregistreur
        cams.filter { it.host.isNotBlank() }.groupBy { it.host.trim().lowercase() }.forEach { (host, l) ->
            if (l.size >= 2 && l.size != cams.size && l.map { it.id }.toSet() !in grouped)
                out.add(G("@$host", "${L.t("Enregistreur")} ${recorderName(l, host)}", l))
        }

        // 3) detection de collision : si deux groupes partagent exactement le meme libelle,
        //    l'utilisateur ne les distingue pas. On force alors un libelle unique en appendant la cle.
        val dupLabels = out.groupBy { it.label.lowercase() }.filterValues { it.size > 1 }.keys
        return out.map { g ->
            if (g.label.lowercase() in dupLabels && g.key.startsWith("@"))
                G(g.key, "${g.label} \u00b7 ${g.key.drop(1)}", g.cams)
            else g
        }
    }

    fun valid(cams: List<Camera>, key: String): Boolean = key.isEmpty() || all(cams).any { it.key.equals(key, true) }

    fun filter(cams: List<Camera>, key: String): List<Camera> {
        if (key.isEmpty()) return cams
        // An unknown key falls back to every camera rather than an empty list.
        return all(cams).firstOrNull { it.key.equals(key, true) }?.cams ?: cams
    }

    fun label(cams: List<Camera>, key: String): String {
        if (key.isEmpty()) return L.t("Toutes les cam\u00e9ras")
        return all(cams).firstOrNull { it.key.equals(key, true) }?.label ?: L.t("Toutes les cam\u00e9ras")
    }

    // Liste unifiee : "Toutes les cameras" + chaque groupe (avec son compte). Memes cles que all()
    fun choose(a: Activity, cams: List<Camera>, current: String, onPick: (String) -> Unit) {
        val groups = all(cams)
        // Keys and labels share indexes; index 0, the empty key, means all cameras.
        val keys = listOf("") + groups.map { it.key }
        val labels = listOf("${L.t("Toutes les cam\u00e9ras")}  (${cams.size})") +
            groups.map { "${it.label}  (${it.cams.size})" }
        Ui.choose(a, L.t("Groupe de cam\u00e9ras"), labels.mapIndexed { i, l ->
            (if (keys[i].equals(current, true)) "\u25cf" else "\u25cb") + "  " + l
        }.toTypedArray()) { i -> Diag.log("Groupe choisi : ${labels[i]}"); onPick(keys[i]) }
    }
}
