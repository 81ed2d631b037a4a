/*
 * Exposes a single string-to-string map that is always empty, so every lookup misses.
 */
package com.pelvitra.camview

object ArTv {
    val map: Map<String, String> = emptyMap()
}
