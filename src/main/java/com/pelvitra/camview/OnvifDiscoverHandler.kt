/*
 * Extracts ONVIF scope values and the service port from a WS-Discovery reply and forwards them to
 * the scan screen.
 */
package com.pelvitra.camview

/**
 * Parse une réponse WS‑Discovery : nom + hardware + MAC + port ONVIF → marque/modèle.
 */
internal class OnvifDiscoverHandler(private val activity: ScanActivity) : (String, String) -> Unit {
            override fun invoke(ip: String, xml: String) {
                // Returns the first capture group, or null when there is no match.
                fun m(re: String) = Regex(re).find(xml)?.groupValues?.get(1)
                val name = m("onvif://www\\.onvif\\.org/name/([^\\s<]+)")
                val hw   = m("onvif://www\\.onvif\\.org/hardware/([^\\s<]+)")
                // Accepts 12 to 17 hex digits, colons or dashes, which covers both bare and
                // separated MAC forms.
                val mac  = m("onvif://www\\.onvif\\.org/MAC/([0-9A-Fa-f:\\-]{12,17})")
                val xport = m("XAddrs>\\s*https?://[^/:\\s]+:(\\d+)")?.toIntOrNull()
                val dec = OnvifDecoder(activity)
                // The update is always sent, even when nothing matched.
                activity.update(ip, OnvifFound(name, dec, hw, xml, mac, xport))
            }
        }
