/*
 * Turns one Dahua discovery reply into an update for the scan screen. The text produced by
 * extractJsonString is handed to DahuaDiscoverFound.
 */
package com.pelvitra.camview

internal class DahuaDiscoverHandler(private val activity: ScanActivity) : (String, String) -> Unit {
            override fun invoke(ip: String, txt: String) {
                // Replies containing neither marker are dropped without any update.
                if (!txt.contains("DeviceType") && !txt.contains("deviceInfo")) return
                // The address reported in the payload takes priority, and the sender address is
                // used when that field is absent or blank.
                val reported = extractJsonString(txt, "IPAddress").ifBlank { ip }
                activity.update(reported, DahuaDiscoverFound(txt))
            }
        }

/** Value of a quoted JSON string field, or "" when absent. */
internal fun extractJsonString(txt: String, key: String): String =
    Regex("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").find(txt)?.groupValues?.get(1) ?: ""
