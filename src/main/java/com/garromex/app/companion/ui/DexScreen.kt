package com.garromex.app.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import com.garromex.app.companion.Spoilers
import com.garromex.app.companion.data.DexDetails
import com.garromex.app.companion.data.DexEntry
import com.garromex.app.companion.data.DexSort
import com.garromex.app.companion.data.EvoLink
import com.garromex.app.companion.data.EvoReq
import com.garromex.app.companion.data.GuideTables
import com.garromex.app.companion.data.PokedexSource
import com.garromex.app.companion.data.PokedexState
import com.garromex.app.companion.data.PokedexTables
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.activeTypeNames
import com.garromex.app.companion.data.dexNameKeys
import com.garromex.app.companion.data.dexNameNextKeys
import com.garromex.app.companion.data.foldDexName
import com.garromex.app.companion.data.hasEvolutions
import com.garromex.app.companion.data.hasLearnsets
import com.garromex.app.companion.data.itemName
import com.garromex.app.companion.data.lookupMove
import com.garromex.app.companion.data.sortDex
import com.garromex.app.companion.data.speciesName
import com.garromex.app.companion.data.typeLabel
import com.garromex.app.companion.i18n.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The companion's DEX page on the game's Pokédex [dex]: the list under its header (the caught and
 * seen counts, SHOW, TYPE, NAME, SORT and, where the dex has a regional order, the national /
 * regional toggle), each row opening its entry (name, types, category, description, abilities and
 * base stats, with the evolutions and level-up moves where the tables give them). BACK, through
 * [back], closes the open entry or the name keyboard. [snapshot]'s party and PC boxes are what the
 * PARTY + PC filter and the rows' tails count; its guide tables, where the learnsets are read.
 */
@Composable
internal fun DexScreen(dex: PokedexState, snapshot: SnapshotView, back: CompanionBack?, modifier: Modifier = Modifier) {
    CompositionLocalProvider(LocalCompanionBack provides back) {
        val ui = remember { DexUiState(LazyListState()) }
        val m = rememberGbaTextMetrics()
        val small = rememberGbaTextMetrics(0.8f)
        val t = dex.tables
        // National number to species, read once per tables off the main thread.
        val species by produceState(PokedexSource.cachedSpeciesMap(t), t) {
            value = PokedexSource.cachedSpeciesMap(t)
            if (value == null) value = withContext(Dispatchers.IO) {
                runCatching { IntArray(t.nationalCount + 1) { PokedexSource.speciesFor(t, it) } }.getOrNull()
            }
        }
        val open = ui.open
        if (open != null) {
            DexEntryPage(open, dex, species, snapshot.guideTables, ui, m, small, modifier)
            return@CompositionLocalProvider
        }
        val national = ui.showsNational(dex)
        val regional by produceState(PokedexSource.cachedRegionalOrder(t), t) {
            value = PokedexSource.cachedRegionalOrder(t)
            if (value == null) value = withContext(Dispatchers.IO) { PokedexSource.regionalOrder(t) }
        }
        val order = remember(t, national, regional) {
            val r = regional
            if (national || r == null) DexOrder((1..t.nationalCount).toList(), false) else DexOrder(r.filter { it > 0 }, true)
        }
        val names = remember(order, species) { species?.let { s -> order.nationals.mapNotNull(dexVisibleNameOf(s, dex)) }.orEmpty() }
        if (ui.typing) {
            DexNameSearch(ui.name, dexNameKeys(names), dexNameNextKeys(names, ui.name), m, small,
                onQuery = { ui.name = it }, onClose = { ui.typing = false }, modifier = modifier.fillMaxSize())
            return@CompositionLocalProvider
        }
        val holdings = remember(snapshot.party, snapshot.pcBoxes) { dexHoldings(snapshot) }
        val sort = ui.sortFor(dex)
        // The base stats a stat order sorts by, read from every entry once such an order is picked.
        val stats by produceState<Map<Int, List<Int>>?>(null, t, sort != DexSort.NUMBER) {
            if (sort != DexSort.NUMBER) value = withContext(Dispatchers.IO) {
                (1..t.nationalCount).mapNotNull { n -> PokedexSource.entry(t, n)?.let { n to it.baseStats } }.toMap()
            }
        }
        val shown = ui.entries(dex, order, species, holdings)
        val sorted = stats
        val list = DexList(if (sorted != null && sort != DexSort.NUMBER) sortDex(shown, sort) { sorted[it] } else shown,
            sorted, sort != DexSort.NUMBER && sorted == null)
        DexListPage(dex, order, species, holdings, list, sort, ui, m, small, modifier)
    }
}

/** The list and its header; the SHOW, TYPE and SORT choices open as selectors over it. */
@Composable
private fun DexListPage(
    dex: PokedexState, order: DexOrder, species: IntArray?, holdings: Map<Int, Int>, list: DexList,
    sort: DexSort, ui: DexUiState, m: GbaTextMetrics, small: GbaTextMetrics, modifier: Modifier,
) {
    val t = dex.tables
    var showFilter by remember { mutableStateOf(false) }
    var showType by remember { mutableStateOf(false) }
    var showSort by remember { mutableStateOf(false) }
    val u = m.u
    Column(modifier.fillMaxSize().testTag("dex"), verticalArrangement = Arrangement.spacedBy(u * 2)) {
        OptionTitleWindow(
            title = tr("POKéDEX"), metrics = m,
            title2 = "${order.nationals.count { it in dex.caught }} / ${order.nationals.count { it in dex.seen }}",
        )
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(u * 2)) {
            OptionButton(label = "${tr("SHOW")}: ${tr(ui.filter.label)}", metrics = small, onClick = { showFilter = true })
            OptionButton(label = "${tr("TYPE")}: ${ui.type?.let { typeLabel(it) } ?: tr("ALL")}", metrics = small, onClick = { showType = true })
            OptionButton(label = "${tr("NAME")}: ${ui.name.ifEmpty { tr("ALL") }}", metrics = small, onClick = { ui.typing = true })
            OptionButton(label = "${tr("SORT")}: ${tr(sort.label)}", metrics = small, onClick = { showSort = true })
            if (t.hasRegional) {
                val national = ui.showsNational(dex)
                OptionButton(
                    label = if (national) tr("NATIONAL") else t.regionName.orEmpty(), metrics = small,
                    onClick = { ui.national = !national; ui.lastOpened = null },
                )
            }
        }
        OptionListWindow(m, Modifier.fillMaxWidth().weight(1f)) {
            when {
                list.loading -> GbaText(tr("LOADING..."), OptionColors.label, OptionColors.labelShadow, m)
                list.entries.isEmpty() -> GbaText(tr("NOTHING TO SHOW"), OptionColors.label, OptionColors.labelShadow, m)
                else -> LazyColumn(Modifier.fillMaxSize(), state = ui.list) {
                    val row = PokedexItemContent(list.entries, species, dex, order, m, small, ui.lastOpened, null, holdings, list, sort, ui)
                    items(list.entries.size, key = { list.entries[it] }) { row(this, it) }
                }
            }
        }
    }
    if (showFilter) OptionSelector(
        title = tr("SHOW"), options = DexFilter.entries, selected = ui.filter, label = { tr(it.label) }, m = m,
        onPick = { ui.filter = it }, onDismiss = { showFilter = false },
    )
    if (showType) OptionSelector(
        title = tr("TYPE"), options = listOf<String?>(null) + activeTypeNames.toSortedMap().values.distinct(),
        selected = ui.type, label = { it?.let(::typeLabel) ?: tr("ALL") }, m = m,
        onPick = { ui.type = it }, onDismiss = { showType = false },
    )
    if (showSort) OptionSelector(
        title = tr("SORT"), options = DexSort.offered(t.gen1 != null), selected = sort, label = { tr(it.label) }, m = m,
        onPick = { ui.sort = it }, onDismiss = { showSort = false },
    )
}

/**
 * One row of the list: the dex [number], the [species] shown (0 while it is a spoiler), [caught]
 * marked, an unseen row in muted ink; [tail] (how many the player holds) and [value] (the sort's
 * stat) at its end. [current] marks the entry last opened.
 */
@Composable
internal fun DexRow(
    number: Int, species: Int, caught: Boolean, seen: Boolean, metrics: GbaTextMetrics, smallMetrics: GbaTextMetrics,
    current: Boolean, tail: String?, value: Int?, onClick: () -> Unit,
) {
    val u = metrics.u
    val ink = if (seen || caught) OptionColors.label to OptionColors.labelShadow else OptionColors.muted to OptionColors.mutedShadow
    Row(
        Modifier.fillMaxWidth().height(metrics.rowHeight)
            .background(if (current) OptionColors.rowSelected else Color.Transparent)
            .soundClickable(onClick = onClick).padding(horizontal = u * 2),
        horizontalArrangement = Arrangement.spacedBy(u * 3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GbaText(number.toString().padStart(3, '0'), OptionColors.value, OptionColors.valueShadow, smallMetrics)
        GbaText(if (species > 0) speciesName(species).ifEmpty { "#$species" } else "-----", ink.first, ink.second, metrics, Modifier.weight(1f))
        tail?.let { GbaText(it, OptionColors.label, OptionColors.labelShadow, smallMetrics) }
        value?.let { GbaText(it.toString(), OptionColors.value, OptionColors.valueShadow, smallMetrics) }
        if (caught) PixelIcon(PixelIcons.check, OptionColors.value, Modifier.size(u * 7))
        else Spacer(Modifier.width(u * 7))
    }
}

/** The tail of a row: how many of [species] the party and PC hold ([holdings]), where the player holds any it has caught. */
internal fun holdingLabel(species: Int, caught: Boolean, holdings: Map<Int, Int>): String? =
    holdings[species]?.takeIf { caught && it > 0 }?.let { "×$it" }

/** How many of each species the party and the PC boxes hold (eggs not counted). */
private fun dexHoldings(snapshot: SnapshotView): Map<Int, Int> {
    val held = HashMap<Int, Int>()
    val mons = snapshot.party + snapshot.pcBoxes?.boxes?.flatMap { it.mons.filterNotNull() }.orEmpty()
    for (mon in mons) if (!mon.isEgg && mon.species > 0) held[mon.species] = (held[mon.species] ?: 0) + 1
    return held
}

/** The initial a species' name is grouped under; null where it has no name. */
internal fun dexInitial(species: Int): Char? = foldDexName(speciesName(species)).firstOrNull { it.isLetterOrDigit() }

/** The name each national number shows through [species]: none for an empty slot or a species still a spoiler. */
internal fun dexVisibleNameOf(species: IntArray, dex: PokedexState): (Int) -> String? = { n ->
    val sp = species.getOrNull(n) ?: 0
    if (sp <= 0 || (Spoilers.hiding && !Spoilers.seenNational(n, sp, dex))) null else speciesName(sp).ifEmpty { null }
}

/** A learnset row: [label] (the level or how it is learned) and the move's name. */
@Composable
internal fun MoveLine(label: String, move: Int, m: GbaTextMetrics) =
    OptionLine(label, lookupMove(move).name.ifEmpty { "#$move" }, false, m, focusable = false, onClick = {})

/** A learnset row whose move is still a spoiler: [label] and "???"; a tap calls [onReveal]. */
@Composable
internal fun HiddenMoveLine(label: String, m: GbaTextMetrics, onReveal: () -> Unit) =
    OptionLine(label, "???", false, m, onClick = onReveal)

/**
 * The entry of national number [n]: its title (number and name; the arrow and BACK close it) over
 * the sections the tables give (INFO always, EVOLVE and MOVES where the dex has them).
 */
@Composable
private fun DexEntryPage(
    n: Int, dex: PokedexState, species: IntArray?, guide: GuideTables?, ui: DexUiState,
    m: GbaTextMetrics, small: GbaTextMetrics, modifier: Modifier,
) {
    val t = dex.tables
    val entry by produceState(PokedexSource.cachedEntry(t, n), t, n) { loadDexEntry(dex, n) }
    val sp = species?.getOrNull(n)?.takeIf { it > 0 } ?: entry?.species ?: 0
    val hidden = Spoilers.hiding && !Spoilers.seenNational(n, sp, dex)
    val name = if (hidden || sp <= 0) "-----" else speciesName(sp).ifEmpty { "#$sp" }
    val sections = DexSection.entries.filter {
        it == DexSection.INFO || (it == DexSection.EVOLVE && hasEvolutions(t)) || (it == DexSection.MOVES && hasLearnsets(t, guide))
    }
    val section = ui.section.takeIf { it in sections } ?: DexSection.INFO
    val u = m.u
    Column(modifier.fillMaxSize().testTag("dex-entry"), verticalArrangement = Arrangement.spacedBy(u * 2)) {
        OptionTitleWindow(title = "No.${n.toString().padStart(3, '0')} $name", metrics = m, onBack = { ui.open = null })
        if (!hidden && sections.size > 1) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(u * 2)) {
            sections.forEach { s ->
                OptionButton(label = tr(s.label), metrics = small, value = s == section, onClick = { ui.section = s }, modifier = Modifier.weight(1f))
            }
        }
        OptionListWindow(m, Modifier.fillMaxWidth().weight(1f)) {
            when {
                hidden -> GbaText(tr("Not seen yet."), OptionColors.label, OptionColors.labelShadow, m)
                section == DexSection.EVOLVE -> DexEvolutions(dex, sp, small)
                section == DexSection.MOVES -> DexLevelUpMoves(dex, guide, sp, small)
                else -> DexInfo(entry, small)
            }
        }
    }
}

/** The INFO section: types, category, size, description, abilities and base stats; a notice while the entry is not read. */
@Composable
private fun DexInfo(entry: DexEntry?, m: GbaTextMetrics) {
    if (entry == null) {
        GbaText(tr("The entry is not read."), OptionColors.label, OptionColors.labelShadow, m)
        return
    }
    @Composable fun fact(label: String, value: String?) = OptionLine(label, value, false, m, focusable = false, onClick = {})
    // A Game Boy entry holds five stats, its special as one.
    val statNames = if (entry.baseStats.size == 5) listOf("HP", "ATTACK", "DEFENSE", "SPEED", "SPECIAL")
        else listOf("HP", "ATTACK", "DEFENSE", "SP. ATK", "SP. DEF", "SPEED")
    LazyColumn(Modifier.fillMaxSize()) {
        item { fact(tr("TYPE"), entry.types.joinToString(" / ") { typeLabel(it) }) }
        if (entry.category.isNotBlank()) item { fact(tr("CATEGORY"), entry.category) }
        item { fact(tr("HEIGHT"), "${entry.heightDm / 10}.${entry.heightDm % 10} m") }
        item { fact(tr("WEIGHT"), "${entry.weightHg / 10}.${entry.weightHg % 10} kg") }
        if (entry.abilities.isNotEmpty()) item { fact(tr("ABILITY"), entry.abilities.joinToString(" / ")) }
        entry.hiddenAbility?.let { item { fact(tr("HIDDEN|ability"), it) } }
        entry.baseStats.forEachIndexed { i, v -> item { fact(tr(statNames.getOrElse(i) { "?" }), v.toString()) } }
        item { fact(tr("TOTAL"), entry.baseStats.sum().toString()) }
        if (entry.description.isNotBlank()) item {
            GbaText(entry.description, OptionColors.label, OptionColors.labelShadow, m, Modifier.padding(m.u * 2), maxLines = 8)
        }
    }
}

/**
 * The EVOLVE section: the evolutions of [species]' family ([dexEvolveRows]), each as its two stages
 * (a stage still a spoiler unnamed) and what it takes.
 */
@Composable
private fun DexEvolutions(dex: PokedexState, species: Int, m: GbaTextMetrics) {
    val rows by produceState<List<FamilyRow>?>(null, dex.tables, species) {
        value = withContext(Dispatchers.IO) { runCatching { dexEvolveRows(dex.tables, species) }.getOrDefault(emptyList()) }
    }
    val read = rows ?: return GbaText(tr("LOADING..."), OptionColors.label, OptionColors.labelShadow, m)
    if (read.isEmpty()) return GbaText(tr("No evolutions are read."), OptionColors.label, OptionColors.labelShadow, m)
    fun name(no: Int, sp: Int) = if (Spoilers.hiding && !Spoilers.seenNational(no, sp, dex)) "-----" else speciesName(sp).ifEmpty { "#$sp" }
    Column {
        read.forEach { row ->
            OptionLine("${name(row.fromNo, row.link.from)} > ${name(row.toNo, row.link.to)}",
                row.link.reqs.mapNotNull(::evoReqLabel).joinToString(" + ").ifEmpty { null },
                row.link.from == species || row.link.to == species, m, focusable = false, onClick = {})
        }
    }
}

/** The rows of evolution [links] of the dex [t], each with the national numbers of its two stages. */
internal fun rowsOf(t: PokedexTables, links: List<EvoLink>): List<FamilyRow> =
    links.map { FamilyRow(it, PokedexSource.nationalOf(t, it.from), PokedexSource.nationalOf(t, it.to)) }

/** What an evolution requirement reads as: a level, an item, a trade or friendship; null for the others. */
private fun evoReqLabel(r: EvoReq): String? = when (r) {
    is EvoReq.Level -> tr("LV {0}", r.level)
    is EvoReq.UseItem -> itemName(r.item).ifEmpty { null }
    is EvoReq.Hold -> itemName(r.item).ifEmpty { null }
    EvoReq.Trade -> tr("TRADE")
    EvoReq.Friendship -> tr("FRIENDSHIP")
    else -> null
}

/**
 * The MOVES section: [species]' level-up moves (a move above the level reached hidden while
 * spoilers are) and its machine moves, as [loadDexMoves] reads them.
 */
@Composable
private fun DexLevelUpMoves(dex: PokedexState, guide: GuideTables?, species: Int, m: GbaTextMetrics) {
    val moves by produceState<DexMoves?>(null, dex.tables, species) {
        value = withContext(Dispatchers.IO) { runCatching { loadDexMoves(dex.tables, guide, species) }.getOrElse { DexMoves(emptyList(), null) } }
    }
    val read = moves ?: return GbaText(tr("LOADING..."), OptionColors.label, OptionColors.labelShadow, m)
    val teach = read.teach.orEmpty()
    if (read.levelUp.isEmpty() && teach.isEmpty()) return GbaText(tr("No moves are read."), OptionColors.label, OptionColors.labelShadow, m)
    val levelRow = DexMovesLevelItem(read.levelUp, species, Spoilers.knownLevel(species), m)
    val teachRow = DexMovesTeachItem(teach, m)
    LazyColumn(Modifier.fillMaxSize()) {
        items(read.levelUp.size) { levelRow(this, it) }
        items(teach.size) { teachRow(this, it) }
    }
}
