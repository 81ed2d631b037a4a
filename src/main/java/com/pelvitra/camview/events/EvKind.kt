/*
 * Lists event kinds with a French label, a smart-detection flag and an ARGB color, and onColor
 * gives white text on OFFLINE and black on all the others.
 */
package com.pelvitra.camview.events

/** Eseménytípusok: francia név, okos észlelés-e, és szín. */
enum class EvKind(val fr: String, val smart: Boolean, val color: Int) {
    MOTION("Mouvement", false, 0xFFF2F2F7.toInt()),
    PERSON("Personne", true, 0xFFFF9F0A.toInt()),
    VEHICLE("Véhicule", true, 0xFF5AC8FA.toInt()),
    ANIMAL("Animal", true, 0xFFBF5AF2.toInt()),
    LINE("Franchissement de ligne", true, 0xFFF2F2F7.toInt()),
    INTRUSION("Intrusion dans une zone", true, 0xFFF2F2F7.toInt()),
    OFFLINE("Caméra hors ligne", true, 0xFFFF453A.toInt());

    val onColor: Int get() = if (this == OFFLINE) 0xFFFFFFFF.toInt() else 0xFF000000.toInt()
    /**
     * Drops the alpha byte, so PERSON gives "#FF9F0A".
     */
    val css: String get() = String.format("#%06X", 0xFFFFFF and color)
}
