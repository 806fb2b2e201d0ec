package com.garromex.app.companion.data

/** How one move fares against one [foe]: the effectiveness [label] and its percentage ([pct], 100 = neutral). */
data class MoveVsFoe(val foe: String, val label: String, val pct: Int)
