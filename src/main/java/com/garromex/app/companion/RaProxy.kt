package com.garromex.app.companion

import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

import java.util.Locale

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The companion's side of RAOfflineProxy: reads the proxy's status and routes
 * RetroAchievements calls through it when it is running.
 */
object RaProxy {
    const val RA_ORIGIN = "https://retroachievements.org"
    const val LABEL = "RAOfflineProxy"

    private val json = Json { ignoreUnknownKeys = true }

    /** What the proxy reported; [host] is `null` when it isn't running. */
    data class Status(val host: String?, val online: Boolean, val pending: Int) {
        val running get() = host != null
    }

    /**
     * Where this RA call should go: the proxy's loopback host when one is given and
     * the URL is on the RA origin, otherwise unchanged.
     */
    fun route(url: String, host: String?): String {
        if (host == null) return url
        if (!url.startsWith(RA_ORIGIN)) return url
        val rest = url.substring(RA_ORIGIN.length)
        if (rest.isNotEmpty() && rest[0] != '/' && rest[0] != '?') return url
        return "http://$host$rest"
    }

    /** Whether the proxy is chosen, together with its last reported status. */
    data class Choice(val chosen: Boolean, val status: Status?) {
        val value get() = tk(if (chosen) "ON" else "OFF")
        val subtitle get() = when {
            !chosen -> tr("Earn achievements offline, sent when you're back online")
            status == null || !status.running -> tr("Its proxy isn't running: start it in RAOfflineProxy")
            // Pending unlocks are reported before the offline state, so an offline proxy with
            // queued unlocks shows their count.
            status.pending == 1 -> tr("1 unlock waiting to be sent")
            status.pending > 1 -> tr("{0} unlocks waiting to be sent", status.pending)
            !status.online -> tr("Offline: your unlocks wait there until you're back online")
            else -> tr("Achievements go through its proxy")
        }
    }

    /**
     * Turns a "host:port" value (optionally prefixed with "http://" and suffixed with
     * "/") into "127.0.0.1:port". Only 127.0.0.1 and localhost are accepted as hosts.
     */
    fun normalizeHost(value: String?): String? {
        var s = value?.trim().orEmpty()
        if (s.isEmpty()) return null
        if (s.startsWith("http://", ignoreCase = true)) s = s.substring("http://".length)
        val authority = s.removeSuffix("/")
        val colon = authority.lastIndexOf(':')
        // lastIndexOf takes the final colon as the port separator; a missing colon or an empty
        // host gives null.
        if (colon <= 0) return null
        val host = authority.substring(0, colon).lowercase(Locale.ROOT)
        val portText = authority.substring(colon + 1)
        val port = portText.toIntOrNull()
        if (port == null || port !in 1..65535) return null
        // Only the plain decimal form of the port is accepted.
        if (portText != port.toString()) return null
        // Only a loopback host is accepted.
        if (host != "127.0.0.1" && host != "localhost") return null
        return "127.0.0.1:$port"
    }

    /** Reads the proxy's status JSON; `null` when it isn't a JSON object. */
    fun parseStatus(status: String?): Status? {
        if (status == null) return null
        val obj = runCatching { json.parseToJsonElement(status) as? JsonObject }.getOrNull() ?: return null
        val pending = runCatching {
            obj["pendingAwards"]?.jsonObject?.get("count")?.jsonPrimitive?.intOrNull
        }.getOrNull() ?: 0
        // Only a JSON true marks online; the host comes from a second parse of the same text.
        return Status(hostFromStatus(status), obj["online"]?.jsonPrimitive?.booleanOrNull == true, pending.coerceAtLeast(0))
    }

    /** The normalized loopback host from the status JSON, or `null` when the proxy isn't running. */
    fun hostFromStatus(status: String?): String? {
        if (status == null) return null
        val obj = runCatching { json.parseToJsonElement(status) as? JsonObject }.getOrNull() ?: return null
        // Anything but a literal true for "running" means no host, whatever "host" holds.
        if (obj["running"]?.jsonPrimitive?.booleanOrNull != true) return null
        return normalizeHost(obj["host"]?.jsonPrimitive?.contentOrNull)
    }

    /**
     * Splits at the first colon only, so the second part may contain colons; both parts must be
     * non-empty.
     */
    fun parsePin(value: String?): Pair<String, String>? =
        value?.split(':', limit = 2)?.takeIf { it.size == 2 && it[0].isNotEmpty() && it[1].isNotEmpty() }
            ?.let { it[0] to it[1] }
}
