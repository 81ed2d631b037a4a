package com.pelvitra.camview.events

/**
 * Classificador de mensagens de evento ONVIF:
 *   — descarta Initialized/Deleted e tópicos SKIP; só passa quem tem
 *     tópico KEEP; Data com booleanos todos "false" é descartada.
 *   — kind: Type/Class da Data; fallback por tópico; nada
 *     reconhecido = MOTION.
 */
object OnvifEvents {

    /**
     * These are substring matches. SKIP is checked before KEEP, so a topic matching both is
     * dropped.
     */
    private val SKIP = listOf("tamper", "scene", "blur", "dark", "bright",
        "videoloss", "signalloss", "storage", "recording", "configuration",
        "profile", "monitoring", "device/", "ptz", "audio", "defocus")
    private val KEEP = listOf("motion", "people", "person", "human", "vehicle",
        "field", "line", "intrusion", "region", "objectsinside",
        "crossed", "loitering", "detect", "animal", "pet")

    class Msg(
        val topic: String,
        val operation: String,
        val source: Map<String, String>,
        val data: Map<String, String>,
    )

    /** O parse faz-se por bloco NotificationMessage. Atributos SimpleItem
     *  podem vir em qualquer ordem. */
    fun parse(xml: String): List<Msg> {
        val out = ArrayList<Msg>()
        // The match is non-greedy, so each NotificationMessage is parsed on its own. Any namespace
        // prefix is accepted.
        val rxBlock = Regex("<(\\w+:)?NotificationMessage\\b.*?</(\\w+:)?NotificationMessage>",
            RegexOption.DOT_MATCHES_ALL)
        rxBlock.findAll(xml).forEach { m ->
            val body = m.value
            // A missing Topic gives an empty string, which matches no KEEP entry, so kindOf drops
            // the message.
            val topic = Regex("<(?:\\w+:)?Topic\\b[^>]*>(.*?)</(?:\\w+:)?Topic>",
                RegexOption.DOT_MATCHES_ALL)
                .find(body)?.groupValues?.get(1)?.trim() ?: ""
            // If there is no PropertyOperation, this is empty and the message is not treated as
            // Initialized or Deleted.
            val op = Regex("PropertyOperation=\"(\\w+)\"").find(body)?.groupValues?.get(1) ?: ""
            fun simpleItems(section: String): Map<String, String> {
                // Only the first section with this name is read. A missing section gives an empty
                // map.
                val sec = Regex("<(?:\\w+:)?$section>(.*?)</(?:\\w+:)?$section>",
                    RegexOption.DOT_MATCHES_ALL).find(body)?.groupValues?.get(1) ?: return emptyMap()
                val map = LinkedHashMap<String, String>()
                // Items without a Name are skipped. A missing Value becomes an empty string. For a
                // repeated Name the last one wins, and document order is kept.
                Regex("<(?:\\w+:)?SimpleItem\\b([^>]*)/?>").findAll(sec).forEach { si ->
                    val attrs = si.groupValues[1]
                    val name = Regex("Name=\"([^\"]*)\"").find(attrs)?.groupValues?.get(1) ?: return@forEach
                    val value = Regex("Value=\"([^\"]*)\"").find(attrs)?.groupValues?.get(1) ?: ""
                    map[name] = value
                }
                return map
            }
            out += Msg(topic, op, simpleItems("Source"), simpleItems("Data"))
        }
        return out
    }

    /** null = descartar. */
    fun kindOf(m: Msg): EvKind? {
        if (m.operation.equals("Initialized", true) || m.operation.equals("Deleted", true)) return null
        val t = m.topic.lowercase()
        if (SKIP.any { t.contains(it) }) return null
        if (KEEP.none { t.contains(it) }) return null
        // Data com valores booleanos e nenhum "true" → descarte.
        val boolValues = m.data.filterValues { it.equals("true", true) || it.equals("false", true) }
        // Only values equal to true or false count. If there are none, the message is kept.
        if (boolValues.isNotEmpty() && boolValues.values.none { it.equals("true", true) }) return null
        // kind: Type/Class da Data → fallback por tópico → MOTION.
        val typeValue = m.data.entries.firstOrNull { it.key.contains("Type", true) || it.key.contains("Class", true) }?.value
        // Branch order decides overlaps. A topic with both person and vehicle becomes PERSON.
        return targetKind(typeValue) ?: when {
            t.contains("people") || t.contains("person") || t.contains("human") -> EvKind.PERSON
            t.contains("vehicle") -> EvKind.VEHICLE
            t.contains("animal") || t.contains("pet") -> EvKind.ANIMAL
            t.contains("line") || t.contains("crossed") -> EvKind.LINE
            t.contains("field") || t.contains("intrusion") || t.contains("region")
                    || t.contains("objectsinside") -> EvKind.INTRUSION
            else -> EvKind.MOTION
        }
    }

    /** Token da fonte de vídeo, pela ordem de preferência das chaves de Source. */
    fun sourceToken(m: Msg): String? =
        m.source["VideoSourceConfigurationToken"]
            ?: m.source["VideoSourceToken"]
            ?: m.source["Source"]
            ?: m.source.values.firstOrNull()
}
