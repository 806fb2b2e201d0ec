package com.garromex.app.companion.coop

/** Disabled LAN adapter for companion builds without real LAN co-op transport. */
object NoCoopLan : CoopLan {
    /**
     * Does nothing, so the listener never receives any callback.
     */
    override fun start(
        self: CoopPeerId,
        port: Int,
        userData: String?,
        listener: CoopLan.Listener,
    ) = Unit

    override fun setUserData(userData: String?) = Unit

    override fun stop() = Unit
}
