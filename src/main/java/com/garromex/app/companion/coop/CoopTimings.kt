/*
 * Holds the co-op timing settings in milliseconds, each with a default, as a data class so single
 * values can be overridden by name or by copy.
 */
package com.garromex.app.companion.coop

data class CoopTimings(
    val dialMs: Long = 10_000,
    val directConnectMs: Long = 1_500,
    val handshakeMs: Long = 5_000,
    val pingMs: Long = 5_000,
    val idleMs: Long = 20_000,
    val pendingMs: Long = 60_000,
    val duplicateWindowMs: Long = 5_000,
    val backoffStartMs: Long = 1_000,
    val backoffMaxMs: Long = 30_000,
    val backoffResetMs: Long = 30_000,
    val addressRecheckMs: Long = 10_000,
)
