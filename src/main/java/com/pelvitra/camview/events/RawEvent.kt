package com.pelvitra.camview.events

/** Evento tal como entra no pipeline. altChannel 0 = sem canal alternativo. */
class RawEvent(val kind: EvKind, val channel: Int, val altChannel: Int = 0) {
    /**
     * For example, kind PERSON on channel 3 with altChannel 5 gives PERSON ch3/5. An altChannel of
     * 0 or less is left out.
     */
    override fun toString() = "$kind ch$channel" + if (altChannel > 0) "/$altChannel" else ""
}
