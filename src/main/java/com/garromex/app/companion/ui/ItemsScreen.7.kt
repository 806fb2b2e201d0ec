package com.garromex.app.companion.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.garromex.app.companion.data.ItemView
import com.garromex.app.companion.data.OriginHeartGold
import com.garromex.app.companion.data.lookupMove
import com.garromex.app.companion.data.originHeartGold
import com.garromex.app.companion.data.tmMovesHeartGold

// Grid cell drawing a single bag entry of the HG/SS bag.
@Composable
private fun hgssBagItem(hgssGroup: List<ItemView>, bagPockets: List<String>, palette: BagPalette, gbaMetrics: GbaTextMetrics, vector: GbaTextMetrics, origin: String?, selected: Set<Int>, hgssActionMask: (Int) -> Boolean, onApply: (ItemView, String) -> Unit, itemsIn: LazyGridItemScope, index: Int) {
                        val i = hgssGroup[index]
                        val pocket = bagPockets[index]
                        val isE = pocket == origin
                        val isT = i.itemId in selected
                        val mask = hgssActionMask(i.itemId)
                        // With a null origin no pocket matches, so only the first cell gets this
                        // flag.
                        HgssItemCard(i, palette, gbaMetrics, vector, isE, isT, mask, origin == null && index == 0, { onApply(i, pocket) })
                    }

// Maps an item id to its machine move name, whether it is an HM, and the TM/HM number.
private fun hgssMachine(itemId: Int): Triple<String, Boolean, Int>? {
    if (originHeartGold) {
        return OriginHeartGold.machine(itemId)?.let { (moveId, isHm, number) ->
            Triple(lookupMove(moveId).name, isHm, number)
        }
    }
    // Ids below 328 or past the table fall outside the range and return null.
    val index = itemId - 328
    if (index >= 0 && index < tmMovesHeartGold.size) {
        // The first 92 slots from item 328 are TMs; the slots after them are HMs.
        val isHm = index >= 92
        // TM numbers start at 1 on item 328 (index 0); HM numbers restart at 1 after the 92 TMs,
        // so item 420 gives HM 1.
        return Triple(lookupMove(tmMovesHeartGold[index]).name, isHm, if (isHm) itemId - 419 else itemId - 327)
    }
    return null
}
