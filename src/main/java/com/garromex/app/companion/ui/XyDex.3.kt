package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.garromex.app.companion.data.DexSort
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun isLetterMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setLetterMenuOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }

private fun isFilterMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setFilterMenuOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }

private fun isTypeMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setTypeMenuOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }

private fun isSortMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setSortMenuOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }

private fun xyDexRows(state: MutableState<List<Any>>): List<Any> = state.value

@Composable
private fun xyDexTabList(listState: LazyListState, rows: List<XyDexRow>, titleMetrics: GbaTextMetrics, uiState: XyDexUiState, unit: Float, entryMetrics: GbaTextMetrics) {
    LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
        // Rows are keyed by species, so item state follows a species across filter and sort
        // changes. A species must not appear twice in rows, because Compose rejects duplicate
        // keys.
        itemsIndexed(rows, key = { _, row -> row.species }) { index, row ->
            xyDexTabItem(rows, index, row, titleMetrics, uiState, unit, entryMetrics)
        }
    }
}

/** Applies a menu selection: dismiss the menu, take the value, and restart the list at the first
 *  row. */
private fun onFilterSelected(uiState: XyDexUiState, filterMenuOpen: MutableState<Boolean>, filter: XyDexFilter) {
    setFilterMenuOpen(filterMenuOpen, false)
    uiState.filter = filter
    uiState.firstRow = 0
}

/**
 * This follows the same order as onFilterSelected, with a new type also restarting the list at the
 * first row.
 */
private fun onTypeSelected(uiState: XyDexUiState, typeMenuOpen: MutableState<Boolean>, type: String?) {
    setTypeMenuOpen(typeMenuOpen, false)
    uiState.type = type
    uiState.firstRow = 0
}

private fun onLetterSelected(uiState: XyDexUiState, letterMenuOpen: MutableState<Boolean>, letter: Char?) {
    setLetterMenuOpen(letterMenuOpen, false)
    uiState.letter = letter
    uiState.firstRow = 0
}

private fun onSortSelected(uiState: XyDexUiState, sortMenuOpen: MutableState<Boolean>, sort: DexSort) {
    setSortMenuOpen(sortMenuOpen, false)
    uiState.sort = sort
    uiState.firstRow = 0
}

/**
 * The detail view of one dex row: a title window with the padded number and name, and a list
 * window below it holding the entry's details.
 */
@Composable private fun XyDexEntry(row: XyDexRow, onBack: () -> Unit, modifier: Modifier) {
    val metrics = rememberGbaTextMetrics()
    val entryMetrics = rememberGbaTextMetrics(1f)
    val u = metrics.u
    // This map is rebuilt on every recomposition. If species repeat, associateBy keeps the last
    // row for each one.
    val byNumber = XyDexNow.rows.associateBy { it.species }
    // Start from the cached detail and load it off the main thread when it is missing;
    // keyed on the species.
    val detail = produceState(XyDexNow.cached(row.species), row.species) {
        // The load runs only on a cache miss. A new species restarts produceState and its initial
        // value comes from the cache again, so a cached entry shows without a loading pass.
        if (value == null) value = withContext(Dispatchers.Default) { xyDexEntryDetail(row) }
    }
    Column(modifier = modifier.testTag("xy-dex-entry"), verticalArrangement = Arrangement.spacedBy(2 * u)) {
        // The number is zero-padded to three digits, so 7 becomes "007" while 151 and 1000 stay
        // unchanged.
        OptionTitleWindow(row.number.toString().padStart(3, '0') + "  " + row.name, metrics, onBack = onBack)
        OptionListWindow(metrics, Modifier.fillMaxWidth().weight(1f)) {
            XyDexEntryBody(u, entryMetrics, metrics, row, detail, byNumber)
        }
    }
}
