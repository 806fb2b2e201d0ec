package com.garromex.app

import com.garromex.app.companion.coop.CoopPair
import com.garromex.app.companion.ui.CoopSaveChoice

/**
 * Host-side services the co-op pairing flow calls into.
 */
interface CoopPairingHost {
    /** The built-in relay address. */
    val defaultRelay: String

    /** Fetches an invite from [address]; [result] gets the invite text or the failure. */
    fun fetchInvite(address: String, result: (Result<String>) -> Unit)

    /** Copies [link] to the clipboard. */
    fun copyLink(link: String)

    /** Shares [link] through the system chooser. */
    fun shareLink(link: String)

    /** The save choices offered for [pairs]. */
    fun saveChoices(pairs: List<CoopPair>): List<CoopSaveChoice>

    /** Starts an address host: [link] supplies the link to serve, [address] receives the address. */
    fun startAddressHost(link: () -> String?, address: (String?) -> Unit)

    /** Stops the address host. */
    fun stopAddressHost()

    /** The relay address set by the user, if any. */
    var relayOverride: String?

    /** Whether this build connects through the relay only. */
    val relayOnly: Boolean
}
