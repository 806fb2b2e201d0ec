/*
 * Implements CoopNetwork on plain JVM sockets, using daemon threads that never keep the process
 * alive. A cached pool runs connects and socket I/O, one scheduled thread runs ticks, and a
 * supervisor coroutine scope runs relay pipe writers. Listeners bind to loopback or to site-local
 * interfaces, and those same addresses are advertised in tickets. close stops ticks at once, then
 * waits with bounded timeouts for relay writers and I/O tasks.
 */
package com.garromex.app.companion.coop

import java.io.IOException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.NANOSECONDS

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

class AndroidCoopNetwork(
    private val bindLoopback: Boolean,
    private val addresses: () -> List<InetAddress> = {
        if (bindLoopback) listOf(InetAddress.getLoopbackAddress()) else siteLocalAddresses()
    },
) : CoopNetwork {
    // Shared with every DirectListener and DirectSocket this class creates.
    private val io = Executors.newCachedThreadPool(daemon("garromex-coop-io"))
    // A single thread means ticks never overlap, and with fixed delay each tick starts one
    // interval after the previous one ends.
    private val worker = Executors.newSingleThreadScheduledExecutor(daemon("garromex-coop-net"))
    // SupervisorJob keeps one failing relay writer from cancelling the others, and close joins its
    // children.
    private val relayJob: CompletableJob = SupervisorJob()
    private val relayWorkers = CoroutineScope(relayJob + Dispatchers.IO)

    override fun tickEvery(intervalMs: Long, tick: () -> Unit) {
        worker.scheduleWithFixedDelay(tick, intervalMs, intervalMs, MILLISECONDS)
    }

    override fun relayPipe(): CoopRelayPipe =
        RelayPipeWriter(relayWorkers)

    override fun listen(onAccept: (CoopTcpSocket) -> Unit): CoopTcpListener? =
        try { DirectListener(bindLoopback, io) { onAccept(DirectSocket(it, io)) } }
        catch (_: IOException) { null }

    override fun ticketAddresses(port: Int): List<CoopAddress> =
        addresses().distinct().map { CoopAddress(it.address, port) }

    override fun connect(address: CoopEndpoint, timeoutMs: Long, connected: (CoopTcpSocket?) -> Unit) {
        val host = when {
            // A scope id is attached only to 16-byte addresses with a nonzero interface index;
            // otherwise the address family follows the byte length.
            address.address.ip.size == 16 && address.interfaceIndex != 0 ->
                Inet6Address.getByAddress(null, address.address.ip, address.interfaceIndex)
            else -> InetAddress.getByAddress(address.address.ip)
        }
        // Connects asynchronously, and the callback runs on an io thread with null when the
        // connect fails.
        io.execute {
            connected(DirectSocket.connect(InetSocketAddress(host, address.address.port), timeoutMs)?.let {
                DirectSocket(it, io)
            })
        }
    }

    override fun close() {
        worker.shutdownNow()
        // io.shutdown refuses new tasks but lets running ones finish.
        io.shutdown()
        try {
            worker.awaitTermination(500, MILLISECONDS)
            // Relay waiting and io waiting share one 1500 ms budget, so if relays take 1000 ms, io
            // gets about 500 ms, and never less than zero.
            val workerDeadline = System.nanoTime() + MILLISECONDS.toNanos(1500)
            runBlocking {
                withTimeoutOrNull(1500) { relayJob.children.toList().joinAll() }
            }
            io.awaitTermination((workerDeadline - System.nanoTime()).coerceAtLeast(0), NANOSECONDS)
        } finally {
            // Cancels any relay writer still running, even when a wait above throws.
            relayJob.cancel()
        }
    }

    private companion object {
        fun daemon(name: String) = ThreadFactory { command ->
            Thread(command, name).apply { isDaemon = true }
        }

        fun siteLocalAddresses(): List<InetAddress> =
            try {
                // A null interface enumeration becomes an empty list.
                NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                    .filter { it.isUp && !it.isLoopback }
                    .flatMap { it.inetAddresses.toList() }
                    .filter {
                        // IPv4 private ranges or IPv6 unique local addresses (fc00::/7)
                        !it.isLoopbackAddress && !it.isLinkLocalAddress && !it.isMulticastAddress &&
                            !it.isAnyLocalAddress && (
                                (it is Inet4Address && it.isSiteLocalAddress) ||
                                    (it is Inet6Address && (it.address[0].toInt() and 0xfe) == 0xfc))
                    }
                    .sortedBy { it !is Inet4Address }
            } catch (_: IOException) { emptyList() }
            catch (_: RuntimeException) { emptyList() }
    }
}

/** InetSocketAddress in, a [CoopEndpoint] out: the IPv6 scope id rides along, zero otherwise. */
internal fun InetSocketAddress.toCoopEndpoint(): CoopEndpoint {
    val address = CoopAddress(this.address.address, port)
    val scope = (this.address as? Inet6Address)?.scopeId ?: 0
    return CoopEndpoint(address, scope)
}

/**
 * Each call to createNetwork builds a fresh AndroidCoopNetwork with the given loopback choice.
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
    createNetwork = { AndroidCoopNetwork(bindLoopback) },
    lan = lan,
    timings = timings,
    clock = clock,
)
