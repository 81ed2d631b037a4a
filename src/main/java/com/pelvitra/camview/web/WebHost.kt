package com.pelvitra.camview.web

import android.content.Context
import com.pelvitra.camview.AndroidBackend
import com.pelvitra.camview.AppSettings
import com.pelvitra.camview.Diag
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Cycle de vie du serveur de réglages : il tourne tant qu'au moins un
 * détenteur en a besoin (partage ponctuel) ou que l'interface permanente
 * est voulue.
 */
object WebHost {
  @Volatile private var server: ConfigServer? = null
  private val holders = ConcurrentHashMap.newKeySet<String>()

  /** Partage ouvert : au moins un détenteur déclaré. */
  val shareOpen: Boolean get() = holders.isNotEmpty()

  /** Écouteurs notifiés des événements du serveur. */
  val listeners = CopyOnWriteArrayList<(String) -> Unit>()

  val port: Int get() = server?.port ?: 0
  val running: Boolean get() = server != null

  /** Déclare/retire un détenteur puis (dé)marre le serveur ou le ferme. */
  fun hold(ctx: Context, tag: String) {
    holders.add(tag)
    ensure(ctx)
  }
  fun release(ctx: Context, tag: String) {
    holders.remove(tag)
    // Clearing the code when the last holder leaves makes the next qrUrl call generate a fresh
    // one.
    if (holders.isEmpty()) clearSessionCode()
    ensure(ctx)
  }

  /** URL à scanner, avec le code de session si demandé et sans mot de passe. */
  fun qrUrl(ctx: Context, section: String = ""): String? {
    val base = url() ?: return null
    val s = AppSettings.load(ctx)
    // The current code is reused, so QR codes shown during one share all match.
    val code = if (s.webCode && s.pinHash.isEmpty()) sessionCode.ifEmpty { newSessionCode() } else ""
    val qs = listOf(section, if (code.isNotEmpty()) "code=$code" else "")
      .filter { it.isNotEmpty() }.joinToString("&")
    // For example, section "tg" and code 123456 give base + "/#tg&code=123456". With neither, the
    // result is base + "/".
    return "$base/" + if (qs.isNotEmpty()) "#$qs" else ""
  }

  /** Code à six chiffres du partage ponctuel en cours, effacé quand plus aucun détenteur. */
  @Volatile var sessionCode = ""
    private set
  fun newSessionCode(): String {
    val r = SecureRandom()
    // Each of the six digits is 0 to 9, leading zeros are kept, giving 10^6 possible codes.
    sessionCode = (0 until 6).joinToString("") { r.nextInt(10).toString() }
    return sessionCode
  }
  fun clearSessionCode() { sessionCode = "" }

  /** L'interface permanente est-elle allumée et protégée par mot de passe ? */
  fun wanted(ctx: Context): Boolean {
    val s = AppSettings.load(ctx)
    // Interface web sans mot de passe refusée : un module actif n'est jamais
    // joignable sans mot de passe.
    return s.webEnabled && s.pinHash.isNotEmpty()
  }

  /**
   * Synchronized so that two concurrent hold calls cannot both see a null server and start two
   * servers.
   */
  @Synchronized
  fun ensure(ctx: Context) {
    val app = ctx.applicationContext
    val want = shareOpen || wanted(app)
    if (want && server == null) {
      val backend = AndroidBackend(app)
      // Each listener's exceptions are swallowed, so one failing listener does not skip the
      // others.
      val s = ConfigServer(backend) { who -> listeners.forEach { try { it(who) } catch (_: Exception) {} } }
      // server is assigned only after start succeeds. On failure it stays null, so the next ensure
      // call retries.
      try { s.start(); server = s
        Diag.log("Interface web active : http://${localIp() ?: "?"}:${s.port}")
      } catch (e: Exception) { Diag.log("Interface web : démarrage impossible (${e.message})") }
    } else if (!want && server != null) {
      server?.stop(); server = null; Diag.log("Interface web arrêtée")
    }
  }

  /**
   * Null when there is no private IPv4 address, or when port is 0 because no server is running.
   */
  fun url(): String? { val ip = localIp() ?: return null; return if (port > 0) "http://$ip:$port" else null }

  // Première adresse IPv4 privée trouvée sur une interface active hors boucle locale.
  fun localIp(): String? = try {
    NetworkInterface.getNetworkInterfaces()?.toList()?.asSequence()
      ?.filter { it.isUp && !it.isLoopback }
      ?.mapNotNull { ni ->
        ni.interfaceAddresses.mapNotNull { it.address }
          .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
          ?.hostAddress
      }
      ?.firstOrNull()
  } catch (_: Exception) { null }
}
