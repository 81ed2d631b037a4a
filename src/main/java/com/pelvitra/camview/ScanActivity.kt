package com.pelvitra.camview

/** Recherche des caméras et enregistreurs du réseau local, et ajout des appareils trouvés. */
class ScanActivity : BaseActivity()
