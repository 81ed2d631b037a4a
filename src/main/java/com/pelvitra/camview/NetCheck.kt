package com.pelvitra.camview

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections
import java.util.HashSet

/** Détecte les caméras à adresse privée (RFC1918 : 10.x, 172.16-31.x, 192.168.x) qui ne sont sur aucun
 *  réseau du device. Les hôtes publics sont ignorés. */
object NetCheck {
    @JvmStatic @Volatile var testNets: List<String>? = null   // hook de tests ("ip[/préfixe]") : réseaux de la box, ici et pour la recherche d'appareils — null = vraies interfaces du device
    @JvmStatic @Volatile var enabled = true                   // false désactive la vérification
    private var cache: List<Pair<Int, Int>> = emptyList()
    private var cacheAt = 0L
    private val logged = Collections.synchronizedSet(HashSet<String>())

    /** "a.b.c.d" → entier non signé dans un Int. null si ce n'est pas une IPv4. */
    private fun ipInt(s: String): Int? {
        val p = s.split('.'); if (p.size != 4) return null
        var v = 0
        for (x in p) { val n = x.toIntOrNull() ?: return null; if (n !in 0..255) return null; v = (v shl 8) or n }
        return v
    }

    /** Couples (adresse IPv4, préfixe) des interfaces actives du device, hors loopback ; mis en cache 30 s
     *  tant que la liste n'est pas vide. */
    private fun nets(): List<Pair<Int, Int>> {
        testNets?.let { ts -> return ts.mapNotNull { t ->
            val p = t.split('/'); Pair(ipInt(p[0]) ?: return@mapNotNull null, p.getOrNull(1)?.toIntOrNull() ?: 24)
        } }
        val now = System.currentTimeMillis()
        if (now - cacheAt < 30_000 && cache.isNotEmpty()) return cache
        val out = mutableListOf<Pair<Int, Int>>()
        runCatching {
            for (i in NetworkInterface.getNetworkInterfaces()) {
                if (!i.isUp || i.isLoopback) continue
                for (a in i.interfaceAddresses) {
                    val v = (a.address as? Inet4Address) ?: continue   // IPv4 uniquement
                    out.add(Pair(ipInt(v.hostAddress ?: continue) ?: continue, a.networkPrefixLength.toInt()))
                }
            }
        }
        cache = out; cacheAt = now
        return out
    }

    /** Réseau local de la box : (adresse IPv4 privée, longueur de préfixe) de la première interface active hors
     *  loopback, ou la première entrée de [testNets] ; null sans réseau local. */
    fun lan(): Pair<Inet4Address, Int>? {
        testNets?.let { ts ->
            val p = ts.firstOrNull()?.split('/') ?: return null
            val a = (runCatching { InetAddress.getByName(p[0]) }.getOrNull() as? Inet4Address) ?: return null
            return a to (p.getOrNull(1)?.toIntOrNull() ?: 24)
        }
        return runCatching {
            NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
                .flatMap { it.interfaceAddresses }
                .firstOrNull { (it.address as? Inet4Address)?.isSiteLocalAddress == true }
                ?.let { it.address as Inet4Address to it.networkPrefixLength.toInt() }
        }.getOrNull()
    }

    /** Hôtes à sonder sur [lan] : son réseau, au plus le /24 de la box, sans les adresses de réseau et de
     *  diffusion (un /31 ou /32 n'en a pas), ni la box elle-même. */
    fun hosts(lan: Pair<Inet4Address, Int>): List<String> {
        val self = ipInt(lan.first.hostAddress ?: "") ?: return emptyList()
        val pre = lan.second.coerceIn(24, 32)
        val size = 1 shl (32 - pre)
        val range = if (size > 2) 1 until size - 1 else 0 until size
        return range.map { str((self and mask(pre)) + it) }.filter { it != lan.first.hostAddress }
    }

    /** Adresse de diffusion du réseau [lan] (pour un /32, l'adresse elle-même). */
    fun broadcast(lan: Pair<Inet4Address, Int>): String =
        str((ipInt(lan.first.hostAddress ?: "") ?: 0) or mask(lan.second.coerceIn(0, 32)).inv())

    private fun mask(pre: Int) = if (pre <= 0) 0 else -1 shl (32 - pre.coerceAtMost(32))
    private fun str(v: Int) = "${v ushr 24 and 255}.${v ushr 16 and 255}.${v ushr 8 and 255}.${v and 255}"
    private fun net24(v: Int) = "${v ushr 24 and 255}.${v ushr 16 and 255}.${v ushr 8 and 255}" + ""

    /** Renvoie une description si le device a une IP mais PAS sur le réseau de la caméra [host] ;
     *  sinon null (réseau OK, host public ou non IPv4, ou pas encore d'IP). */
    fun otherNetwork(host: String): String? {
        if (!enabled) return null
        val dev = ipInt(host) ?: return null
        if (!isPrivate(dev)) return null          // host public : hors sujet
        val nets = nets(); if (nets.isEmpty()) return null   // device encore sans IP
        if (nets.any { (n, pre) -> pre in 1..32 && ((n and mask(pre)) == (dev and mask(pre))) }) return null  // même sous-réseau
        // Réseau du device à afficher : de préférence un réseau privé, sinon le premier.
        val devShown = nets.firstOrNull { isPrivate(it.first) } ?: nets.first()
        val text = net24(dev) + "" + net24(devShown.first)
        if (logged.add(host)) Diag.log("Caméra $host sur un autre réseau que la box (${str(devShown.first)}/${devShown.second}) : $text → nouvel essai toutes les 60 s")
        return text
    }

    private fun isPrivate(v: Int): Boolean {
        val a = v ushr 24 and 255; val b = v ushr 16 and 255
        return a == 10 || (a == 172 && b in 16..31) || (a == 192 && b == 168)
    }
}
