/*
 * Loads every byte behind uri as UTF-8 text; a null stream from the resolver gives an empty
 * string.
 */
package com.pelvitra.camview

import android.content.ContentResolver
import android.net.Uri
import kotlin.text.Charsets

private class ReadUriText(private val cr: ContentResolver, private val uri: Uri) : () -> String {

    override fun invoke() =
        cr.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
}
