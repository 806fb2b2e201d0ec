package com.garromex.app.companion.coop.lock

/** What the lock has to show on screen. */
data class CoopLockUi(
    /** Whether the lock is on. */
    val locked: Boolean = false,
    /** Why a lock can't be offered right now, or `null` when it can. */
    val refusal: LockRefusal? = LockRefusal.NOT_PAIRED,
    /** The partner has asked, and is waiting on this trainer to answer. */
    val partnerProposed: Boolean = false,
    /** This trainer has asked, and the app is waiting on the partner's answer. */
    val proposalSent: Boolean = false,
    /** A command this trainer just sent and is waiting on, if any. */
    val waiting: LockWait? = null,
)
