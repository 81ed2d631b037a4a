package com.pelvitra.camview

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper

import com.pelvitra.camview.rtsp.RtspClient
import com.pelvitra.camview.rtsp.RtspException

import java.util.Collections
import java.util.HashSet
import java.util.TimeZone

/**
 * Détermine si un enregistreur attend, en relecture, des heures locales ou UTC.
 */
object PlaybackTime {

    /** Les deux heures que l'appareil peut attendre, ou qu'aucune preuve n'a encore tranchées. */
    const val UNKNOWN = 0
    const val LOCAL = 1
    const val UTC = 2

    private const val RETRY_UNKNOWN_MS = 2 * 60 * 1000L
    private const val RECHECK_MS = 6 * 60 * 60 * 1000L

    /** Seam de test : `true` si la caméra accepte cette URL ; `null` impose UNKNOWN sans réseau. */
    @JvmField
    @Volatile
    var testProbe: ((String) -> Boolean?)? = null

    private val running = Collections.synchronizedSet(HashSet<String>())

    /** Seuls les Hikvision sont concernés, et seulement hors du fuseau UTC. */
    fun concerns(cam: Camera) =
            cam.brand == Brand.HIKVISION &&
            TimeZone.getDefault().getOffset(System.currentTimeMillis()) != 0

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("playbacktime", Context.MODE_PRIVATE)

    fun mode(ctx: Context, cam: Camera): Int {
        // Cameras outside concerns always read LOCAL, whatever is stored.
        if (!concerns(cam)) return LOCAL

        return prefs(ctx).getInt("m:${cam.id}", UNKNOWN)
    }

    /** Vrai si l'appareil attend des heures UTC. */
    fun utc(ctx: Context, cam: Camera) = mode(ctx, cam) == UTC

    /** Libellé d'un mode. */
    fun label(m: Int) =
            when (m) {
                UTC -> "UTC"
                LOCAL -> "heure locale"
                else -> "inconnue"
            }

    /**
     * Détection sur un fil daemon. `onDone` est appelé sur le thread principal, seulement si le
     * mode change.
     */
    fun check(ctx: Context, cam: Camera, onDone: ((Int) -> Unit)? = null) {
        if (!concerns(cam)) return

        val app = ctx.applicationContext
        val prefs = prefs(app)
        val now = System.currentTimeMillis()
        val ttl = if (prefs.getInt("m:${cam.id}", UNKNOWN) == UNKNOWN) RETRY_UNKNOWN_MS else RECHECK_MS

        // A missing timestamp reads as 0, so the first call always probes. The wait is 2 minutes
        // while the mode is unknown and 6 hours once it is known.
        if (now - prefs.getLong("t:${cam.id}", 0) < ttl) return
        // Only one probe thread runs per camera id. The finally block frees the id even when
        // detection throws.
        if (!running.add(cam.id)) return

        Thread {
            try {
                val detected = detect(cam)
                val prev = prefs.getInt("m:${cam.id}", UNKNOWN)

                // Sans conclusion, le mode précédent est conservé.
                val mode =
                        when (detected) {
                            UTC -> UTC
                            LOCAL -> LOCAL
                            else -> prev
                        }

                // The timestamp is written even after an UNKNOWN result, so the next try waits
                // RETRY_UNKNOWN_MS (2 minutes) instead of probing on every call.
                prefs
                        .edit()
                        .putInt("m:${cam.id}", mode)
                        .putLong("t:${cam.id}", System.currentTimeMillis())
                        .apply()

                // An UNKNOWN result is logged on every run even when the mode is unchanged. onDone
                // is posted only on an actual change.
                if (mode != prev || detected == UNKNOWN) {
                    val note =
                            if (detected == UNKNOWN)
                                " (aucun enregistrement trouvé dans la dernière heure," +
                                        " nouvel essai plus tard)"
                            else if (mode == UTC) " → les heures demandées sont converties" else ""

                    Diag.log("Relecture : ${cam.name} — heure attendue par l'appareil : ${label(mode)}$note")
                }

                if (mode != prev && onDone != null) Handler(Looper.getMainLooper()).post { onDone(mode) }
            } catch (_: Throwable) {
                // Une sonde avortée laisse le mode tel quel.
            } finally {
                running.remove(cam.id)
            }
        }
                .apply {
                    name = "pbtime"
                    isDaemon = true
                }
                .start()
    }

    /**
     * Faux si la caméra refuse, null si l'on ne sait pas : un échec d'authentification ou de
     * réseau n'est ni un accord ni un désaccord.
     */
    private fun accepts(url: String): Boolean? {
        testProbe?.let {
            return it(url)
        }

        return try {
            RtspClient(url).probe(3000)
            true
        } catch (e: RtspException) {
            // With failed authentication, nothing is learned about the expected time base.
            if (e.authFailed) null else false
        } catch (_: Throwable) {
            null // hors ligne : on ne peut rien en conclure
        }
    }

    /**
     * Sonde des minutes récentes en heure locale, puis en UTC ; UNKNOWN si rien ne conclut.
     */
    private fun detect(cam: Camera): Int {
        val now = System.currentTimeMillis()
        val shift = Math.abs(TimeZone.getDefault().getOffset(now)).toLong()
        // Douze instants répartis sur l'écart de fuseau, en gardant ceux qui restent dans cet écart.
        val step = maxOf(shift / 12, 60_000L)
        // Twelve instants spaced by step, kept only if within the offset. Example at UTC+1: shift
        // 3600000 and step 300000 give now-90s, now-390s, down to now-3390s, and all twelve pass
        // the now-3570s bound.
        val candidates = (0 until 12).map { now - 90_000L - it * step }.filter { it > now - shift + 30_000L }

        for (t in candidates) {
            // A camera that builds no playback URL makes the whole detection UNKNOWN.
            val open = cam.playbackUrl(t, false) ?: return UNKNOWN
            when (accepts(open)) {
                true -> return LOCAL
                // An inconclusive local probe stops everything at once. UTC is tried only if every
                // local candidate was refused.
                null -> return UNKNOWN
                false -> Unit
            }
        }

        for (t in candidates) {
            val utc = cam.playbackUrl(t, true) ?: return UNKNOWN

            when (accepts(utc)) {
                true -> return UTC
                null -> break
                false -> Unit
            }
        }

        return UNKNOWN
    }
}
