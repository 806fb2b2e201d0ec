package com.garromex.app.companion

import kotlinx.coroutines.flow.MutableStateFlow

/** The device's battery status, null until known. */
object DeviceBattery {
    /**
     * Collectors of a StateFlow get the current value first, so they must handle null.
     */
    val status = MutableStateFlow<BatteryStatus?>(null)
}
