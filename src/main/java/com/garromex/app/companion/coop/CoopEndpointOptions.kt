/*
 * Bundles a nullable relay value with the relayOnly flag as immutable data.
 */
package com.garromex.app.companion.coop

data class CoopEndpointOptions(val relay: String?, val relayOnly: Boolean)
