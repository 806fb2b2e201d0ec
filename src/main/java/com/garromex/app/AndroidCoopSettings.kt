package com.garromex.app

import androidx.activity.ComponentActivity
import com.garromex.app.companion.coop.CoopSession
import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import kotlinx.coroutines.Dispatchers

/**
 * Baut die Koop-Einstellungsseiten fuer Android: Session-Bindung, Pairing-Host und IO-Dispatcher.
 */
fun androidCoopSettings(
    activity: ComponentActivity,
    prefs: () -> Prefs,
    changed: () -> Unit,
): CoopSettingsPages =
    CoopSettingsPages(
        bind = { CoopSession.bind(activity, prefs()) },
        host = AndroidCoopPairingHost(activity, prefs),
        onChanged = changed,
        ioDispatcher = Dispatchers.IO,
    )

/**
 * Die IPv4-Adresse fuer den Address-Host: aktive, nicht-Loopback-Schnittstellen ohne Loopback- und
 * Link-Local-Adressen; zuerst eine `wlan`-Schnittstelle, sonst die erste Site-Local-Adresse.
 * Null, wenn keine passt.
 */
internal fun coopWifiAddress(): String? =
    try {
        // getNetworkInterfaces throws SocketException, which is an IOException, so the catch below
        // covers it.
        val candidates = Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
            .flatMap { nic ->
                Collections.list(nic.inetAddresses).filterIsInstance<Inet4Address>().map { nic to it }
            }
            .filterNot { (_, addr) -> addr.isLoopbackAddress || addr.isLinkLocalAddress }
        // A wlan interface wins even with a non-site-local address. Other interfaces count only
        // with private addresses such as 10.x or 192.168.x.
        val ip = (candidates.firstOrNull { (nic, _) -> nic.name.startsWith("wlan") }
            ?: candidates.firstOrNull { (_, addr) -> addr.isSiteLocalAddress })
            ?.second
        ip?.hostAddress
    } catch (e: IOException) {
        null // Schnittstellen nicht lesbar: keine Adresse
    }
