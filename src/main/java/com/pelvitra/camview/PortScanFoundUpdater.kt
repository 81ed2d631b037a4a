package com.pelvitra.camview

/** Met à jour un hôte trouvé : RTSP confirmé + marque (si inconnue). */
class PortScanFoundUpdater(
    private val brand: Brand
) : (ScanActivity.Found) -> Unit {
    override fun invoke(f: ScanActivity.Found) {
        f.rtsp = true
        // Keeps a brand already set, e.g. by SADP; the port scan only fills in an unknown one.
        if (f.brand == null) f.brand = brand
    }
}
