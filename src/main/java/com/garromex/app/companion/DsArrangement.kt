package com.garromex.app.companion

/** Where a layout puts the top screen and the touch screen; [touch] is null when the layout shows none. */
data class DsArrangement(val top: DsBox, val touch: DsBox?)
