/*
 * Returns L.name of L.lang, read afresh on every call rather than cached.
 */
package com.pelvitra.camview

internal object LanguageNameLabel : () -> String {
    override fun invoke() = L.name(L.lang)
}
