package com.garromex.app.companion.ui

import com.garromex.app.companion.data.ItemView
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.TmFit

// Background work behind the TM learners row: which party members fit the item's move.
private suspend fun xyTmLearnersFits(party: List<MonView>, item: ItemView): List<TmFit> =
  xyTmFits(party, item.itemId) { id -> XyDexNow.load(id) }
