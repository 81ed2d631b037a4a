package com.pelvitra.camview

/** Table de correspondances de textes ; vide dans ce build. */
object EnTv {
    /**
     * Read-only and empty, so every lookup in it finds no entry.
     */
    val map: Map<String, String> = emptyMap()
}
