package com.garromex.app.companion.coop.lock

/**
 * One message of the coop lock.
 */
sealed interface LockMsg {
    /** A hold, identified by [id]. */
    data class Hold(val id: Int) : LockMsg

    /** This side's lock state. */
    data class Status(val locked: Boolean) : LockMsg

    /** A player proposed a lock for [partyCount]. */
    data class Propose(val partyCount: Int) : LockMsg

    /** The answer to a [Propose], with the party count. */
    data class Answer(val accepted: Boolean, val partyCount: Int) : LockMsg

    /** Turns the lock off. */
    data object Off : LockMsg
}
