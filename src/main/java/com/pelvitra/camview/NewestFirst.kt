/*
 * Sorts files by last-modified time, most recent first, by comparing b before a.
 */
package com.pelvitra.camview

import java.io.File
import java.util.Comparator

/** Les nouveaux en tête. */
private class NewestFirst : Comparator<File> {
    override fun compare(a: File, b: File): Int =
        compareValues(b.lastModified(), a.lastModified())
}
