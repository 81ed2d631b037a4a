/*
 * Holds compile-time constants for this build's edition: a name, a live flag, three endpoint
 * addresses, two signer values, a hex-encoded DER public key and the default for the new
 * interface, all read as fixed values at compile time.
 */
package com.pelvitra.camview

/** Constantes propres à l'édition de ce build. */
object Edition {
    const val NAME = "site"
    const val LIVE = false

    const val LIC_SERVER = "https://licence.vendor.example"
    const val SHOP = "https://vendor.example/activate"
    const val VERSION_URL = "https://vendor.example/version.json"

    const val SIGNER = "eb3b66ea3f2884ffd56ba222ba08613c126b83115b9c220544f829bb014cfda5"
    const val PLAY_SIGNER = ""

    /** Clé publique DER (encodée en hexadécimal). */
    const val TICKET_PUB = "3059301306072a8648ce3d020106082a8648ce3d03010703420004c8187dcdde3a5380d8aa6492e0b7c82249af33630953566ce7975cdc22be2440460d67229b33c44ae3de8411e214d6c2b90f41eb7094cf5cca8f11b384dda56a"

    const val UI_NEW_DEFAULT = false
}
