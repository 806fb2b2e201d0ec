/*
 * Draws one row of a lazy pick list from parallel lists: the entry's name, plus an icon and a
 * trailing note when those lists hold one at the same index. Selection lives in the shared
 * QuickMenuState, because the row compares its index with state.pickIndex and sends taps to
 * state.tapPick. Every size is a multiple of u.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.garromex.app.companion.data.spriteAsset
import com.garromex.app.companion.ui.theme.gbaFocusRing

class PickListItem(
    private val items: List<String>,
    private val state: QuickMenuState,
    private val u: Float,
    private val icons: List<Int?>?,
    private val m: GbaTextMetrics,
    private val notes: List<String?>?,
) {
    @Composable
    operator fun invoke(
        itemsIndexedScope: LazyItemScope,
        i: Int,
    ) {
        val name = items[i]
        // Selection is worked out again on each recomposition from state.pickIndex, not stored per
        // row.
        val selected = i == state.pickIndex
        Row(
            Modifier
                .fillMaxWidth()
                .background(if (selected) Ink.text.copy(alpha = 0.18f) else Color.Transparent)
                .gbaFocusRing(
                    focused = selected, shape = PixelRoundedShape((u * 2).dp),
                )
                .soundClickable { state.tapPick(i) }
                .padding(horizontal = (u * 6).dp, vertical = (u * 3).dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy((u * 3).dp),
        ) {
            // getOrNull covers both a null icons list and one shorter than items, and each case
            // gives a text-only row.
            val icon = icons?.getOrNull(i)
            if (icon == null) {
                // no icon for this entry — keep the text-only row
            } else {
                ItemIcon(spriteAsset("items", icon), (u * 16).dp)
            }
            GbaText(
                text = name, color = Ink.text, shadow = Ink.shadow,
                metrics = m,
                modifier = Modifier.weight(1f),
            )
            val note = notes?.getOrNull(i)
            if (note == null) { } else {
                GbaText(
                    text = note, color = Ink.muted, shadow = Ink.shadow,
                    metrics = rememberGbaTextMetrics(0.75f),
                )
            }
        }
    }
}
