package com.garromex.app

import com.garromex.app.companion.coop.CoopGameShutdown

internal fun CoopGameShutdown.prepareCoopStartSettings5() {
    // Thin wrapper; nothing from detachAfterEndpointStop is returned to the caller.
    detachAfterEndpointStop()
}
