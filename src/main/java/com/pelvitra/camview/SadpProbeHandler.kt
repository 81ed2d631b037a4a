package com.pelvitra.camview

/**
 * Traite une réponse à la sonde SADP (Hikvision) : (ip source, XML SADP brut).
 * Ignore ce qui n'est pas un ProbeMatch et met à jour l'hôte à l'IPv4 annoncée (sinon l'ip source).
 */
class SadpProbeHandler(private val activity: ScanActivity) : (String, String) -> Unit {
    override fun invoke(ip: String, f: String) {
        if (!f.contains("<ProbeMatch")) return
        // The address the device announces wins; the source IP is used only when that tag is
        // blank.
        val real = tag(f, "IPv4Address").ifBlank { ip }
        activity.update(real, SadpFoundUpdater(f))
    }

    /**
     * The tag name goes into the regex as-is and must not hold regex metacharacters. The match is
     * non-greedy and finds the first occurrence on one line.
     */
    companion object {
        /** Valeur de la balise `<tag>...</tag>` dans le XML SADP, "" si absente. */
        fun tag(xml: String, tag: String): String =
            Regex("<$tag>(.*?)</$tag>").find(xml)?.groupValues?.get(1)?.trim().orEmpty()
    }
}
