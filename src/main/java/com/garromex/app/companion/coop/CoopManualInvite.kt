package com.garromex.app.companion.coop

/**
 * The greeting and size limits for manual (direct-connection) invites.
 */
object CoopManualInvite {

    /** Longest greeting accepted. */
    const val MAX_GREETING = 16

    /** Longest reply accepted. */
    const val MAX_REPLY = 4096

    /**
     * A new array on every access, so a caller that mutates it cannot change later greetings.
     */
    val greeting: ByteArray get() = "PDCO?1\n".encodeToByteArray()
}
