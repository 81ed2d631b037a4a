package com.pelvitra.camview

/** Element capable d'ouvrir le menu principal */
interface HasMainMenu { fun openMainMenu() }
