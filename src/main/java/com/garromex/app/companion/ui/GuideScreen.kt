package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.garromex.app.companion.PinControl
import com.garromex.app.companion.data.EvoReq
import com.garromex.app.companion.data.GameGuide
import com.garromex.app.companion.data.GuideContext
import com.garromex.app.companion.data.GuideEntry
import com.garromex.app.companion.data.GuidePage
import com.garromex.app.companion.data.GuideSection
import com.garromex.app.companion.data.MapEncounters
import com.garromex.app.companion.data.PcGuide
import com.garromex.app.companion.data.PokedexState
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.WildPin
import com.garromex.app.companion.data.gameGuide
import com.garromex.app.companion.data.guideId
import com.garromex.app.companion.data.isNightSet
import com.garromex.app.companion.data.otherTimeSetOf
import com.garromex.app.companion.data.speciesName
import com.garromex.app.companion.data.wildSetOf
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.i18n.trGuide

/**
 * The running game's guide, for the companion's GUIDE page: the game's own guide pages where the
 * tree holds them, else an empty guide over the ROM's tables; null when neither is there. The
 * retail GBA guides and the Game Boy and DS worlds' tables are `lateinit` in GuideGames.kt, as is
 * the Epsilon Emerald text that picking Emerald's guide compares with: reading one throws, and the
 * page keeps to the ROM's tables.
 */
@Composable
internal fun rememberGuideSource(snapshot: SnapshotView): GuideSource? {
    val live = snapshot.guideTables
    val tables = snapshot.pokedex?.tables
    return remember(snapshot.game, live, tables) {
        val id = runCatching { guideId(snapshot.game, live) }.getOrNull()
        val text = runCatching { gameGuide(id) }.getOrNull() ?: live?.let { GameGuide(emptyList(), verified = false) }
        text?.let { GuideSource(it, tables, live, id) }
    }
}

/**
 * The GUIDE page: a row of the guide's pages over the open one. HERE, titled by the place the
 * player stands on, lists the map's wild POKéMON (and those of the other time of day) and the
 * party's evolutions; NEXT BOSS the first boss not yet beaten with the parties you may face; then
 * the game guide's own pages. A tap on an entry opens its hint, then its answer.
 */
@Composable
internal fun GuideScreen(snapshot: SnapshotView, source: GuideSource, ui: GuideUiState, modifier: Modifier = Modifier) {
    val m = rememberGbaTextMetrics()
    val small = subtitleMetrics(m)
    val party = snapshot.party.filter { !it.isEgg && it.species > 0 }.map { it.species }.distinct()
    // Built again on another map, place, party, dex or progress (the HERE tally follows what is caught).
    val built by produceState<List<GuidePage>>(emptyList(), source, snapshot.mapGroup, snapshot.mapNum, snapshot.location.mapSecName, party, snapshot.pokedex, snapshot.progress) {
        value = guidePages(snapshot, source, party)
    }
    val pages = built + source.text.pages
    var open by rememberSaveable { mutableIntStateOf(0) }
    val page = pages.getOrNull(open) ?: pages.firstOrNull()
    val context = GuideContext(snapshot.progress, snapshot.items.map { it.itemId }.toSet(), snapshot.pokedex?.caught)
    Column(modifier.fillMaxSize().padding(m.u * 4).testTag("guide"), verticalArrangement = Arrangement.spacedBy(m.u * 2)) {
        if (pages.size > 1) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(m.u * 2)) {
                pages.forEachIndexed { i, p ->
                    OptionButton(guideSays(p.title), m, { open = i }, Modifier.weight(1f), value = p === page)
                }
            }
        }
        OptionListWindow(m, Modifier.fillMaxWidth().weight(1f)) {
            if (page != null) guidePageContent(page, m, ui, small, snapshot, context)
        }
    }
}

/** One guide page: each section's heading and note, then its entries, one [GuidePageWindowItem] each. */
@Composable
internal fun guidePageContent(
    page: GuidePage,
    metrics: GbaTextMetrics,
    state: GuideUiState,
    smallMetrics: GbaTextMetrics,
    view: SnapshotView?,
    context: GuideContext,
) {
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(metrics.u)) {
        page.sections.forEachIndexed { si, s ->
            item(key = "${page.title}|$si") {
                Column(Modifier.fillMaxWidth().padding(top = metrics.u * 2)) {
                    GbaText(guideSays(s.heading), OptionColors.value, OptionColors.valueShadow, metrics, maxLines = 2)
                    s.note?.let { GbaText(guideSays(it), OptionColors.label, OptionColors.labelShadow, smallMetrics, maxLines = 3) }
                }
            }
            val keys = s.entries.mapIndexed { i, e -> "${page.title}|$si|$i|${e.title}" }
            items(s.entries.size, GuidePageWindowKey({ i, _ -> keys[i] }, s.entries), GuidePageWindowContentType(s.entries)) {
                GuidePageWindowItem(s.entries, keys, view, state, context, metrics, smallMetrics)(this, it)
            }
        }
    }
}

/**
 * One guide entry: its title (muted once [done]), its detail and the wild pin's [control]; [checked]
 * of its steps open under it (the hint, then the answer). A tap on an entry with steps runs [onTap].
 */
@Composable
internal fun EntryRow(
    entry: GuideEntry,
    checked: Int,
    done: Boolean,
    metrics: GbaTextMetrics,
    smallMetrics: GbaTextMetrics,
    control: PinControl?,
    onTap: () -> Unit,
) {
    val tap = if (entry.steps > 0) Modifier.soundClickable(onClick = onTap) else Modifier
    Column(Modifier.fillMaxWidth().then(tap)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(metrics.u * 4), verticalAlignment = Alignment.CenterVertically) {
            GbaText(
                guideSays(entry.title), if (done) OptionColors.muted else OptionColors.label,
                if (done) OptionColors.mutedShadow else OptionColors.labelShadow, metrics, Modifier.weight(1f), maxLines = 2,
            )
            entry.detail?.let { GbaText(it, OptionColors.value, OptionColors.valueShadow, smallMetrics) }
            control?.let { WildPinButton(it, smallMetrics, showLabel = false) }
        }
        // An entry's steps are its hint (where it has one) and then its answer.
        listOfNotNull(entry.hint, entry.answer).take(minOf(checked, entry.steps)).forEach {
            GbaText(guideSays(it), OptionColors.value, OptionColors.valueShadow, smallMetrics, Modifier.fillMaxWidth(), maxLines = 6)
        }
    }
}

/** Guide text in the app's language: the guides' own table, else the app's. */
private fun guideSays(en: String): String = trGuide(en).takeIf { it != en } ?: tr(en)

/**
 * The pages the guide builds from the game: HERE (from the ROM's tables, else the guide's world
 * where the save's progress is read) and NEXT BOSS where the progress tells which boss is next.
 */
private suspend fun guidePages(snapshot: SnapshotView, source: GuideSource, party: List<Int>): List<GuidePage> {
    val live = source.live
    val progress = snapshot.progress
    val world = source.text.world
    val group = snapshot.mapGroup
    val num = snapshot.mapNum
    val dex = snapshot.pokedex
    // GuideRom.kt, where the wild sets are worked out, cannot load while the GUIDE_TABLES_* are
    // lateinit: then the map's first set only.
    val here = when {
        live != null -> hereEncounters(dex, live, snapshot, runCatching { live.wildSetOf(group, num, progress) }.getOrDefault(0))
        world != null && progress != null -> world.encounters(group, num, progress)
        else -> null
    }
    val otherSet = live?.let { t -> runCatching { t.otherTimeSetOf(group, num, progress) }.getOrNull() }
    val other = live?.let { otherEncounters(it, snapshot, otherSet) }
    val herePage = PcGuide.herePage(snapshot.location.mapSecName, here?.kinds(dex).orEmpty())
    val names = (here?.slots().orEmpty()).associate { speciesName(it) to it }
    val pinned = herePage.sections.map { s ->
        val method = WildPin.Method.forSection(s.heading) ?: return@map s
        s.copy(entries = s.entries.map { e -> e.copy(pinSpecies = names[e.answer.ifEmpty { e.title }] ?: 0, pinMethod = method) })
    }
    val otherTime = if (live == null || other == null || otherSet == null) emptyList() else {
        val time = tr(if (live.isNightSet(otherSet)) "NIGHT" else "DAY")
        PcGuide.herePage("", other.kinds(dex)).sections.drop(1).map { it.copy(heading = "${guideSays(it.heading)} · $time") }
    }
    val evolutions = evolutionsOf(source, party)
    val pages = listOf(GuidePage(herePage.title, pinned + otherTime + listOfNotNull(evolutions)))
    val p = progress ?: return pages
    val boss = source.text.bosses.firstOrNull { !it.isDone(p) } ?: return pages
    val teams = if (live != null) parties(listOf(boss), p, live)
        else boss.trainers(p).associateWith { world?.party(it, p).orEmpty() }
    return pages + GuidePage(tk("NEXT BOSS"), boss.teams(p).map { (label, trainer) ->
        GuideSection(
            listOfNotNull(boss.title, label).joinToString(" · "),
            teams[trainer].orEmpty().map { GuideEntry(speciesName(it.species), "", detail = tr("LV {0}", it.level)) },
            note = boss.where,
        )
    })
}

/** The party's evolutions, from the DS page tables' links or else the GBA evolution table; null where neither is read. */
private suspend fun evolutionsOf(source: GuideSource, party: List<Int>): GuideSection? {
    val tables = source.evolutions ?: return null
    val links = guideLinks(tables)
    val rows = if (links.isNotEmpty()) {
        party.flatMap { sp ->
            links[sp].orEmpty().map { l ->
                GuideEntry("${speciesName(l.from)} > ${speciesName(l.to)}", "",
                    detail = l.reqs.firstNotNullOfOrNull { (it as? EvoReq.Level)?.level }?.let { tr("LV {0}", it) })
            }
        }
    } else {
        val table = evolutionTable(tables) ?: return null
        party.flatMap { sp -> table.getOrNull(sp).orEmpty().map { GuideEntry("${speciesName(sp)} > ${speciesName(it.target)}", "") } }
    }
    return if (rows.isEmpty()) null else GuideSection(tk("EVOLUTIONS"), rows)
}

/** The map's encounter lists as [PcGuide.herePage] takes them, each species marked seen and caught by the game's dex. */
private fun MapEncounters.kinds(dex: PokedexState?): List<PcGuide.Kind> = listOf(
    "Land" to grass, "Water" to water, "RockSmash" to rockSmash, "OldRod" to oldRod, "GoodRod" to goodRod,
    "SuperRod" to superRod, "HeadbuttLow" to headbutt, "HeadbuttHigh" to headbuttRare, "Sand" to sand, "Dive" to dive,
).map { (kind, slots) ->
    PcGuide.Kind(kind, slots.map { s ->
        PcGuide.Slot(speciesName(s.species), s.minLevel, s.maxLevel, s.percent, dex?.seen?.contains(s.species), dex?.caught?.contains(s.species), null)
    })
}

/** Every species the map's lists hold. */
private fun MapEncounters.slots(): List<Int> =
    (grass + water + rockSmash + oldRod + goodRod + superRod + headbutt + headbuttRare + sand + dive).map { it.species }.distinct()
