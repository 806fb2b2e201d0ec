package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.PokedexTables
import com.garromex.app.companion.data.withMovesVs

@Composable
private fun DoubleBattleFocus(
    ownParty: List<MonView>,
    foeParty: List<MonView>,
    initialIndex: Int,
    isFoe: Boolean,
    onBack: (() -> Unit)?,
    tables: PokedexTables,
) {
    val pickerMetrics = rememberGbaTextMetrics(tight = false)
    val labelMetrics = rememberGbaTextMetrics(1f, tight = false)
    // ownParty must be non-empty: coerceIn throws when lastIndex is -1. An out-of-range start such
    // as 9 in a party of 3 becomes 2.
    val startIndex = initialIndex.coerceIn(0, ownParty.lastIndex)
    // Selection and expansion reset whenever the requested start index changes.
    var selectedIndex by key(startIndex) { remember { mutableStateOf(startIndex) } }
    var expanded by key(startIndex) { remember { mutableStateOf(false) } }
    // Not keyed on startIndex, so the chosen foe slot stays put when the own-side start changes.
    var foeSlot by remember { mutableStateOf(0) }

    // Prefer the chosen foe while it can still fight, else the first foe with HP left,
    // else the chosen slot clamped into range.
    val foeIndex = foeSlot.takeIf { (foeParty.getOrNull(it)?.hp ?: 0) > 0 }
        ?: foeParty.indexOfFirst { it.hp > 0 }.takeIf { it >= 0 }
        ?: foeSlot.coerceIn(0, foeParty.lastIndex)
    // foeParty must be non-empty: the clamp above throws and this lookup fails when it is empty.
    val foe = foeParty[foeIndex]
    // If the party shrinks below the selected index, this falls back to the start index instead of
    // failing.
    val own = ownParty.getOrNull(selectedIndex) ?: ownParty[startIndex]
    // Move matchups are recomputed only when the paired mons change, not on every recomposition.
    val ownVsFoe = remember(own, foe) { own.withMovesVs(foe) }
    val foeVsParty = remember(foe, ownParty) { foe.withMovesVs(ownParty) }

    if (onBack != null) {
        CompanionBackHandler(onBack = onBack)
    }

    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The list and the picker share one expanded flag, so toggling either one updates both.
        OptionListWindow(
            pickerMetrics,
            Modifier.weight(1f).fillMaxHeight(),
            OptionColors.titleFill,
        ) {
            OptionListBody(
                content = optionListContent(
                    foeVsParty,
                    ownParty,
                    isFoe,
                    tables,
                    pickerMetrics,
                    labelMetrics,
                    labelMon = ownVsFoe,
                ),
                expanded = expanded,
                onExpandedChange = { expanded = it },
            )
        }
        Column(
            modifier = Modifier.width(navButtonSize).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The picker receives this box's maxHeight to size itself within the space left above
            // the back button.
            BoxWithConstraints(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.TopCenter,
            ) {
                DoubleBattlePicker(
                    metrics = labelMetrics,
                    ownParty = ownParty,
                    foeParty = foeParty,
                    selectedIndex = selectedIndex,
                    onSelect = { selectedIndex = it },
                    expanded = expanded,
                    onExpandedChange = { expanded = it },
                    foeIndex = foeIndex,
                    onFoeSelect = { foeSlot = it },
                    maxHeight = maxHeight,
                )
            }
            if (onBack != null) {
                BackNavButton(onBack)
            }
        }
    }
}
