package com.garromex.app.companion

/** Battery level in percent and whether it is charging. */
data class BatteryStatus(val percent: Int, val charging: Boolean)
