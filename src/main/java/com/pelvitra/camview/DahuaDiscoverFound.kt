/*
 * Fills a discovery result from a Dahua reply's JSON-like text. Device type, MAC and HTTP port are
 * read with regexes. Fields whose values are missing or blank keep what the result already held.
 */
package com.pelvitra.camview

internal class DahuaDiscoverFound(private val txt: String) : (ScanActivity.Found) -> Unit {
            override fun invoke(f: ScanActivity.Found) {
                f.brand = Brand.DAHUA
                extractJsonString(txt, "DeviceType").ifBlank { null }?.let { f.model = it }
                // The MAC is upper-cased, so "a0:bd:1d:00:11:22" is stored as "A0:BD:1D:00:11:22".
                extractJsonString(txt, "Mac").ifBlank { null }?.let { f.mac = it.uppercase() }
                Regex("\"HttpPort\"\\s*:\\s*(\\d+)").find(txt)
                    ?.groupValues?.get(1)?.toIntOrNull()?.let { f.httpPort = it }
                // This line always runs. It classifies from the model now on the result, which may
                // be an earlier value when DeviceType was blank.
                f.type = if (DeviceProbe.isRecorderName(f.model)) "NVR" else "IPC"
            }
        }
