package com.garromex.app.companion.ui

import com.garromex.app.companion.data.save.MissingDex
import com.garromex.app.companion.data.save.TradeSide

/** The missing-dex entries and the trade sides they can come from. */
class MissingView(
    val entries: List<MissingDex.Entry>?,
    val sources: List<TradeSide>
)
