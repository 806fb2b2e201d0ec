package com.garromex.app.companion.coop

import java.net.Inet6Address
import java.net.InetSocketAddress

/** InetSocketAddress in, a [CoopEndpoint] out: the IPv6 scope id rides along, zero otherwise. */
internal fun InetSocketAddress.toCoopEndpoint(): CoopEndpoint {
    // The raw bytes are four for IPv4 and sixteen for IPv6, the only sizes CoopAddress accepts.
    val address = CoopAddress(this.address.address, port)
    val scope = (this.address as? Inet6Address)?.scopeId ?: 0
    return CoopEndpoint(address, scope)
}

/**
 * Each time the transport asks for a TCP network, it gets a new AndroidCoopNetwork with the same
 * loopback flag.
 */
fun androidCoopTransport(
    connector: CoopRelayConnector = OkHttpRelayConnector(),
    lan: CoopLan = NoCoopLan,
    timings: CoopTimings = CoopTimings(),
    clock: () -> Long = System::currentTimeMillis,
    bindLoopback: Boolean = false,
): RelayCoopTransport = RelayCoopTransport(
    connector = connector,
    crypto = JvmCoopCrypto,
    tcpNetwork = { AndroidCoopNetwork(bindLoopback) },
    lan = lan,
    timings = timings,
    clock = clock,
)
