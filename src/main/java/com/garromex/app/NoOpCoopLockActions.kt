package com.garromex.app

import com.garromex.app.companion.coop.lock.CoopLockActions

/** Co-op lock actions that do nothing. */
class NoOpCoopLockActions : CoopLockActions {
    /**
     * Each call returns at once and changes no state.
     */
    override fun propose() {}
    override fun accept() {}
    override fun decline() {}
    override fun turnOff() {}
}
