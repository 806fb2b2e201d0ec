package com.garromex.app.companion

import com.garromex.app.companion.data.WildPin

/** One selectable pin control. */
data class PinControl(val method: WildPin.Method, val species: Int, val pinned: Boolean, val blocked: String?)
