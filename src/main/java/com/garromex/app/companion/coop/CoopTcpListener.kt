package com.garromex.app.companion.coop

/** A TCP listener for incoming coop connections. */
interface CoopTcpListener {
    fun start()
    val port: Int
    fun close()
}
