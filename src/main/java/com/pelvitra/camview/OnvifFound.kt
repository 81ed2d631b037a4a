/*
 * Merges ONVIF discovery data into a result without overwriting values that are already present.
 */
package com.pelvitra.camview

internal class OnvifFound(private val name: String?, private val dec: (String) -> String, private val hw: String?, private val xml: String, private val mac: String?, private val xport: Int?) : (ScanActivity.Found) -> Unit {
            override fun invoke(f: ScanActivity.Found) {
                f.onvif = true
                if (f.onvifName.isBlank() && name != null) f.onvifName = dec(name).trim()
                // Model falls back from hardware to name to empty, and the chosen value is
                // decoded.
                if (f.model.isBlank()) f.model = dec(hw ?: name ?: "")
                // Brand detection looks at the whole reply plus the decoded name.
                if (f.brand == null) f.brand = DeviceProbe.brandOf(xml + " " + dec(name ?: ""))
                // Dashes become colons, so "aa-bb-cc-dd-ee-ff" becomes "AA:BB:CC:DD:EE:FF".
                if (mac != null && f.mac.isBlank()) f.mac = mac.uppercase().replace('-', ':')
                // The port is replaced whenever one was parsed.
                if (xport != null) f.httpPort = xport
            }
        }
