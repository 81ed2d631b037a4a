package com.pelvitra.camview.web

/** Couplage minimal avec la plateforme (état et actions courantes). */
interface WebBackend {
  fun info(): String // état des caméras, JSON
  fun pinRequired(): Boolean
  fun checkPin(pin: String): Boolean

  fun page(): String // page de réglages
  fun simplePage(): String = page() // page affichée en mode partage, par défaut la page complète
  // Page web du projecteur de messages TV.
  fun tvGet(): String = "{}"
  /**
   * Backends without a TV projector or Telegram keep these defaults: tvGet and tgGet return an
   * empty JSON object, while tvSet, tvUpload and tgSet throw WebError 404.
   */
  fun tvSet(json: String): String = throw WebError(404, "Introuvable")

  fun tvUpload(text: String): String = throw WebError(404, "Introuvable")
  // Notifications Telegram.
  // Réglages Telegram actuels
  fun tgGet(): String = "{}"
  // Applique des réglages Telegram
  fun tgSet(json: String): String = throw WebError(404, "Introuvable")
  // Routes supplémentaires ajoutées par l'app (null par défaut).
  fun extra(method: String, path: String, q: Map<String, String>, body: String): String? = null

  /** Données binaires (ex. capture d'écran) : (type MIME, octets), ou null. */
  fun binary(path: String, q: Map<String, String>): Pair<String, ByteArray>? = null

  fun listCaptures(): String
  fun capture(name: String): ByteArray
  fun deleteCapture(name: String): String

  fun deleteCamera(id: String): String
  fun addCamera(json: String): String // json : NewCam
  fun importConfig(json: String, add: Boolean): String
  fun exportConfig(): String
  fun setLogo(base64: String): String
  fun deleteLogo(): String
}
