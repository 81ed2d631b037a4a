package com.pelvitra.camview

import java.io.File

/** ACTION () -> ByteArray? : contenu du fichier s'il existe, sinon null. */
class ReadBytesAction(private val file: File) : () -> ByteArray? {
    /**
     * A missing file gives null, not an empty array; read errors still throw.
     */
    override fun invoke(): ByteArray? = if (file.exists()) file.readBytes() else null
}
