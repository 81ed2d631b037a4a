/*
 * Reads the whole document at doc as UTF-8 text, and returns an empty string when the resolver
 * gives no stream.
 */
package com.pelvitra.camview

import android.content.ContentResolver
import android.net.Uri
import kotlin.text.Charsets

private class ReadDocumentText(private val cr: ContentResolver, private val doc: Uri) : () -> String {

    override fun invoke() =
        cr.openInputStream(doc)?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
}
