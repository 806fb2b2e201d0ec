/*
 * Builds the XY companion's dex, guide and learn screens in Compose, plus the pure helpers that
 * feed them. xyDexList, xyDexLetters, xyDexTypes and xyDexSorts turn XyDexNow.rows into the
 * visible rows and the menu choices. XyDexTab reads and writes the filter, type, letter, sort,
 * open entry and first visible row on a shared XyDexUiState, and it shows XyDexEntry instead of
 * the list while an entry is open. The entry, guide and learn sections start from XyDexNow.cached
 * and fill in from XyDexNow.load on Dispatchers.Default through produceState. Spoilers decides
 * which names and moves are masked, and tapping a masked row calls Spoilers.reveal with its key.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.data.DexSort
import androidx.compose.ui.unit.times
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.produceState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.Spoilers
import kotlin.collections.listOf
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.TmFit
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Box

/**
 * The rows a dex screen shows: [all] narrowed by [filter], [type], [letter] and, under the
 * HELD filter only, [held].
 *
 * Type and letter matches count only for seen rows. When [sort] names a stat, only seen rows
 * that carry that stat are kept, ordered by it highest first and then by number; otherwise
 * the rows keep their original order.
 */
fun xyDexList(
    all: List<XyDexRow>,
    filter: XyDexFilter,
    type: String?,
    sort: DexSort,
    held: Set<Int>? = null,
    letter: Char? = null,
): List<XyDexRow> {
    // sort.stat is an index into each row's stats list, or null when the sort is by number. With
    // index 5, a row with six stats is kept and a row with an empty stats list is dropped.
    val stat = sort.stat
    // Every condition must hold. Each type, letter and stat test also needs row.seen, so choosing
    // any of them hides all unseen rows. A null held set leaves the HELD filter with nothing to
    // narrow beyond filter.shows.
    val rows =
        all.filter { row ->
            filter.shows(row) &&
                (filter != XyDexFilter.HELD || held == null || row.species in held) &&
                (type == null || row.seen && type in row.types) &&
                (letter == null || row.seen && xyInitial(row.name) == letter) &&
                (stat == null || row.seen && stat < row.stats.size)
        }
    // Highest stat first, with ties broken by ascending number. For example, rows (no 3, 80), (no
    // 1, 80) and (no 2, 100) come out as 2, 1, 3.
    return if (stat != null) {
        // Indexing is in range because the filter above already required stat < stats.size.
        rows.sortedWith(compareByDescending<XyDexRow> { it.stats[stat] }.thenBy { it.number })
    } else {
        // With no stat, the filtered rows keep the order of all.
        rows
    }
}

/**
 * The initial a row is grouped by: the first letter or digit of [name], upper-cased, or null
 * when the name has none. Leading punctuation is skipped.
 */
fun xyInitial(name: String): Char? = name.firstOrNull { it.isLetterOrDigit() }?.uppercaseChar()

/**
 * The letters the name list can group under: the distinct initials of seen rows, sorted.
 */
fun xyDexLetters(all: List<XyDexRow>): List<Char> =
    all.filter { it.seen }.mapNotNull { row -> xyInitial(row.name) }.distinct().sorted()

/**
 * The types the type filter can offer: every type a seen row carries, once each, in the
 * order the rows list them.
 */
fun xyDexTypes(all: List<XyDexRow>): List<String> =
    all.filter { it.seen }.flatMap { it.types }.distinct()

/**
 * The sort options a list gets: the full set when any row carries at least six stats,
 * otherwise sorting by number only.
 */
fun xyDexSorts(all: List<XyDexRow>): List<DexSort> =
    if (all.any { it.stats.size >= 6 }) DexSort.offered(false) else listOf(DexSort.NUMBER)

// The XyDex tab: the header, the filter, type, name and sort menus and the list of entries.
@Composable
fun XyDexTab(
    ui: XyDexUiState,
    modifier: Modifier = Modifier,
    held: Set<Int>? = null,
) {
    // The rows are read again on each recomposition, so a new list from XyDexNow flows into every
    // remember keyed on rows below.
    val rows = XyDexNow.rows
    // Keyed on every input of xyDexList, so the filtered list is rebuilt only when one of them
    // changes and is otherwise reused.
    val shown =
        remember(rows, ui.filter, ui.type, ui.sort, held, ui.letter) {
            xyDexList(rows, ui.filter, ui.type, ui.sort, held, ui.letter)
        }
    // Each menu has its own local open flag. The selectors at the end of this function are shown
    // while their flag is true and clear it on pick or dismiss.
    var typeOpen by remember { mutableStateOf(false) }
    var filterOpen by remember { mutableStateOf(false) }
    var sortOpen by remember { mutableStateOf(false) }
    var letterOpen by remember { mutableStateOf(false) }
    // The sort choices depend only on the rows, so they are rebuilt when the row list changes.
    val sorts = remember(rows) { xyDexSorts(rows) }

    // ui.open holds a species id. If no current row has that species, open is null and the list is
    // shown even though ui.open stays set.
    val open = ui.open?.let { id -> rows.firstOrNull { it.species == id } }
    // The entry replaces the whole tab. Both the system back handler and the entry's own back
    // action clear ui.open, which brings the list back on the next recomposition.
    if (open != null) {
        CompanionBackHandler { ui.open = null }
        XyDexEntry(
            row = open,
            onBack = { ui.open = null },
            modifier = modifier,
        )
        // The early return means the list, the buttons and the selectors are not composed while an
        // entry is shown.
        return
    }

    // The title and the list use the default metrics; the menu buttons use scale 1.
    val menu = rememberGbaTextMetrics()
    val controls = rememberGbaTextMetrics(1f)
    // u is the base spacing unit taken from the default metrics. Every gap and padding in the list
    // scales with it.
    val u = menu.u

    // The first visible row is kept in the UI state so it survives opening an entry.
    val listState = rememberLazyListState(ui.firstRow)
    // The effect is keyed on the index, so it runs again each time the first visible row changes
    // and copies it into ui.firstRow. The list state above is built from that value when the list
    // composes again.
    LaunchedEffect(listState.firstVisibleItemIndex) {
        ui.firstRow = listState.firstVisibleItemIndex
    }
    // Scroll back to the top only when the filter actually changes, so a restored
    // first row is kept.
    val shownFilter = remember { mutableStateOf(Triple(ui.filter, ui.type, ui.sort) to ui.letter) }
    // The pair recorded in shownFilter is created when this part composes, for example again after
    // an entry closes. The first run therefore sees equal values and leaves a restored scroll
    // position alone, and only a later change of filter, type, sort or letter scrolls to the top.
    LaunchedEffect(ui.filter, ui.type, ui.sort, ui.letter) {
        val current = Triple(ui.filter, ui.type, ui.sort) to ui.letter
        if (shownFilter.value != current) {
            shownFilter.value = current
            // scrollToItem suspends and runs in the effect's coroutine. If the keys change again
            // before it finishes, the effect is cancelled and restarted.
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
        val seen = rows.count { it.seen }
        OptionTitleWindow(
            title = tr("POKéDEX"),
            metrics = menu,
            title2 = "$caught / $seen",
        )

        // Menu buttons in a horizontally scrolling row.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(u * 2, Alignment.End),
        ) {
            // HELD falls back to ALL when no held set is given.
            val showValue =
                (ui.filter.takeIf { it != XyDexFilter.HELD || held != null } ?: XyDexFilter.ALL).label
            // Tapping the button only sets the flag; the matching selector is drawn after the
            // column.
            OptionButton(
                label = "${tr("SHOW")}: ${tr(showValue)}",
                metrics = controls, onClick = { filterOpen = true },
            )
            // A null type reads as ALL; otherwise the type goes through typeLabel for display.
            OptionButton(
                label = "${tr("TYPE")}: ${ui.type?.let { typeLabel(it) } ?: tr("ALL")}",
                metrics = controls, onClick = { typeOpen = true },
            )
            // A null letter reads as ALL; otherwise the single initial is shown.
            OptionButton(
                label = "${tr("NAME")}: ${ui.letter?.toString() ?: tr("ALL")}",
                metrics = controls, onClick = { letterOpen = true },
            )
            // The SORT button is offered only when more than one order is available.
            if (sorts.size > 1) {
                // The label is translated from the current sort's label key.
                OptionButton(
                    label = "${tr("SORT")}: ${tr(ui.sort.label)}",
                    metrics = controls, onClick = { sortOpen = true },
                )
            }
        }

        // weight(1f) gives the list window the height left over after the title and the button
        // row.
        OptionListWindow(
            metrics = menu,
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
            // The LazyColumn shares listState with the two effects above, so scrolling is both
            // recorded and reset through this one state.
            LazyColumn(state = listState) {
                // LazyColumn needs unique keys, so each species may appear only once in shown.
                // Keying by species keeps each item's identity stable while the filter changes.
                items(shown, key = { it.species }) { row ->
                    Row(
                        modifier =
                            Modifier.fillMaxWidth()
                                .clickable { ui.open = row.species }
                                .padding(all = u / 2),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The number is zero-padded to three digits: 7 becomes "007", while 151
                        // and 1000 are unchanged.
                        GbaText(
                            "${row.number.toString().padStart(3, '0')} ${row.name}", OptionColors.label, OptionColors.labelShadow, menu,
                            modifier = Modifier.weight(1f),
                        )
                        // Caught rows get a trailing "M" mark drawn at scale 1.
                        if (row.caught) {
                            GbaText("M", OptionColors.value, OptionColors.valueShadow, controls)
                        }
                    }
                }
            }
        }
    }

    // HELD is left out of the options when there is no held set, and the selected value falls back
    // to ALL in the same way as the button label.
    if (filterOpen) {
        OptionSelector(
            title = tk("SHOW"),
            options = XyDexFilter.entries.filter { !(it == XyDexFilter.HELD && held == null) },
            selected = ui.filter.takeIf { !(it == XyDexFilter.HELD && held == null) } ?: XyDexFilter.ALL,
            label = { it.label },
            m = menu,
            onPick = { ui.filter = it; filterOpen = false },
            onDismiss = { filterOpen = false },
        )
    }
    if (typeOpen) {
        // A leading null stands for ALL. For example, seen types FIRE and WATER give the options
        // [null, FIRE, WATER].
        val types = listOf<String?>(null) + xyDexTypes(rows)
        OptionSelector(
            title = tr("TYPE"),
            options = types,
            selected = ui.type,
            label = { it?.let { t -> typeLabel(t) } ?: tr("ALL") },
            m = menu,
            onPick = { ui.type = it; typeOpen = false },
            onDismiss = { typeOpen = false },
        )
    }
    if (letterOpen) {
        // The same pattern applies as for types: null first for ALL, then the sorted initials of
        // seen rows.
        val letters = listOf<Char?>(null) + xyDexLetters(rows)
        OptionSelector(
            title = tr("NAME"),
            options = letters,
            selected = ui.letter,
            label = { it?.toString() ?: tr("ALL") },
            m = menu,
            onPick = { ui.letter = it; letterOpen = false },
            onDismiss = { letterOpen = false },
        )
    }
    if (sortOpen) {
        // The options are the remembered sorts, so this selector offers the same set that decided
        // whether the SORT button appears.
        OptionSelector(
            title = tr("SORT"),
            options = sorts,
            selected = ui.sort,
            label = { tr(it.label) },
            m = menu,
            onPick = { ui.sort = it; sortOpen = false },
            onDismiss = { sortOpen = false },
        )
    }
}

/**
 * Each helper pair reads or writes the Boolean in one menu's MutableState. The selection handlers
 * below close their menu through the matching setter.
 */
private fun isLetterMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setLetterMenuOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }

private fun isFilterMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setFilterMenuOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }

private fun isTypeMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setTypeMenuOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }

private fun isSortMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setSortMenuOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }

/**
 * Returns the list currently held in the state.
 */
private fun xyDexRows(state: MutableState<List<Any>>): List<Any> = state.value

/**
 * Draws the given rows in a full-size lazy list keyed by species. For each row it builds an item
 * through XyDexTabItem and invokes the result with the item scope and the row's index.
 */
@Composable
private fun xyDexTabList(listState: LazyListState, rows: List<XyDexRow>, titleMetrics: GbaTextMetrics, uiState: XyDexUiState, unit: Float, entryMetrics: GbaTextMetrics) {
    LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
        itemsIndexed(rows, key = { _, row -> row.species }) { index, row ->
            XyDexTabItem(rows, titleMetrics, uiState, unit.dp, entryMetrics)(this, index)
        }
    }
}

/** Applies a menu selection: dismiss the menu, take the value, and restart the list at the first
 *  row. */
private fun onFilterSelected(uiState: XyDexUiState, filterMenuOpen: MutableState<Boolean>, filter: XyDexFilter) {
    setFilterMenuOpen(filterMenuOpen, false)
    uiState.filter = filter
    // Resetting firstRow means a list state built from ui.firstRow afterwards starts at the top.
    // rememberLazyListState reads its initial index only when it is first created.
    uiState.firstRow = 0
}

/**
 * Same order as onFilterSelected: close the type menu, store the type (null for ALL), then reset
 * the first row.
 */
private fun onTypeSelected(uiState: XyDexUiState, typeMenuOpen: MutableState<Boolean>, type: String?) {
    setTypeMenuOpen(typeMenuOpen, false)
    uiState.type = type
    uiState.firstRow = 0
}

/**
 * Same pattern for the name letter; null clears the letter filter.
 */
private fun onLetterSelected(uiState: XyDexUiState, letterMenuOpen: MutableState<Boolean>, letter: Char?) {
    setLetterMenuOpen(letterMenuOpen, false)
    uiState.letter = letter
    uiState.firstRow = 0
}

/**
 * Same pattern for the sort order.
 */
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
    // Default metrics are used for the title and headings; the scale-1 metrics are used for the
    // detail text.
    val metrics = rememberGbaTextMetrics()
    val entryMetrics = rememberGbaTextMetrics(1f)
    val u = metrics.u
    // The map from species to row is passed as marks, so evolution lines can check whether each
    // end is seen.
    val byNumber = XyDexNow.rows.associateBy { it.species }
    // Start from the cached detail and load it off the main thread when it is missing;
    // keyed on the species.
    val detail = produceState(XyDexNow.cached(row.species), row.species) {
        // The load runs only when nothing was cached. Until it returns, the content shows just the
        // icon and the type badges.
        if (value == null) value = withContext(Dispatchers.Default) { XyDexNow.load(row.species) }
    }
    Column(modifier = modifier.testTag("xy-dex-entry"), verticalArrangement = Arrangement.spacedBy(2 * u)) {
        // The title is the padded number, two spaces, then the name. The window's back action
        // calls onBack.
        OptionTitleWindow(row.number.toString().padStart(3, '0') + "  " + row.name, metrics, onBack = onBack)
        OptionListWindow(metrics, Modifier.fillMaxWidth().weight(1f)) {
            // u.value is passed as the dp scale. entryMetrics fills the titleMetrics parameter and
            // metrics fills bodyMetrics, in that order.
            xyDexEntryContent(u.value, entryMetrics, metrics, row, detail, byNumber)
        }
    }
}

// Detail panel of one Pokédex entry: the scrolling column of species icon, types,
// stats, abilities, evolutions, areas, moves and machines.
@Composable
private fun xyDexEntryContent(
    scale: Float,
    titleMetrics: GbaTextMetrics,
    bodyMetrics: GbaTextMetrics,
    row: XyDexRow,
    detailState: State<XyDexDetail?>,
    marks: Map<Int, XyDexRow>,
) {
    // The content scrolls on its own, with horizontal padding of three units and two units between
    // sections.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = (scale * 3).dp, vertical = 0.dp),
        verticalArrangement = Arrangement.spacedBy((scale * 2).dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy((scale * 3).dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The species icon is drawn at twice the body row height, beside one badge per type.
            SpeciesIcon(row.iconAsset, bodyMetrics.rowHeight * 2f)
            row.types.forEach { TypeBadge(it) }
        }
        // While the detail is null, the lambda returns here, so only the icon row is drawn.
        val detail = detailState.value ?: return@Column
        detail.category?.let {
            GbaText(it, OptionColors.value, OptionColors.valueShadow, titleMetrics)
        }
        // The height and weight row is drawn only when at least one of the two is present; each
        // value keeps its own label.
        if (detail.height != null || detail.weight != null) {
            Row(horizontalArrangement = Arrangement.spacedBy((scale * 8).dp),
                verticalAlignment = Alignment.Top) {
                detail.height?.let {
                    GbaText("${tr("HT")} $it", OptionColors.label, OptionColors.labelShadow, titleMetrics)
                }
                detail.weight?.let {
                    GbaText("${tr("WT")} $it", OptionColors.label, OptionColors.labelShadow, titleMetrics)
                }
            }
        }
        // The flavour text spans the full width and is cut off at six lines.
        detail.text?.let {
            GbaText(it, OptionColors.label, OptionColors.labelShadow, titleMetrics,
                Modifier.fillMaxWidth(), maxLines = 6)
        }
        Heading(tr("ABILITY"), titleMetrics)
        detail.abilities.forEach { Fact(it, null, bodyMetrics) }
        // The hidden ability is listed after the regular ones, with a translated HIDDEN tag as its
        // value.
        detail.hiddenAbility?.let { Fact(it, tr("HIDDEN|ability"), bodyMetrics) }
        Heading(tr("STATS"), titleMetrics)
        // The names match stats by position: index 0 is HP and index 5 is SPEED.
        val statNames = listOf(tr("HP"), tr("ATTACK"), tr("DEFENSE"),
            tr("SP. ATK"), tr("SP. DEF"), tr("SPEED"))
        // Each stat is shown as a whole number, and the total below is the sum of the same list.
        detail.stats.forEachIndexed { n, v -> Fact(statNames[n], v.toInt().toString(), bodyMetrics) }
        Fact(tr("TOTAL"), detail.stats.sum().toString(), bodyMetrics)
        if (detail.evolutions.isNotEmpty()) {
            Heading(tr("EVOLVE"), titleMetrics)
            // Each end of an evolution is masked as "???" unless xyKnown allows it. The method is
            // shown only when the target is known; for example, a known source and an unknown
            // target read "A > ???" with value "???".
            detail.evolutions.forEach { evo ->
                val to = xyKnown(evo.toSpecies, marks)
                val from = xyKnown(evo.fromSpecies, marks)
                Fact(
                    "${if (from) evo.from else "???"} > ${if (to) evo.to else "???"}",
                    if (to) evo.how else "???",
                    bodyMetrics,
                )
            }
        }
        if (detail.areas.isNotEmpty()) {
            Heading(tr("AREA"), titleMetrics)
            detail.areas.forEach { Fact(it, null, bodyMetrics) }
        }
        if (detail.moves.isNotEmpty()) {
            Heading(tr("MOVES"), titleMetrics)
            // The level from Spoilers.knownLevel is passed to moveAhead for each move, which
            // decides whether that move is masked.
            val caught = Spoilers.knownLevel(row.species)
            detail.moves.forEach {
                if (Spoilers.moveAhead(row.species, it.level, it.move, caught)) {
                    // A masked move keeps its level visible and can be tapped to reveal it under
                    // the key from moveKey.
                    HiddenMove(it.level, Spoilers.moveKey(row.species, it.level, it.move),
                        bodyMetrics, titleMetrics)
                } else {
                    Row(Modifier.fillMaxWidth().height(bodyMetrics.rowHeight),
                        horizontalArrangement = Arrangement.spacedBy((scale * 3).dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // Moves at level 1 or below show "-"; the others show the translated "LV
                        // n". The 26-unit width matches the non-card width in MachineRow and
                        // HiddenMove, so the columns line up.
                        GbaText(if (it.level <= 1) "-" else tr("LV {0}", it.level),
                            OptionColors.value, OptionColors.valueShadow, titleMetrics,
                            Modifier.width((scale * 26).dp))
                        GbaText(it.name, OptionColors.label, OptionColors.labelShadow,
                            bodyMetrics, Modifier.weight(1f))
                        TypeBadge(it.type)
                    }
                }
            }
        }
        if (detail.machines.isNotEmpty()) {
            Heading(tr("TM / HM"), titleMetrics)
            detail.machines.forEach {
                // inCard is false, so the row uses OptionColors and the 26-unit label cell, like
                // the move rows above.
                MachineRow(it, bodyMetrics, titleMetrics, false)
            }
        }
    }
}

/** One machine row: its label, the move name and the move's type badge. */
@Composable
private fun MachineRow(
    m: XyDexMachine,
    metrics: GbaTextMetrics,
    labelMetrics: GbaTextMetrics,
    inCard: Boolean,
) {
    // The row has a fixed height of rowHeight. The label cell is 32 units wide in cards and 26
    // otherwise, matching HiddenMove so the label and move columns align.
    val u = metrics.u
    Row(
        modifier = Modifier.fillMaxWidth().height(metrics.rowHeight),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3 * u),
    ) {
        // The label is drawn with the value role so it reads
        // distinct from the move name; cards give it a wider cell.
        GbaText(
            m.label,
            if (inCard) optionLook.value else OptionColors.value,
            if (inCard) optionLook.valueShadow else OptionColors.valueShadow,
            labelMetrics,
            Modifier.width((if (inCard) 32 else 26) * u),
        )
        GbaText(
            m.name,
            if (inCard) optionLook.label else OptionColors.label,
            if (inCard) optionLook.labelShadow else OptionColors.labelShadow,
            metrics,
            Modifier.weight(1f),
        )
        // The badge sits after the name, which takes the remaining width through weight(1f).
        TypeBadge(m.type)
    }
}

/** The distinct evolutions leading out of each of the given [species]. */
fun xyPartyEvolutions(
    species: List<Int>,
    detail: (Int) -> XyDexDetail?,
): List<XyDexEvo> =
    species
        .flatMap { sp -> detail(sp)?.evolutions.orEmpty().filter { it.fromSpecies == sp } }
        .distinct()

/** The machines of [d] whose item is in the [bag] and whose move is not among
 *  the [known] move names.
 */
fun xyBagMachines(d: XyDexDetail, bag: Set<Int>, known: List<String>): List<XyDexMachine> =
    d.machines.filter { it.item in bag && it.name !in known }

/** Whether a species may be shown: always while spoilers aren't hidden or for a
 *  non-positive species, otherwise only once it is marked seen in [marks] or
 *  seen nationally.
 */
fun xyKnown(species: Int, marks: Map<Int, XyDexRow>): Boolean =
    !Spoilers.hiding || species <= 0 || marks[species]?.seen == true || Spoilers.seenNational(0, species, null)

/** A learnset row for a hidden move: the level is shown, the name is masked
 *  ("A NEW MOVE" in cards, "???" elsewhere). Tapping the row reveals [move].
 */
@Composable
private fun HiddenMove(level: Int, move: String, metrics: GbaTextMetrics, labelMetrics: GbaTextMetrics, inCard: Boolean = false) {
    val u = metrics.u
    // The whole row is the tap target, and a tap passes the move key to Spoilers.reveal.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(metrics.rowHeight)
            .soundClickable { Spoilers.reveal(move) },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3 * u),
    ) {
        // The level is always visible; only the name is masked.
        GbaText(
            tr("LV {0}", level),
            if (inCard) optionLook.value else OptionColors.value,
            if (inCard) optionLook.valueShadow else OptionColors.valueShadow,
            labelMetrics,
            Modifier.width((if (inCard) 32 else 26) * u),
        )
        GbaText(
            if (inCard) tr("A NEW MOVE") else "???",
            if (inCard) optionLook.label else OptionColors.label,
            if (inCard) optionLook.labelShadow else OptionColors.labelShadow,
            metrics,
            Modifier.weight(1f),
        )
    }
}

/**
 * Draws a section heading. The spacer adds two units above it on top of the parent column's own
 * spacing.
 */
@Composable
private fun Heading(text: String, metrics: GbaTextMetrics) {
    // Section header, spaced off the content above it.
    Spacer(Modifier.height(metrics.u * 2))
    GbaText(text, OptionColors.value, OptionColors.valueShadow, metrics)
}

@Composable
private fun Fact(label: String, value: String?, metrics: GbaTextMetrics) {
    // The label takes the remaining width (weight 1) and wraps to at most
    // 2 lines; the value, when present, keeps its own width.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(metrics.u * 4)) {
        GbaText(label, OptionColors.label, OptionColors.labelShadow, metrics,
            modifier = Modifier.weight(1f), maxLines = 2)
        // A null value leaves only the label, which is how abilities and areas are listed.
        if (value != null) {
            GbaText(value, OptionColors.value, OptionColors.valueShadow, metrics,
                maxLines = 2)
        }
    }
}

/**
 * Draws the guide tab for the current place: a title window with the place name, and a list window
 * with wild encounters, party evolutions and boss teams.
 */
@Composable
fun XyGuideTab(
    place: String,
    modifier: Modifier = Modifier,
    party: List<MonView> = emptyList(),
    onOpenMon: (Int) -> Unit = {},
) {
    val metrics = rememberGbaTextMetrics()
    val u = metrics.u
    // The wild rows come from XyGuideNow.wild, read again on each recomposition.
    val wild = XyGuideNow.wild
    // Dex rows looked up by species.
    val bySpecies = XyDexNow.rows.associateBy { it.species }
    // Holds the name of the boss whose team is expanded, or null when none is. It is passed to the
    // body as bossOpen.
    val pickedState = remember { mutableStateOf<String?>(null) }
    // Distinct species of the hatched party members.
    val species = remember(party) {
        // Eggs and species ids of 0 or below are dropped, then duplicates are removed. For
        // example, species 4, 4 and an egg give [4].
        party.filter { !it.isEgg && it.species > 0 }.map { it.species }.distinct()
    }
    // Starts from the cached details and is recomputed off the main thread
    // whenever the party species or the detail source change.
    val evolving = produceState(
        initialValue = xyPartyEvolutions(species) { XyDexNow.cached(it) },
        species,
        XyDexNow.detail,
    ) {
        // The loaded evolutions replace the cached starting list once the load finishes.
        value = withContext(Dispatchers.Default) {
            xyPartyEvolutions(species) { XyDexNow.load(it) }
        }
    }.value
    Column(
        modifier = modifier.testTag("xy-guide"),
        verticalArrangement = Arrangement.spacedBy(u * 2),
    ) {
    // An empty place name shows no second title.
    OptionTitleWindow(tr("HERE"), metrics, title2 = if (place.isNotEmpty()) place else null)
    OptionListWindow(
        metrics,
        modifier = Modifier.fillMaxWidth().weight(1f),
    ) {
    // metrics is passed both as the main metrics and as the small ones, so headings and side text
    // use the same size here.
    xyGuideTabBody(u.value, wild, metrics, bySpecies, metrics, evolving, onOpenMon, pickedState)
    }
    } // Column
}

/** Wild rows grouped by method, then evolutions, then the boss teams
 *  (expandable rosters). */
@Composable
private fun xyGuideTabBody(
    s: Float,
    rows: List<XyWildRow>,
    metrics: GbaTextMetrics,
    marks: Map<Int, XyDexRow>,
    small: GbaTextMetrics,
    evos: List<XyDexEvo>,
    onPokemon: (Int) -> Unit,
    bossOpen: MutableState<String?>,
) {
    // The body scrolls on its own inside the list window, with three units of horizontal padding.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 3 * s.dp),
        verticalArrangement = Arrangement.spacedBy(s.dp),
    ) {
        // gap is the horizontal spacing shared by the wild, boss and team rows. The team's move
        // line is also indented by rowHeight plus this gap, so it starts under the name.
        val gap = 3 * s.dp
        // With no wild rows, only this message appears before the evolutions and bosses.
        if (rows.isEmpty()) {
            GbaText(tr("No wild POK\u00e9MON on this map."), OptionColors.label,
                OptionColors.labelShadow, metrics, maxLines = 2)
        }
        // How many of the distinct species on this map are already caught.
        val local = rows.map { it.species }.filter { it > 0 }.distinct()
        // The count needs both local species and marks. For example, three distinct species with
        // two caught read "2 of 3 caught here."
        if (local.isNotEmpty() && marks.isNotEmpty()) {
            val caught = local.count { marks[it]?.caught == true }
            GbaText(tr("{0} of {1} caught here.", caught, local.size),
                OptionColors.label, OptionColors.labelShadow, small)
        }
        // groupBy keeps methods in the order they first appear and keeps the rows' order within
        // each method.
        rows.groupBy { it.method }.forEach { (method, group) ->
            Heading(tr(method), small)
            for (w in group) {
                val mark = marks[w.species]
                // An unknown species gets a masked row: no icon, "???" for the name, and the
                // percentage still shown. A tap reveals the species key, and continue skips the
                // normal row.
                if (!xyKnown(w.species, marks)) {
                    Row(
                        Modifier.fillMaxWidth().height(metrics.rowHeight)
                            .soundClickable { Spoilers.reveal(Spoilers.monKey(w.species)) },
                        horizontalArrangement = Arrangement.spacedBy(gap),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Spacer(Modifier.width(metrics.rowHeight)) // icon-sized gap
                        GbaText("???", OptionColors.label, OptionColors.labelShadow,
                            metrics, Modifier.weight(1f))
                        GbaText("${w.percent}%", OptionColors.value,
                            OptionColors.valueShadow, small, Modifier.width(22 * s.dp))
                        // This spacer matches the 7-unit caught-mark box, so the percentage column
                        // lines up with the normal rows.
                        Spacer(Modifier.width(7 * s.dp))
                    }
                    continue
                }
                // The row opens the species only when its dex row is marked seen; otherwise it is
                // not tappable.
                var rowMod: Modifier = Modifier.fillMaxWidth().height(metrics.rowHeight)
                if (mark?.seen == true) rowMod = rowMod.soundClickable { onPokemon(w.species) }
                Row(rowMod, horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.width(metrics.rowHeight), contentAlignment = Alignment.Center) {
                        SpeciesIcon(w.iconAsset, metrics.rowHeight)
                    }
                    GbaText(w.name, OptionColors.label, OptionColors.labelShadow,
                        metrics, Modifier.weight(1f))
                    // A single level shows alone, while a range shows both ends: 3 and 5 give
                    // "3-5".
                    val lvl = if (w.minLevel == w.maxLevel) "${w.minLevel}"
                               else "${w.minLevel}-${w.maxLevel}"
                    GbaText(tr("LV {0}", lvl), OptionColors.label,
                        OptionColors.labelShadow, small)
                    GbaText("${w.percent}%", OptionColors.value,
                        OptionColors.valueShadow, small, Modifier.width(22 * s.dp))
                    // The box always reserves 7 units, so rows with and without the caught mark
                    // stay aligned.
                    Box(Modifier.width(7 * s.dp), contentAlignment = Alignment.TopStart) {
                        if (mark?.caught == true) {
                            PixelIcon(PixelIcons.itemAction, OptionColors.value,
                                Modifier.width(7 * s.dp).height(7 * s.dp))
                        }
                    }
                }
            }
        }
        if (evos.isNotEmpty()) {
            Heading(tr("EVOLUTIONS"), small)
            evos.forEach { e ->
                val known = xyKnown(e.toSpecies, marks)
                val m = if (known) Modifier.fillMaxWidth()
                    .soundClickable { onPokemon(e.toSpecies) }
                else Modifier.fillMaxWidth()
                    .soundClickable { Spoilers.reveal(Spoilers.monKey(e.toSpecies)) }
                Row(m, horizontalArrangement = Arrangement.spacedBy(4 * s.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    GbaText(e.from + " > " + (if (known) e.to else "???"),
                        OptionColors.label, OptionColors.labelShadow,
                        metrics, Modifier.weight(1f), maxLines = 2)
                    GbaText(if (known) e.how else "???", OptionColors.value,
                        OptionColors.valueShadow, small, maxLines = 2)
                }
            }
        }
        // The bosses come from XyGuideNow.bosses and are drawn after the evolutions.
        val vs = XyGuideNow.bosses
        if (vs.isNotEmpty()) {
            Heading(tr("NEXT BOSS"), small)
            vs.forEach { b ->
                val open = bossOpen.value == b.name
                Row(
                    Modifier.fillMaxWidth().height(metrics.rowHeight)
                        .soundClickable { bossOpen.value = if (open) null else b.name },
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    GbaText(b.name, OptionColors.label, OptionColors.labelShadow,
                        metrics, Modifier.weight(1f))
                    if (b.beaten) GbaText(tr("BEATEN"), OptionColors.muted,
                        OptionColors.mutedShadow, small)
                    // The level shown is the highest in that boss's team.
                    GbaText(tr("LV {0}", b.team.maxOf { it.level }),
                        OptionColors.value, OptionColors.valueShadow, small)
                }
                // The team rows appear only while this boss is expanded.
                if (open) b.team.forEach { p ->
                    val known = xyKnown(p.species, marks)
                    Row(Modifier.fillMaxWidth().height(metrics.rowHeight),
                        horizontalArrangement = Arrangement.spacedBy(gap),
                        verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.width(metrics.rowHeight), contentAlignment = Alignment.Center) {
                            // The box keeps its width even when the icon is hidden, so names stay
                            // aligned.
                            if (known) SpeciesIcon(p.iconAsset, metrics.rowHeight)
                        }
                        GbaText(if (known) p.name else "???", OptionColors.label,
                            OptionColors.labelShadow, metrics, Modifier.weight(1f))
                        p.types.forEach { t -> TypeBadge(t) }
                        GbaText(tr("LV {0}", p.level), OptionColors.value,
                            OptionColors.valueShadow, small)
                    }
                    // Moves are listed only for known members, in one comma-separated line of at
                    // most two lines.
                    if (known && p.moves.isNotEmpty())
                        GbaText(p.moves.joinToString(", "), OptionColors.label,
                            OptionColors.labelShadow, small,
                            Modifier.fillMaxWidth().padding(
                                start = metrics.rowHeight + gap), maxLines = 2)
                }
            }
        }
    }
}

/**
 * Passes the wild row's species to the given callback.
 */
private fun guideRowSelected(function: (Int) -> Unit, row: XyWildRow) {

    function(row.species)
}

/**
 * Passes the evolution's target species to the given callback.
 */
private fun guideEvoSelected(function: (Int) -> Unit, evo: XyDexEvo) {

    function(evo.toSpecies)
}

/**
 * Shows, for one species at a given level, the next level-up moves not yet known and the machines
 * in the bag it could learn. A loading line is shown until the detail arrives.
 */
@Composable
fun XyLearnSection(
    species: Int,
    level: Int,
    known: List<String>,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    modifier: Modifier = Modifier,
) {
    val u = m.u
    // Start from the cached detail and load it in the background only when it isn't cached yet.
    val state = produceState<XyDexDetail?>(initialValue = XyDexNow.cached(species), species) {
        if (value == null) value = withContext(Dispatchers.Default) { XyDexNow.load(species) }
    }
    Column(
        modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(3 * u),
    ) {
        // Reads the detail currently held in the produced state.
        val detail = learnSectionDetail(state)
        if (detail == null) {
            GbaText(
                tr("LOADING"),
                color = optionLook.muted,
                shadow = optionLook.mutedShadow,
                metrics = small,
            )
        } else {
            // Gives at most four moves at or above the current level, excluding known names.
            val upcoming = xyUpcomingMoves(detail.moves, level, known)
            // Keeps machines whose item is in XyDexNow.bagItems and whose move name is not already
            // known.
            val machines = xyBagMachines(detail, XyDexNow.bagItems, known)
            // When there are neither upcoming moves nor bag machines, a single muted line replaces
            // both sections.
            if (upcoming.isEmpty() && machines.isEmpty()) {
                GbaText(
                    tr("NOTHING TO LEARN FOR NOW"),
                    color = optionLook.muted,
                    shadow = optionLook.mutedShadow,
                    metrics = small,
                    maxLines = 2,
                )
            } else {
                if (upcoming.isNotEmpty()) {
                    GbaText(
                        tr("NEXT LEVELS"),
                        color = optionLook.value,
                        shadow = optionLook.valueShadow,
                        metrics = small,
                    )
                }
                upcoming.forEach { move ->
                    if (Spoilers.moveAhead(species, move.level, move.move, level)) {
                        HiddenMove(move.level, Spoilers.moveKey(species, move.level, move.move), m, small, true)
                        return@forEach
                    }
                    Row(
                        Modifier.fillMaxWidth().height(m.rowHeight),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(3 * u),
                    ) {
                        // The 32-unit level cell matches the card width used by MachineRow and
                        // HiddenMove.
                        GbaText(
                            tr("LV {0}", move.level),
                            color = optionLook.value,
                            shadow = optionLook.valueShadow,
                            metrics = small,
                            modifier = Modifier.width(32 * u),
                        )
                        GbaText(
                            move.name,
                            color = optionLook.label,
                            shadow = optionLook.labelShadow,
                            metrics = m,
                            modifier = Modifier.weight(1f),
                        )
                        TypeBadge(move.type)
                    }
                }
                if (machines.isNotEmpty()) {
                    GbaText(
                        tr("TMs IN THE BAG"),
                        color = optionLook.value,
                        shadow = optionLook.valueShadow,
                        metrics = small,
                    )
                    // inCard is true, so the machine rows use optionLook colours and the wider
                    // label cell.
                    machines.forEach { machine ->
                        MachineRow(machine, m, small, true)
                    }
                }
            }
        }
    }
}

/** Level-up moves at or above [level] that aren't already known, one per move name, at most four. */
fun xyUpcomingMoves(moves: List<XyDexMove>, level: Int, known: List<String>): List<XyDexMove> =
    moves.filter { it.level >= level && it.name !in known }
        .distinctBy { it.name }
        .take(4)

/**
 * Replaces the list held in the state.
 */
private fun setTabList(state: MutableState<List<Any>>, list: List<Any>) {

    state.value = (list)
}

/**
 * Returns the detail currently held in the state, or null while it is not loaded.
 */
private fun entryDetail(state: State<XyDexDetail?>): XyDexDetail? {

    return (state.value)
}

/**
 * Replaces the string held in the state.
 */
private fun setGuideString(state: MutableState<String>, s: String) {

    state.value = s
}

/**
 * Returns the detail held in the state, or null.
 */
private fun learnSectionDetail(state: State<XyDexDetail?>): XyDexDetail? {

    return (state.value)
}

/**
 * Draws a Fact whose value is always present, since s1 is not nullable.
 */
@Composable
private fun factRecompose(s: String, s1: String, metrics: GbaTextMetrics) {

    Fact(s, s1, metrics)
}

