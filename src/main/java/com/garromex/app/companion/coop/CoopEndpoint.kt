/*
 * Pairs a co-op address with an interface index that defaults to zero.
 */
package com.garromex.app.companion.coop

data class CoopEndpoint(val address: CoopAddress, val interfaceIndex: Int = 0)
