package com.pelvitra.camview

import com.pelvitra.camview.events.Http
import com.pelvitra.camview.events.HttpError
import com.pelvitra.camview.onvif.Onvif
import com.pelvitra.camview.rtsp.RtspException
import com.pelvitra.camview.rtsp.RtspPathFinder

/** Sonde les appareils, des plus précis aux plus génériques :
 *   1. API HTTP constructeur (Dahua, Hikvision) → détection + nombre de voies
 *   2. ONVIF → flux exacts (chaque canal)
 *   3. repli RTSP, dernier recours.
 *
 * Un refus d'identifiants remonte en [AuthException] ; sinon on remonte la vraie cause. */
object DeviceProbe {
    /** [channels] = nombre de voies.
     *  [streams] = vrais flux déjà trouvés (ONVIF, RTSP) à réutiliser tels quels.
     *  [chList] = numéros de canal RÉELS des vidéos raccordées (Hikvision) — un NVR n'a
     *  pas forcément les voies 1..N.
     *  [names] = noms des voies, par numéro de canal. */
    class Info(val brand: Brand, val model: String, val isRecorder: Boolean,
               val channels: Int,
               val streams: List<Pair<String, String?>> = emptyList(),
               val chList: List<Int> = emptyList(),
               val names: Map<Int, String> = emptyMap())
    class AuthException : Exception("identifiant ou mot de passe refusé")

    /** Sonde de test (tests UI) : si non nulle, court-circuite tout le réseau. */
    @JvmStatic
    var fake: ((ip: String, user: String, pass: String) -> Info)? = null

    @Throws(AuthException::class)
    fun probe(ip: String, httpPort: Int, user: String, pass: String, hint: Brand?): Info {
        // When set, this replaces every network step, and the hint is ignored.
        fake?.let { return it(ip, user, pass) }
        var authRejected = false
        // 1) API Dahua (protocole « cgi » standard)
        if (hint == null || hint == Brand.DAHUA) try {
            return dahua(ip, httpPort, user, pass)
        } catch (e: HttpError) { if (e.code == 401) authRejected = true }
        catch (_: Exception) {}
        // 2) API Hikvision (ISAPI)
        if (hint == null || hint == Brand.HIKVISION) try {
            return hik(ip, httpPort, user, pass)
        } catch (e: HttpError) { if (e.code == 401) authRejected = true }
        catch (_: Exception) {}
        // 3) ONVIF : flux exacts
        try {
            return onvif(ip, httpPort, user, pass, hint)
        } catch (e: Exception) {
            // An earlier 401 from either vendor API, or an ONVIF message containing "refusé",
            // counts as a credential refusal. In that case the RTSP fallback is skipped and
            // AuthException is thrown.
            val refus = authRejected || (e.message?.contains("refusé") == true)
            if (refus) throw AuthException()
            // 4) dernier recours : chemins RTSP connus
            try {
                // RTSP is always probed on port 554, whatever httpPort is.
                RtspPathFinder.find(ip, 554, user, pass)?.let { hit ->
                    return Info(Brand.CUSTOM, "RTSP ${hit.tpl.name}", hit.streams.size > 1,
                        hit.streams.size, hit.streams)
                }
            } catch (re: RtspException) {
                if (re.authFailed) throw AuthException()
            }
            // When RTSP finds nothing, or fails for a reason other than authentication, the ONVIF
            // error is the one rethrown.
            throw e
        }
    }

    private fun get(ip: String, port: Int, path: String, user: String, pass: String): String =
        String(Http.get("http://$ip:$port$path", user, pass, 1024 * 1024), Charsets.UTF_8)

    /** Heuristique : un nom de modèle qui ressemble à un enregistreur multi-canal
     *  (NVR/DVR/XVR…) et pas à une caméra unitaire « IPC ». */
    fun isRecorderName(model: String): Boolean =
        Regex("(NVR|XVR|DVR|HCVR|NVS|NI-K\\d|NI-Q\\d)", RegexOption.IGNORE_CASE).containsMatchIn(model)
            && !model.contains("IPC", true)

    fun dahua(ip: String, port: Int, user: String, pass: String): Info {
        val type = get(ip, port, "/cgi-bin/magicBox.cgi?action=getDeviceType", user, pass)
        // A reply without "type=" means this is not this API, and probe moves on to the next step.
        val model = Regex("type=(.*)").find(type)?.groupValues?.get(1)?.trim()
            ?: throw IllegalStateException("pas Dahua")
        val isRec = isRecorderName(model)
        val names = HashMap<Int, String>()
        var ch = 1
        if (isRec) {
            // Noms des voies : table ChannelTitle (index à partir de 0).
            try {
                val ct = get(ip, port, "/cgi-bin/configManager.cgi?action=getConfig&name=ChannelTitle", user, pass)
                for (m in Regex("table\\.ChannelTitle\\[(\\d+)]\\.Name=(.*)").findAll(ct)) {
                    // ChannelTitle indexes start at 0 and channels start at 1, so ChannelTitle[0]
                    // names channel 1.
                    val n = m.groupValues[1].toInt() + 1
                    names[n] = m.groupValues[2].trim()
                }
            } catch (_: Exception) {}
            // Nombre de voies : entrées locales + entrées distantes, au moins la plus haute voie nommée.
            val collect = try { Regex("result=(\\d+)").find(get(ip, port, "/cgi-bin/devVideoInput.cgi?action=getCollect", user, pass))?.groupValues?.get(1)?.toInt() ?: 0 } catch (_: Exception) { 0 }
            val product = try { Regex("MaxRemoteInputChannels=(\\d+)").find(get(ip, port, "/cgi-bin/magicBox.cgi?action=getProductDefinition&name=MaxRemoteInputChannels", user, pass))?.groupValues?.get(1)?.toInt() ?: 0 } catch (_: Exception) { 0 }
            val estimate = names.keys.maxOrNull() ?: 0
            // For example, names up to channel 8 with collect=4 and MaxRemoteInputChannels=16 give
            // 20 channels.
            val tableMax = maxOf(estimate, collect + product)
            // À défaut : nombre en fin de nom de modèle (avant le premier « - »), sinon 4.
            ch = when {
                tableMax > 0 -> tableMax
                else -> Regex("(\\d{1,2})(?=\\D*$)").find(model.substringBefore('-', model))
                    ?.groupValues?.get(1)?.toIntOrNull() ?: 4
            }
        }
        // A non-recorder keeps 1 channel. Any count is clamped to 1..128, and blank names are
        // dropped.
        return Info(Brand.DAHUA, model, isRec, ch.coerceIn(1, 128), names = names.filterValues { it.isNotBlank() })
    }

    fun hik(ip: String, port: Int, user: String, pass: String): Info {
        val di = get(ip, port, "/ISAPI/System/deviceInfo", user, pass)
        fun tag(t: String) = Regex("<$t>(.*?)</$t>").find(di)?.groupValues?.get(1)?.trim()
        val model = tag("model") ?: throw IllegalStateException("pas Hikvision")
        // `deviceType` (NVR/DVR/HVR/XVR) ; à défaut, heuristique sur le nom de modèle.
        val isRec = Regex("NVR|DVR|HVR|XVR", RegexOption.IGNORE_CASE).containsMatchIn(tag("deviceType") ?: "")
                || isRecorderName(model)
        var ch = 1
        // VRAIES voies vidéo (l'id-canal n'est PAS forcément 1..N). On lit /Streaming/channels :
        // chaque caméra branchée y a sa voie « principale » (id = n×100 + 1) avec son nom et enabled.
        val enabled = ArrayList<Int>(); val hikNames = HashMap<Int, String>()
        if (isRec) {
            try {
                val sc = get(ip, port, "/ISAPI/Streaming/channels", user, pass)
                // DOT_MATCHES_ALL lets an entry span several lines. The lazy match stops at the
                // first closing tag.
                for (ent in Regex("<StreamingChannel\\b.*?</StreamingChannel>", RegexOption.DOT_MATCHES_ALL).findAll(sc)) {
                    val cid = Regex("<id>\\s*(\\d+)\\s*</id>").find(ent.value)?.groupValues?.get(1)?.toIntOrNull() ?: continue
                    // Only ids ending in 01 are kept, as the main stream of each camera. For
                    // example, 1201 becomes channel 12 and 1202 is skipped.
                    if (cid % 100 != 1) continue                            // 1 flux par caméra
                    // Only an explicit false excludes a channel. An entry with no enabled tag
                    // counts as enabled.
                    if (Regex("<enabled>\\s*(true|false)").find(ent.value)?.groupValues?.get(1) == "false") continue
                    enabled.add(cid / 100)
                    Regex("<channelName>\\s*(.*?)\\s*</channelName>").find(ent.value)?.groupValues?.get(1)
                        ?.let { hikNames[cid / 100] = it }
                }
            } catch (_: Exception) {}
            if (enabled.isEmpty()) {                                        // repli : compter
                var n = 0
                try { n += Regex("<InputProxyChannel\\b").findAll(get(ip, port, "/ISAPI/ContentMgmt/InputProxy/channels", user, pass)).count() } catch (_: Exception) {}
                try { n += Regex("<VideoInputChannel\\b").findAll(get(ip, port, "/ISAPI/System/Video/inputs/channels", user, pass)).count() } catch (_: Exception) {}
                // With neither list readable or non-empty, 4 channels are assumed.
                ch = if (n > 0) n else 4
            } else ch = enabled.size
        }
        // chList is deduplicated, sorted and capped at 128 entries, like the clamped count.
        return Info(Brand.HIKVISION, model, isRec,
            ch.coerceIn(1, 128), chList = enabled.distinct().sorted().take(128), names = hikNames.filterValues { it.isNotBlank() })
    }

    private fun onvif(ip: String, port0: Int, user: String, pass: String, hint: Brand?): Info {
        // Le port réel varie : on essaie aussi les ports ONVIF courants.
        val ports = listOf(port0, 8899, 80, 8080, 8000, 2020).distinct()
        var lastErr: Exception? = null
        for (p in ports) {
            try { return onvifAt(ip, p, user, pass, hint) }
            catch (e: Exception) { lastErr = e
                // A refused login would be refused on every port, so the loop stops here instead
                // of trying the next port.
                if (e.message?.contains("refusé") == true) throw e }   // mauvais id ⇒ inutile de continuer
        }
        throw lastErr ?: IllegalStateException("ONVIF injoignable")
    }

    private fun onvifAt(ip: String, port: Int, user: String, pass: String, hint: Brand?): Info {
        val onvif = Onvif(ip, port, user, pass, 1)
        val (mfr, model) = onvif.deviceInfo()
        val streams = onvif.streamsBySource()
        val deviceInfo = listOf(mfr, model).filter { it.isNotBlank() }.joinToString(" ")
        // A non-null hint overrides the brand detected from the ONVIF text.
        val brand = hint ?: brandOf(deviceInfo) ?: Brand.CUSTOM
        // More than one video source is treated as a recorder.
        val multi = streams.size > 1
        return Info(brand, deviceInfo, multi, maxOf(1, streams.size), streams)
    }

    /** Reconnaît la marque depuis un texte (nom de modèle renvoyé par l'appareil). */
    fun brandOf(text: String): Brand? {
        val l = text.lowercase()
        return when {
            // Lists are checked in order and the first match wins, so text matching several brands
            // gets the earlier one.
            listOf("dahua", "imou", "amcrest", "lechange", "ipc-hfw", "ipc-hdw", "dh-")
                .any { l.contains(it) } -> Brand.DAHUA
            listOf("hikvision", "hikvison", "ezviz", "hilook", "ds-2", "ds-7", "ds-9")
                .any { l.contains(it) } -> Brand.HIKVISION
            listOf("uniview", "unv", "ipc2", "ipc3").any { l.contains(it) } -> Brand.UNIVIEW
            l.contains("reolink") -> Brand.REOLINK
            listOf("xiongmai", "xmeye", "icsee", "netsurveillance", "h264dvr")
                .any { l.contains(it) } -> Brand.XMEYE
            listOf("hanwha", "wisenet", "samsung techwin").any { l.contains(it) } -> Brand.HANWHA
            l.contains("axis") -> Brand.AXIS
            listOf("tapo", "tp-link", "vigi").any { l.contains(it) } -> Brand.TAPO
            l.contains("ajax") -> Brand.AJAX
            else -> null
        }
    }
}
