/*
 * Writes a byte array as a new named file in the shared Downloads collection through MediaStore,
 * returning true only when the row insert and the stream opening both succeed.
 */
package com.pelvitra.camview

/** Dépôt d'un fichier dans Téléchargements/ via MediaStore ; false si
 *  l'insertion ou l'ouverture du flux échoue. */
object DiagDownloadsApi26 {
    fun save(ctx: android.content.Context, name: String, data: ByteArray, mime: String = "text/plain"): Boolean {
        val values = android.content.ContentValues().apply {
            put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(android.provider.MediaStore.MediaColumns.MIME_TYPE, mime)
            put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS)
        }
        val resolver = ctx.contentResolver
        val uri = resolver.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: return false
        // use closes the stream after writing; an exception thrown by write is not caught here and
        // reaches the caller.
        resolver.openOutputStream(uri)?.use { it.write(data) } ?: return false
        return true
    }
}
