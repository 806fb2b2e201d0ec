package com.garromex.app.companion.ui

import com.garromex.app.companion.coop.CoopLobby

/** The rooms state: whether rooms are available at all, and the lobby's own state. */
class CoopRoomsUi(
    val available: Boolean,
    val lobby: CoopLobby.State,
)
