package com.pelvitra.camview

/** Met à jour un hôte trouvé via la sonde SADP (réponse XML). */
class SadpFoundUpdater(private val xml: String) : (ScanActivity.Found) -> Unit {
    override fun invoke(f: ScanActivity.Found) {
        f.brand = Brand.HIKVISION
        SadpProbeHandler.tag(xml, "DeviceDescription").takeIf { it.isNotBlank() }?.let { f.model = it }
        SadpProbeHandler.tag(xml, "MAC").takeIf { it.isNotBlank() }?.let {
            // Normalises the MAC, e.g. aa-bb-cc → AA:BB:CC.
            f.mac = it.uppercase().replace('-', ':')
        }
        // A missing or non-numeric HttpPort keeps the previous port.
        SadpProbeHandler.tag(xml, "HttpPort").toIntOrNull()?.let { f.httpPort = it }
        // NVR si le nom de modèle l'indique, sinon IPC dès que DeviceType est présent.
        val dt = SadpProbeHandler.tag(xml, "DeviceType")
        f.type = when {
            // Evaluated after the model update above, so a model from this reply decides.
            DeviceProbe.isRecorderName(f.model) -> "NVR"
            dt.isNotBlank() -> "IPC"
            else -> f.type
        }
    }
}
