package com.garromex.app.companion.ui

import com.garromex.app.companion.data.MonView

// The animated swap's data. boxMon / partyMon are nullable: null means
// that side is an empty slot.
class BoxSwapAnim(
    val boxMon: MonView?,   // null = empty box slot
    val partyMon: MonView?, // null = empty party slot
    val boxName: String,
    val message: String,
)
