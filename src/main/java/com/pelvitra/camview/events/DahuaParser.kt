/*
 * Turns the Dahua event stream, which arrives in arbitrary chunks, into RawEvent values. feed
 * keeps unconsumed text in buf between calls, cuts out each complete record and hands its header
 * line and JSON body to parse. Because the instance holds this state, one parser must serve one
 * stream and receive its chunks in order.
 */
package com.pelvitra.camview.events

import kotlin.text.MatchResult
import kotlin.text.Regex

/**
 * A Dahua eseményfolyam feldolgozása: "Code=...;action=...;index=..." sorok, opcionálisan ";data=" utáni JSON-nal.
 * A csatornaindex 0-tól jön, ezért +1.
 */
class DahuaParser {
    private val buf = StringBuilder()

    fun feed(chunk: String): List<RawEvent> {
        buf.append(chunk)
        val out = ArrayList<RawEvent>()
        while (true) {
            val k = buf.indexOf("Code=")
            // With no "Code=" found, the text is kept so that a marker split across chunks is not
            // lost, unless it has grown past 4096 characters.
            if (k < 0) { if (buf.length > 4096) buf.setLength(0); break }
            val nl = buf.indexOf("\n", k)
            if (nl < 0) { if (k > 0) buf.delete(0, k); break }   // hiányos sor: több adatra vár
            var end = nl
            val head = buf.substring(k, nl).trim()
            var json = ""
            val di = head.indexOf(";data=")
            if (di >= 0) {
                // The JSON may continue on the following lines, so its opening brace is searched
                // for in buf, not in head, and the matching close is found by counting brace
                // depth.
                val jStart = buf.indexOf("{", k + di)
                if (jStart >= 0) {
                    var depth = 0; var jEnd = -1; var i = jStart
                    while (i < buf.length) {
                        val c = buf[i]
                        if (c == '{') depth++
                        else if (c == '}') { depth--; if (depth == 0) { jEnd = i; break } }
                        i++
                    }
                    if (jEnd < 0) {   // a JSON még nem érkezett meg teljesen
                        if (k > 0) buf.delete(0, k)
                        if (buf.length > 262144) buf.setLength(0)
                        break
                    }
                    json = buf.substring(jStart, jEnd + 1)
                    end = jEnd
                }
            }
            // Consumes the text through the newline, or through the closing brace when a data body
            // was read.
            buf.delete(0, end + 1)
            parse(head, json)?.let { out.add(it) }
        }
        return out
    }

    fun parse(line: String, data: String): RawEvent? {
        val s = Regex("Code=(\\w+);action=(\\w+);index=(\\d+)").find(line) ?: return null
        val code = s.groupValues[1]
        val action = s.groupValues[2]
        // Only Start and Pulse produce events, and Stop or any other action is dropped.
        if (!action.equals("Start", true) && !action.equals("Pulse", true)) return null
        val base = when (code) {
            "CrossRegionDetection" -> EvKind.INTRUSION
            "CrossLineDetection" -> EvKind.LINE
            "VideoMotion" -> EvKind.MOTION
            "SmartMotionHuman" -> EvKind.PERSON
            "SmartMotionVehicle" -> EvKind.VEHICLE
            else -> return null
        }
        val ot = Regex("\"ObjectType\"\\s*:\\s*\"(\\w+)\"").find(data)?.groupValues?.get(1)
        // Only these three kinds are refined from ObjectType, and they keep their base kind when
        // targetKind gives null. The SmartMotion codes keep theirs. For example, "index=0" becomes
        // channel 1.
        val kind = if (base == EvKind.LINE || base == EvKind.INTRUSION || base == EvKind.MOTION) targetKind(ot) ?: base else base
        return RawEvent(kind, s.groupValues[3].toInt() + 1)
    }
}
