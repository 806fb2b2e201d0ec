/*
 * Lets co-op settings detach a CoopGameShutdown by calling its detachAfterEndpointStop.
 */
package com.garromex.app

import com.garromex.app.companion.coop.CoopGameShutdown

internal fun CoopGameShutdown.coopSettingsDetach() {
    detachAfterEndpointStop()
}
