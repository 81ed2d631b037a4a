package com.pelvitra.camview.events

/**
 * Parseur des <EventNotificationAlert> Hikvision.
 * Robuste à la fragmentation du flux et au namespace des balises.
 */
class HikParser {
    private val buf = StringBuilder()

    fun feed(chunk: String): List<RawEvent> {
        buf.append(chunk)
        val out = ArrayList<RawEvent>()
        while (true) {
            val s = buf.indexOf("<EventNotificationAlert")
            // Without a start tag, up to 4096 chars are kept so a tag split across chunks can
            // still be completed.
            if (s < 0) { if (buf.length > 4096) buf.setLength(0); break }
            val e = buf.indexOf("</EventNotificationAlert>", s)
            if (e < 0) {
                // document pas encore complet : on garde depuis <E…
                if (s > 0) buf.delete(0, s)
                // A document still incomplete past 256 KiB is dropped whole.
                if (buf.length > 256 * 1024) buf.setLength(0)
                break
            }
            val xml = buf.substring(s, e + "</EventNotificationAlert>".length)
            buf.delete(0, e + "</EventNotificationAlert>".length)
            parse(xml)?.let { out.add(it) }
        }
        return out
    }

    private fun tag(xml: String, name: String): String? =
        Regex("<(?:\\w+:)?$name>\\s*(.*?)\\s*</(?:\\w+:)?$name>", RegexOption.DOT_MATCHES_ALL)
            .find(xml)?.groupValues?.get(1)

    fun parse(xml: String): RawEvent? {
        val type = (tag(xml, "eventType") ?: return null).lowercase()
        // seul un état actif (ou absent) compte comme événement
        val state = (tag(xml, "eventState") ?: "active").lowercase()
        if (state != "active") return null
        var kind = when (type) {
            "motiondetection" -> EvKind.MOTION
            "fielddetection" -> EvKind.INTRUSION
            "linedetection" -> EvKind.LINE
            "regionentrance", "regionexiting" -> EvKind.INTRUSION
            "vmd" -> EvKind.MOTION
            "pir" -> EvKind.MOTION
            else -> return null   // autres types : pas des détections
        }
        // typage analytique via cible si dispo
        val target = (tag(xml, "detectionTarget") ?: tag(xml, "targetType") ?: tag(xml, "TargetType"))
        // The target overrides the type-derived kind only when it yields one.
        targetKind(target)?.let { kind = it }
        // A missing or non-numeric channel becomes 0.
        val ch = tag(xml, "channelID")?.toIntOrNull() ?: 0
        val dyn = tag(xml, "dynChannelID")?.toIntOrNull() ?: 0
        return RawEvent(kind, ch, dyn)
    }
}
