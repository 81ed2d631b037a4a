/*
 * Models one saved camera and builds its RTSP live and playback URLs, with a path for each brand.
 * url and playbackUrl pick a path for the brand, then put the scheme, the percent-encoded
 * credentials from auth, the host and the port in front of it. Custom and Ajax brands use stored
 * URLs instead, and withCredentials adds the credentials to those. toJson writes every field, and
 * fromJson reads them back with the constructor's defaults for missing keys.
 */
package com.pelvitra.camview

import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor defaults match those in fromJson, so a missing JSON key and an omitted argument
 * give the same value.
 */
data class Camera(
    val id: String = UUID.randomUUID().toString(),
    var name: String,
    var brand: Brand,
    var host: String = "",
    var port: Int = 554,
    var username: String = "admin",
    var password: String = "",
    var channel: Int = 1,
    // full stream URL used by the custom and Ajax brands
    var customUrl: String = "",
    var customSubUrl: String = "",
    var httpPort: Int = 80,
    var zone: String = "",
    var alerts: Boolean = true,
    var enabled: Boolean = true,
    var mac: String = "",
    // Dahua only: request subtype=2 instead of subtype=1 as the secondary stream
    var sub2: Boolean = false,
) {
    /**
     * True for exactly the brands that playbackUrl handles; any other brand gets null there.
     */
    val supportsPlayback: Boolean get() = brand == Brand.DAHUA || brand == Brand.HIKVISION || brand == Brand.UNIVIEW

    /**
     * RTSP URL replaying one day of recordings from [startMs] epoch, or null when the
     * brand has no playback support.
     *
     * [utc] formats Hikvision times in UTC instead of the local time zone; [sub]
     * selects the secondary stream on Dahua and Hikvision.
     */
    fun playbackUrl(startMs: Long, utc: Boolean = false, sub: Boolean = false): String? {
        // Channel 0 or a negative channel is treated as channel 1.
        val ch = channel.coerceAtLeast(1)
        // Only Hikvision honours utc; Dahua always formats in local time, and Uniview uses epoch
        // seconds, which don't depend on the time zone.
        val tz: TimeZone = if (utc && brand == Brand.HIKVISION) TimeZone.getTimeZone("UTC")
            else TimeZone.getDefault()
        fun fmt(pattern: String, ms: Long): String =
            SimpleDateFormat(pattern, Locale.US).apply { timeZone = tz }.format(Date(ms))
        // The window is exactly 24 hours after the start; Hikvision sends only the start time.
        val end = startMs + 86_400_000L
        val path = when (brand) {
            Brand.DAHUA -> "/cam/playback?channel=$ch&subtype=${if (sub) 1 else 0}" +
                "&starttime=${fmt("yyyy_MM_dd_HH_mm_ss", startMs)}" +
                "&endtime=${fmt("yyyy_MM_dd_HH_mm_ss", end)}"
            Brand.HIKVISION -> {
                // The track id is the channel, then 0, then 1 or 2, so channel 3 on the sub stream
                // gives track 302.
                val t = fmt("yyyyMMdd'T'HHmmss'Z'", startMs)
                "/Streaming/tracks/${ch}0${if (sub) 2 else 1}?starttime=$t"
            }
            // begin and end as epoch seconds
            Brand.UNIVIEW -> "/c$ch/b${startMs / 1000}/e${end / 1000}/replay/"
            else -> return null
        }
        // auth may be empty, which leaves a bare host:port.
        return "rtsp://${auth()}$host:$port$path"
    }

    /** main or sub stream URL (percent-encoded credentials) */
    fun url(subStream: Boolean): String {
        // Demo cameras skip all brand handling.
        if (DemoCam.isDemo(this)) return DemoCam.url(customUrl)
        val ch = channel.coerceAtLeast(1)
        val path = when (brand) {
            // Channel 1 gives 101 for the main stream and 102 for the sub stream.
            Brand.HIKVISION -> "/Streaming/Channels/$ch${if (subStream) "02" else "01"}"
            // The main stream is always subtype 0; the sub stream is 1, or 2 when sub2 is set.
            Brand.DAHUA -> "/cam/realmonitor?channel=$ch&subtype=${if (!subStream) 0 else if (sub2) 2 else 1}"
            Brand.UNIVIEW -> "/unicast/c$ch/s${if (subStream) 1 else 0}/live"
            // Channel 1 sub stream gives /h264Preview_01_sub.
            Brand.REOLINK -> "/h264Preview_%02d_%s".format(ch, if (subStream) "sub" else "main")
            Brand.TAPO -> if (subStream) "/stream2" else "/stream1"
            // Credentials go in the path rather than as user:pass@, so this returns early without
            // auth.
            Brand.XMEYE -> return "rtsp://$host:$port/user=${Uri.encode(username)}" +
                "&password=${Uri.encode(password)}&channel=$ch&stream=${if (subStream) 1 else 0}.sdp?real_stream"
            // Uses the raw channel: any channel above 1 takes the NVR path whatever subStream is,
            // so channel 3 gives LiveChannel/2.
            Brand.HANWHA -> when {
                channel > 1 -> "/LiveChannel/${ch - 1}/media.smp" // NVR channels 0-based
                subStream -> "/profile3/media.smp"
                else -> "/profile2/media.smp"
            }
            // The sub stream is the same path with a lower resolution requested.
            Brand.AXIS -> "/axis-media/media.amp?camera=$ch" + if (subStream) "&resolution=640x360" else ""
            Brand.AJAX, Brand.CUSTOM -> {
                // stored URL, with the camera's credentials added unless it already has inline ones
                val raw = (if (subStream && customSubUrl.isNotBlank()) customSubUrl else customUrl).trim()
                // Returns early, so host, port and channel aren't used for these brands.
                return withCredentials(raw)
            }
        }
        return "rtsp://${auth()}$host:$port$path"
    }

    override fun hashCode(): Int = id.hashCode()

    // user:pass@ prefix with percent-encoded credentials; empty without a username
    private fun auth(): String = if (username.isBlank()) ""
        else "${Uri.encode(username)}:${Uri.encode(password)}@"

    private fun withCredentials(raw: String): String {
        // An empty URL or no username leaves the URL as it is.
        if (raw.isEmpty() || username.isBlank()) return raw
        val schemeEnd = raw.indexOf("://")
        // A URL without a scheme is returned unchanged, without credentials.
        if (schemeEnd < 0) return raw
        val rest = raw.substring(schemeEnd + 3)
        // Only the part before the first slash is checked, so an @ in the path or query doesn't
        // count as credentials.
        if ('@' in rest.substringBefore('/')) return raw // already has inline creds
        return "${raw.substring(0, schemeEnd + 3)}${auth()}$rest"
    }

    /**
     * JSONObject.put declares JSONException, which is passed on to the caller.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("brand", brand.name)
        .put("host", host)
        .put("port", port)
        .put("username", username)
        .put("password", password)
        .put("channel", channel)
        .put("customUrl", customUrl)
        .put("customSubUrl", customSubUrl)
        .put("httpPort", httpPort)
        .put("zone", zone)
        .put("alerts", alerts)
        .put("enabled", enabled)
        .put("mac", mac)
        .put("sub2", sub2)

    companion object {
        // optString gives an empty string for missing keys. A missing id gets a fresh random id on
        // every load. An unknown or missing brand becomes CUSTOM. The zone is trimmed and the MAC
        // upper-cased, so these two may differ from what was saved.
        fun fromJson(o: JSONObject): Camera = Camera(
            id = o.optString("id", UUID.randomUUID().toString()),
            name = o.optString("name", "Caméra"),
            brand = runCatching { Brand.valueOf(o.optString("brand")) }.getOrDefault(Brand.CUSTOM),
            host = o.optString("host"),
            port = o.optInt("port", 554),
            username = o.optString("username"),
            password = o.optString("password"),
            channel = o.optInt("channel", 1),
            customUrl = o.optString("customUrl"),
            customSubUrl = o.optString("customSubUrl"),
            httpPort = o.optInt("httpPort", 80),
            zone = o.optString("zone").trim(),
            alerts = o.optBoolean("alerts", true),
            enabled = o.optBoolean("enabled", true),
            mac = o.optString("mac").uppercase(),
            sub2 = o.optBoolean("sub2", false),
        )

        /** hide credentials embedded in url (user:pass@host) for display/labels */
        fun masked(url: String): String =
            url.replace(Regex("://([^:/@]+):[^@]*@"), "://$1:****@")
    }
}
