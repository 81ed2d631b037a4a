package com.pelvitra.camview

import java.io.File
import java.util.Comparator
import java.util.Locale

/** Classe les fichiers par nom, sans tenir compte de la casse. */
private class FileNameOrder : Comparator<File> {
    /**
     * Locale.ROOT keeps the order the same whatever the device language.
     */
    override fun compare(a: File, b: File): Int {
        return compareValues(a.name.lowercase(Locale.ROOT), b.name.lowercase(Locale.ROOT))
    }
}
