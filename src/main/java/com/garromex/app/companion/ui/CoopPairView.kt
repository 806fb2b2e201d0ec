/*
 * Holds one immutable state of the pairing screen and derives from it the invite link and the tabs
 * offered, which leave out NEARBY when relay-only.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.coop.CoopInvite
import com.garromex.app.companion.coop.CoopLobby
import com.garromex.app.companion.coop.CoopPairing

class CoopPairView(
    val choices: List<CoopSaveChoice>? = null,
    val picked: CoopSaveChoice? = null,
    val step: CoopPairing.Step = CoopPairing.Step.Inviting(null, emptyList()),
    val relayOnly: Boolean = false,
    val wifi: String? = null,
    val rooms: CoopRoomsUi = CoopRoomsUi(false, CoopLobby.State()),
    val joinError: String? = null,
    val nearbyError: String? = null,
    val tab: CoopPairTab = CoopPairTab.ROOM,
) {
    val link: String? get() {
        val t = (step as? CoopPairing.Step.Inviting)?.ticket ?: return null
        // Any exception from building the link becomes null, so reading link never throws.
        return runCatching { CoopInvite.link(t) }.getOrNull()
    }

    val tabs: List<CoopPairTab> get() = if (relayOnly) listOf(CoopPairTab.ROOM, CoopPairTab.JOIN) else CoopPairTab.entries
}
