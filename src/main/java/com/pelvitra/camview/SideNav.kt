package com.pelvitra.camview

/**
 * Couleurs du menu principal (◄ maintenu) et des pages qu'il ouvre : fond de page sombre, rouge de
 * la ligne au focus. Le menu lui-même est ouvert par l'accueil ([HomeActivity.openMainMenu]).
 */
object SideNav {
    /**
     * Negative literals, because an ARGB value whose alpha byte is above 0x7F does not fit a
     * positive Kotlin Int: PAGE is 0xFF0E0F13, RED is 0xFFE3051B.
     */
    const val PAGE = -0xf1f0ed
    const val RED = -0x1cfae5
}
