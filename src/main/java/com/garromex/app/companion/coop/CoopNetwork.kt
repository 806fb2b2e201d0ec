package com.garromex.app.companion.coop

/**
 * The seam between the coop layers and the host platform's networking APIs.
 *
 * Callbacks may arrive on any thread.
 */
interface CoopNetwork {

    /** Listens for incoming connections; [onAccept] receives each accepted socket. */
    fun listen(onAccept: (CoopTcpSocket) -> Unit): CoopTcpListener?

    /** Dials [address]; [connected] receives the connected socket. */
    fun connect(address: CoopEndpoint, timeoutMs: Long, connected: (CoopTcpSocket?) -> Unit)

    /** Our addresses to put in a ticket for a room port. */
    fun ticketAddresses(port: Int): List<CoopAddress>

    /** The relay pipe, or null when none is available. */
    fun relayPipe(): CoopRelayPipe?

    /** Runs [tick] every [intervalMs]. */
    fun tickEvery(intervalMs: Long, tick: () -> Unit)

    /** Tears down everything this network created. */
    fun close()
}
