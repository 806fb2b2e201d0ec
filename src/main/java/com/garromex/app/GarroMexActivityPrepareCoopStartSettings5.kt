package com.garromex.app

import com.garromex.app.companion.coop.CoopGameShutdown

private fun CoopGameShutdown.prepareCoopStartSettings5() {
    // Thin wrapper; nothing from detachAfterEndpointStop is returned to the caller.
    detachAfterEndpointStop()
}
