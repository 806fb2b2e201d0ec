package com.garromex.app.companion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.garromex.app.companion.data.typeLabel
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

// The XyDex tab: the header, the filter, type, name and sort menus and the list of entries.
@Composable
fun XyDexTab(
    ui: XyDexUiState,
    modifier: Modifier = Modifier,
    held: Set<Int>? = null,
) {
    val rows = XyDexNow.rows
    // The list is recomputed when the rows, any filter value or the held set changes.
    val shown =
        remember(rows, ui.filter, ui.type, ui.sort, held, ui.letter) {
            xyDexList(rows, ui.filter, ui.type, ui.sort, held, ui.letter)
        }
    var typeOpen by remember { mutableStateOf(false) }
    var filterOpen by remember { mutableStateOf(false) }
    var sortOpen by remember { mutableStateOf(false) }
    var letterOpen by remember { mutableStateOf(false) }
    // The available orders depend only on the rows, not on the current filter.
    val sorts = remember(rows) { xyDexSorts(rows) }

    // If the stored species is not among the rows, this is null and the list is shown instead.
    val open = ui.open?.let { id -> rows.firstOrNull { it.species == id } }
    if (open != null) {
        CompanionBackHandler { ui.open = null }
        XyDexEntry(
            row = open,
            onBack = { ui.open = null },
            modifier = modifier,
        )
        // Returning here drops the list state and the filter pair below from composition, so
        // coming back rebuilds them from ui.firstRow and the current filter.
        return
    }

    // The title and the list use the default metrics; the menu buttons use scale 1.
    val menu = rememberGbaTextMetrics()
    val controls = rememberGbaTextMetrics(1f)
    val u = menu.u

    // The first visible row is kept in the UI state so it survives opening an entry.
    val listState = rememberLazyListState(ui.firstRow)
    // This reruns on every change of the first visible index.
    LaunchedEffect(listState.firstVisibleItemIndex) {
        ui.firstRow = listState.firstVisibleItemIndex
    }
    // Scroll back to the top only when the filter actually changes, so a restored
    // first row is kept.
    val shownFilter = remember { mutableStateOf(Triple(ui.filter, ui.type, ui.sort) to ui.letter) }
    LaunchedEffect(ui.filter, ui.type, ui.sort, ui.letter) {
        val current = Triple(ui.filter, ui.type, ui.sort) to ui.letter
        // On the first run the stored pair equals the current one, so a restored first row is not
        // reset to 0.
        if (shownFilter.value != current) {
            shownFilter.value = current
            listState.scrollToItem(0)
        }
    }

    Column(
        modifier = modifier.testTag("xy-dex"),
        verticalArrangement = Arrangement.spacedBy(u * 2),
        horizontalAlignment = Alignment.Start,
    ) {
        // Title window with the caught / seen counts.
        val caught = rows.count { it.caught }
        // Both counts cover every row, not just the filtered ones, so the title stays the same
        // while filtering.
        val seen = rows.count { it.seen }
        OptionTitleWindow(
            title = tr("POKéDEX"),
            metrics = menu,
            template = "$caught / $seen",
        )

        // Menu buttons in a horizontally scrolling row.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(u * 2, Alignment.End),
        ) {
            // HELD falls back to ALL when no held set is given.
            val showValue =
                (ui.filter.takeIf { it != XyDexFilter.HELD || held != null } ?: XyDexFilter.ALL).label
            OptionButton(
                label = "${tr("SHOW")}: ${tr(showValue)}",
                metrics = controls, onClick = { filterOpen = true },
            )
            OptionButton(
                label = "${tr("TYPE")}: ${ui.type?.let { typeLabel(it) } ?: tr("ALL")}",
                metrics = controls, onClick = { typeOpen = true },
            )
            OptionButton(
                label = "${tr("NAME")}: ${ui.letter?.toString() ?: tr("ALL")}",
                metrics = controls, onClick = { letterOpen = true },
            )
            // The SORT button is offered only when more than one order is available.
            if (sorts.size > 1) {
                OptionButton(
                    label = "${tr("SORT")}: ${tr(ui.sort.label)}",
                    metrics = controls, onClick = { sortOpen = true },
                )
            }
        }

        OptionListWindow(
            metrics = menu,
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
            LazyColumn(state = listState) {
                // Species must be unique within shown, since the lazy list rejects duplicate keys.
                // Keying by species also keeps row identity when the filter or sort reorders the
                // list.
                items(shown, key = { it.species }) { row ->
                    Row(
                        modifier =
                            Modifier.fillMaxWidth()
                                .clickable { ui.open = row.species }
                                .padding(all = u / 2),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        OptionTextEntry(
                            "${dexNumber(row.dex)} ${row.displayName}", menu,
                            modifier = Modifier.weight(1f),
                        )
                        if (row.caught) {
                            OptionTextEntry("M", controls)
                        }
                    }
                }
            }
        }
    }

    if (filterOpen) {
        OptionSelector(
            title = tk("SHOW"),
            items = XyDexFilter.entries.filter { !(it == XyDexFilter.HELD && held == null) },
            selected = ui.filter.takeIf { !(it == XyDexFilter.HELD && held == null) } ?: XyDexFilter.ALL,
            label = { it.label },
            metrics = menu,
            onPick = { ui.filter = it; filterOpen = false },
            onDismiss = { filterOpen = false },
        )
    }
    if (typeOpen) {
        // The leading null is the ALL choice, and picking it clears the type filter.
        val types = listOf<String?>(null) + xyDexTypes(rows)
        OptionSelector(
            title = tr("TYPE"),
            items = types,
            selected = ui.type,
            label = { it?.let { t -> typeLabel(t) } ?: tr("ALL") },
            metrics = menu,
            onPick = { ui.type = it; typeOpen = false },
            onDismiss = { typeOpen = false },
        )
    }
    if (letterOpen) {
        // The leading null is the ALL choice, and picking it clears the letter filter.
        val letters = listOf<Char?>(null) + xyDexLetters(rows)
        OptionSelector(
            title = tr("NAME"),
            items = letters,
            selected = ui.letter,
            label = { it?.toString() ?: tr("ALL") },
            metrics = menu,
            onPick = { ui.letter = it; letterOpen = false },
            onDismiss = { letterOpen = false },
        )
    }
    if (sortOpen) {
        OptionSelector(
            title = tr("SORT"),
            items = sorts,
            selected = ui.sort,
            label = { tr(it.label) },
            metrics = menu,
            onPick = { ui.sort = it; sortOpen = false },
            onDismiss = { sortOpen = false },
        )
    }
}
