package com.garromex.app.companion.data.save

/** Address of a PC box slot. */
data class BoxSlot(val box: Int, val slot: Int)
