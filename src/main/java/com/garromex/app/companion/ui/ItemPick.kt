package com.garromex.app.companion.ui

import com.garromex.app.companion.data.ItemView
import com.garromex.app.companion.data.PartyTarget

/**
 * Item picked for a bag/give detail, with the party [targets] it applies to.
 */
data class ItemPick(
    val item: ItemView,
    val give: Boolean,
    val targets: List<PartyTarget>,
    val move: Int = 0,
)
