package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.times
import com.garromex.app.R
import com.garromex.app.companion.data.ItemView

/**
 * Order matters: a pocket's position here is the index given to setPocket.
 */
private val HGSS_POCKETS = listOf(
    R.string.items_pocket_items,
    R.string.items_pocket_key_items,
    R.string.items_pocket_pokeballs,
    R.string.items_pocket_tms_hms,
    R.string.items_pocket_berries,
)

/**
 * HGSS bag body: the pocket header, the item grid or the empty-state text,
 * the sort and PC buttons, and the bottom spacing.
 */
@Composable
private fun HgssBagBody(
    pockets: List<Int>,
    selectedPocket: Int?,
    onPocketSelected: (Int) -> Unit,
    bagItems: List<ItemView>,
    itemKeys: List<String>,
    emptyLabel: String,
    query: String,
    selectedIds: Set<Int>,
    canSelect: (Int) -> Boolean,
    palette: BagPalette,
    metrics: GbaTextMetrics,
    sortLabel: String,
    onSort: () -> Unit,
    onPc: (() -> Unit)?,
    bottomSpacing: Dp,
    state: HgssBagState,
    onItemClick: (ItemView, String) -> Unit,
) {
    val unit = metrics.u
    val smallMetrics = rememberGbaTextMetrics(scale = 0.8f)
    val density = LocalDensity.current
    // Keep the bag state's pocket in step with the selected pocket, if it is a known one.
    val pocketIndex = HGSS_POCKETS.indexOf(selectedPocket)
    // SideEffect runs only after a composition commits, so the state is never changed
    // mid-composition. indexOf gives -1 for a null or unlisted pocket, which leaves the state
    // alone.
    SideEffect {
        if (pocketIndex >= 0) {
            state.setPocket(pocketIndex)
        }
    }
    // Keyed on state, so a replaced or departing state object is cleared once when this body
    // leaves composition.
    DisposableEffect(state) { onDispose { state.clear() } }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            HgssPocketHeaderRow(
                labels = pockets,
                state = state,
                selectedPocket = selectedPocket,
                onPocketSelected = onPocketSelected,
                unit = unit,
                density = density,
                palette = palette,
                metrics = metrics,
            )
        }
        if (bagItems.isEmpty()) {
            GbaText(
                emptyLabel,
                palette.text,
                palette.textShadow,
                metrics,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 8 * unit, top = 4 * unit),
            )
        } else {
            // weight(1f) takes the leftover height, keeping the button row and bottom spacer at
            // the bottom. The empty-state text does the same.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(4 * unit),
                horizontalArrangement = Arrangement.spacedBy(4 * unit),
            ) {
                // Each key comes from itemKeys at the same index, so itemKeys must be at least as
                // long as bagItems and hold no duplicates. Compose lazy grids reject repeated
                // keys.
                items(bagItems.size, { itemKeys[it] }) { index ->
                    hgssBagItem(bagItems, itemKeys, palette, metrics, smallMetrics, query, selectedIds, canSelect, onItemClick, index)
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(top = 4 * unit),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SortButton(sortLabel, palette, smallMetrics, 64 * unit, onSort)
            // Pushes the PC button to the far end of the row.
            Spacer(Modifier.weight(1f))
            // With no PC handler, the PC button is left out entirely.
            if (onPc != null) {
                PcButton(palette, smallMetrics, unit * 34, onClick = onPc)
            }
        }
        Spacer(Modifier.height(bottomSpacing))
    }
}
