package com.pelvitra.camview.events

import java.io.IOException

/** Erreur HTTP avec son code et un message prêt à afficher. */
class HttpError(val code: Int, message: String) : IOException(message)
