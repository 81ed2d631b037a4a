package com.pelvitra.camview

/** Traductions français -> arabe, clé = texte français exact (comme En). */
object Ar {
    val map: Map<String, String> = HashMap<String, String>().apply { putAll(ArTv.map) }
    val patterns: List<Pair<Regex, String>> = emptyList()
}
