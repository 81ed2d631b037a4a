package com.pelvitra.camview.rec

import android.content.Context
import com.pelvitra.camview.Camera
import com.pelvitra.camview.events.ClipParts
import com.pelvitra.camview.events.Clips
import com.pelvitra.camview.events.Continuous
import com.pelvitra.camview.events.EvKind
import com.pelvitra.camview.events.EventEntry
import com.pelvitra.camview.events.EventLog
import java.io.File

/**
 * Local recording index for one calendar day: event clips
 * ([com.pelvitra.camview.events.Clips]) and continuous segments
 * ([com.pelvitra.camview.events.Continuous]) indexed by camera, with the
 * day's events grouped by camera. Offline events are not recordings and
 * are left out.
 */
object RecIndex {
    const val CLIP = 0
    const val CONT = 1

    private const val HOUR_MS = 3_600_000L
    private const val DAY_MS = 86_400_000L

    /** One local recording, a clip or a continuous segment. [ev] is set for clips. */
    class Item(
        val camId: String,
        val kind: Int,
        val start: Long,
        val end: Long,
        val file: File,
        val ev: EventEntry? = null
    )

    class Day(
        val day: Long,
        val items: Map<String, List<Item>>,
        val events: Map<String, List<EventEntry>>
    ) {
        fun of(camId: String): List<Item> = items[camId] ?: emptyList()
        fun events(camId: String): List<EventEntry> = events[camId] ?: emptyList()

        /** Clips starting inside the hour slot. */
        fun clipsIn(camId: String, t: Long): List<Item> =
            of(camId).filter {
                // The slot is half-open, so a clip starting exactly at t plus one hour belongs to
                // the next slot.
                it.kind == CLIP && it.start >= t && it.start < t + HOUR_MS
            }

        /** Minutes of continuous coverage within the hour slot. */
        fun contMinutes(camId: String, t: Long): Int {
            var ms = 0L
            for (c in of(camId).filter { it.kind == CONT }) {
                // Clamp each segment to the slot, so a segment outside it adds zero rather than a
                // negative amount. A segment from 10:50 to 11:20 adds 20 minutes to the 11:00
                // slot.
                ms += maxOf(0L, minOf(c.end, t + HOUR_MS) - maxOf(c.start, t))
            }
            // Truncates to whole minutes, so 59 seconds of coverage gives 0.
            return (ms / 60_000L).toInt()
        }

        /** Any local recording overlapping the hour slot? */
        fun hasLocal(camId: String, t: Long): Boolean =
            of(camId).any { it.end > t && it.start < t + HOUR_MS }
    }

    private fun clipMs(ctx: Context): Long = Clips.seconds(ctx) * 1000L

    fun day(ctx: Context, cams: List<Camera>, dayStart: Long): Day {
        val dayEnd = dayStart + DAY_MS
        val ids = cams.map { it.id }.toSet()
        val finished = EventLog.all(ctx).filter {
            // Keeps events whose span from time to last touches the day, so an event that began
            // the day before still counts.
            it.camId in ids && it.kindNow != EvKind.OFFLINE &&
                it.last >= dayStart && it.time < dayEnd
        }
        val map = HashMap<String, MutableList<Item>>()
        val dur = clipMs(ctx)
        for (e in finished) {
            if (e.clip.isEmpty()) continue
            // An event whose clip file is not found gets no item but stays in events.
            val f = Clips.find(ctx, e.clip) ?: continue
            // The clip's end comes from the configured clip length, not the file itself.
            map.getOrPut(e.camId) { ArrayList() }
                .add(Item(e.camId, CLIP, e.time, e.time + dur, f, e))
        }
        val byCam = LinkedHashMap<String, Camera>()
        // Segment groups are keyed by the safe form of the id; map them back and skip names that
        // match no given camera.
        for (c in cams) byCam[Continuous.safe(c.id)] = c
        for ((name, segs) in Continuous.segmentsBetween(ctx, dayStart, dayEnd)) {
            val cam = byCam[name] ?: continue
            for (s in segs) {
                map.getOrPut(cam.id) { ArrayList() }
                    .add(Item(cam.id, CONT, s.start, s.end, s.file))
            }
        }
        return Day(
            dayStart,
            map.mapValues { (_, v) -> v.sortedBy { it.start } },
            finished.groupByTo(LinkedHashMap()) { it.camId }
        )
    }

    /** Jump playlist: continuous segments plus clips that start outside
     *  every continuous segment, ordered by start. */
    fun playlist(d: Day, camId: String): List<Item> {
        val items = d.of(camId)
        val cont = items.filter { it.kind == CONT }
        // Clips that start inside a segment's half-open range are dropped because that segment
        // already covers them.
        val clips = items.filter { c -> c.kind == CLIP &&
            cont.none { it.start <= c.start && c.start < it.end } }
        return (cont + clips).sortedBy { it.start }
    }

    /** Whether this camera records clips or continuous segments. */
    fun configured(ctx: Context, c: Camera): Boolean =
        ClipParts.rec(ctx, c.id) && Clips.enabled(ctx) && c.alerts ||
            Continuous.on(ctx, c.id)
}
