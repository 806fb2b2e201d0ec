package com.garromex.app.companion.coop.lock

/** Why the lock was refused. */
enum class LockRefusal {
    /**
     * OWN_NOT_NEW and PARTNER_NOT_NEW tell which side failed: this side or the partner.
     */
    NOT_PAIRED,
    NOT_CONNECTED,
    OWN_NOT_NEW,
    PARTNER_NOT_NEW,
}
