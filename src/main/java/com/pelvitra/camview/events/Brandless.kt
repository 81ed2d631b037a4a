/*
 * Reports a camera's SD card or disk state as a short French text. storage fetches the brand's
 * storage endpoint over HTTP, decodes the reply as UTF-8 and passes it to hik or dahua, and both
 * format sizes through go. Other brands, and any exception from the request or parsing, give null.
 */
package com.pelvitra.camview.events

import com.pelvitra.camview.Brand
import com.pelvitra.camview.Camera
import java.util.Locale
import kotlin.text.MatchResult
import kotlin.text.Regex
import kotlin.text.RegexOption

/** A kamera tárolójának (SD-kártya / lemez) állapota márkától függő lekérdezéssel. */
object Brandless {
    fun storage(c: Camera): String? = try {
        val h = EventEngine.hostOf(c)
        when (c.brand) {
            Brand.HIKVISION -> hik(String(
                Http.get("http://$h:${c.httpPort}/ISAPI/ContentMgmt/Storage", c.username, c.password), Charsets.UTF_8))
            Brand.DAHUA -> dahua(String(Http.get(
                "http://$h:${c.httpPort}/cgi-bin/storageDevice.cgi?action=getDeviceAllInfo",
                c.username, c.password), Charsets.UTF_8))
            else -> null
        }
    } catch (e: Exception) { null }

    // Bájtokból decimális gigabájt, francia formátumban.
    internal fun go(bytes: Double): String { return String.format(java.util.Locale.FRANCE, "%.0f Go", bytes / 1e9) }

    /**
     * The match is non-greedy and runs without DOT_MATCHES_ALL, so only a value on a single line
     * is found, and the first occurrence inside the disk block wins.
     */
    private fun tag(s: MatchResult, t: String) = Regex("<$t>(.*?)</$t>").find(s.value)?.groupValues?.get(1)

    fun hik(xml: String): String {
        // DOT_MATCHES_ALL lets one disk block span several lines, and each block becomes one part
        // of the result, joined with " ; ".
        val disks = Regex("<hdd\\b.*?</hdd>", RegexOption.DOT_MATCHES_ALL).findAll(xml).toList()
        if (disks.isEmpty()) return "aucune carte SD / aucun disque"
        return disks.joinToString(" ; ") { d ->
            var st = tag(d, "status") ?: "?"
            val cap = tag(d, "capacity")?.toDoubleOrNull()   // MB
            val free = tag(d, "freeSpace")?.toDoubleOrNull() // MB
            if (st.equals("ok", true)) st = "OK"
            // Sizes in MB are multiplied by 1,048,576 before go, so a capacity of 30000 becomes
            // 31,457,280,000 bytes, shown as "31 Go". If either number is missing or the capacity
            // is zero, only the status is shown.
            if (cap != null && free != null && cap > 0) st + " · " + go(free * 1_048_576) + " libres / " + go(cap * 1_048_576) else st
        }
    }

    fun dahua(txt: String): String? {
        var total = 0.0; var used = 0.0
        // Each Detail[0] match in the reply adds to the total, and the character class also
        // accepts scientific notation such as 6.4E+10.
        Regex("Detail\\[0\\]\\.TotalBytes=([0-9.E+]+)").findAll(txt).forEach { total += it.groupValues[1].toDouble() }
        Regex("Detail\\[0\\]\\.UsedBytes=([0-9.E+]+)").findAll(txt).forEach { used += it.groupValues[1].toDouble() }
        val err = Regex("IsError=true").containsMatchIn(txt)
        if (total <= 0) {
            // Van eszközlista, de kapacitás nélkül: nincs tároló.
            return if (txt.contains("list.info")) "aucune carte SD / aucun disque" else null
        }
        // A single IsError=true anywhere marks the whole result as ERREUR. For example, a total of
        // 64e9 and used of 16e9 give "OK · 48 Go libres / 64 Go".
        return (if (err) "ERREUR" else "OK") + " · " + go(total - used) + " libres / " + go(total)
    }
}
