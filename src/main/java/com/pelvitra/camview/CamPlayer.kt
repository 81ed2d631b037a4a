package com.pelvitra.camview

import java.util.concurrent.ConcurrentHashMap

/** Cache en mémoire des résultats de support déjà connus. */
private val supportCache = ConcurrentHashMap<String, Boolean>()
