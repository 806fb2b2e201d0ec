package com.garromex.app.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import com.garromex.app.companion.CompanionSettings
import com.garromex.app.companion.HomeCard
import com.garromex.app.companion.HomeTab
import com.garromex.app.companion.data.AreaMap
import com.garromex.app.companion.data.AreaMaps
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.PcTownMap
import com.garromex.app.companion.data.RomRegionMap
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.activeGame
import com.garromex.app.companion.data.gameCase
import com.garromex.app.companion.data.isDsGame
import com.garromex.app.companion.i18n.groupedNumber
import com.garromex.app.companion.i18n.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The companion's HOME page: the cards kept in [CompanionSettings.homeCards] (the party, the map
 * of the player's area, the trainer) over the shortcut bar of [CompanionSettings.homeShortcuts],
 * placed by [HomeLayouts] in the page's room, in units of one GBA pixel. The map takes a box of
 * its own while the area's or the region map's picture is read, else it is a line card with the
 * place's name. A party
 * slot opens PARTY, a card its tab and a shortcut its tab, each through [onOpen].
 */
@Composable
internal fun HomeScreen(snapshot: SnapshotView, settings: CompanionSettings?, onOpen: (String) -> Unit, modifier: Modifier = Modifier) {
    val m = rememberGbaTextMetrics()
    val cards = HomeTab.cards(settings?.homeCards ?: HomeTab.DEFAULT_CARDS)
    // The tabs with a page in this build, whether or not they are on the bar.
    val shortcuts = HomeTab.shortcuts(settings?.homeShortcuts ?: HomeTab.DEFAULT_SHORTCUTS, COMPANION_PAGES.toList())
    val mapId = AreaMap.MapId(snapshot.mapGroup, snapshot.mapNum)
    // Keyed by the map: a new map starts from its own cached picture (not the last map's) while it
    // loads, so HudAreaMap, drawn only once it is in, reads it from the cache instead of loading it
    // a second time beside this.
    val areaPicture by key(mapId) {
        produceState(AreaMaps.cachedMiniImage(mapId), mapId) { value = withContext(Dispatchers.IO) { AreaMaps.miniImage(mapId) } }
    }
    val region = rememberRegionMiniMap(snapshot)
    BoxWithConstraints(modifier.fillMaxSize().testTag("home-page")) {
        val u = m.u
        val t = HomeLayouts.Text(m.rowHeight / u, m.lineHeight / u)
        val plan = HomeLayouts.layout(maxWidth / u, maxHeight / u, false, cards, shortcuts.size, t, areaPicture != null || region.drawn)
        plan.party?.let { box ->
            HomeParty(snapshot.party, plan.partyColumns, plan.partyMini, m, Modifier.place(box, u)) { onOpen("PARTY") }
        }
        plan.map?.let { box -> HomeMap(snapshot, region.takeIf { areaPicture == null }, box, t, m) { onOpen(HomeCard.MAP.tab) } }
        for (placed in plan.cards) HomeSmallCard(placed, snapshot, m) { onOpen(placed.card.tab) }
        plan.shortcuts?.let { box ->
            HomeShortcutBar(shortcuts.take(plan.shortcutCount), plan.shortcutLabels, plan.shortcutTileW, t, m, Modifier.place(box, u), onOpen)
        }
    }
}

/** The tab a card opens: the trainer's is CARD, the others' their own. */
private val HomeCard.tab: String get() = if (this == HomeCard.TRAINER) "CARD" else id

/** A planner box as an offset and size in units of [u]. */
private fun Modifier.place(b: HomeLayouts.Box, u: Dp): Modifier = offset(u * b.x, u * b.y).size(u * b.w, u * b.h)

/** A card's window: the list fill inside the planner's frame. */
private fun Modifier.homeWindow(m: GbaTextMetrics): Modifier =
    background(OptionColors.listFill, PixelRoundedShape(m.u * 2)).padding(m.u * HomeLayouts.FRAME)

/**
 * The party box: the six slots in [columns] columns, each as the PARTY page draws it, or as a mini
 * pill (icon and name) when the box is short; a tap on a filled slot hands its index to [onSlot].
 */
@Composable
private fun HomeParty(party: List<MonView>, columns: Int, mini: Boolean, m: GbaTextMetrics, modifier: Modifier, onSlot: (Int) -> Unit) {
    val rows = (HOME_PARTY_SLOTS + columns - 1) / columns
    Column(modifier.homeWindow(m), verticalArrangement = Arrangement.spacedBy(m.u * HomeLayouts.SLOT_GAP)) {
        for (r in 0 until rows) {
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(m.u * HomeLayouts.SLOT_GAP)) {
                for (c in 0 until columns) {
                    val slot = r * columns + c
                    val view = party.getOrNull(slot)
                    val cell = Modifier.weight(1f).fillMaxHeight().testTag("party-slot-$slot")
                    when {
                        view == null -> Box(cell)
                        mini -> Row(cell.slotClickable(true, true) { onSlot(slot) }, verticalAlignment = Alignment.CenterVertically) {
                            MonIcon(view, m.u * HomeLayouts.MINI_SLOT_MIN_H)
                            GbaText(view.shownName, OptionColors.value, OptionColors.valueShadow, m, Modifier.weight(1f), singleLine = true, truncate = true)
                        }
                        else -> ModernPartySlot(view, false, { onSlot(slot) }, cell)
                    }
                }
            }
        }
    }
}

/**
 * The map box: the place's name over the small map of the player's area, or over the region
 * map's picture of [region] with the player marked as the MAP page marks it, in [box].
 */
@Composable
private fun HomeMap(snapshot: SnapshotView, region: RegionMiniMap?, box: HomeLayouts.Box, t: HomeLayouts.Text, m: GbaTextMetrics, onClick: () -> Unit) {
    val frame = 2 * HomeLayouts.FRAME
    Column(Modifier.place(box, m.u).homeWindow(m).slotClickable(true, true, onClick).testTag("home-map")) {
        GbaText(placeName(snapshot), OptionColors.label, OptionColors.labelShadow, m, singleLine = true, truncate = true)
        if (region != null) RegionMapBox(region.mini, region.region, region.here, snapshot.regionMapTile, null, m) { onClick() }
        else HudAreaMap(snapshot, (box.w - frame).toInt(), (box.h - frame - t.small).toInt(), m.u)
    }
}

/** The running game's region map as the MAP page builds it, on the player's region. */
private class RegionMiniMap(val mini: MiniMap, val region: Int, val here: MapSelection?) {
    val drawn: Boolean get() = mini.drawn
}

@Composable
private fun rememberRegionMiniMap(snapshot: SnapshotView): RegionMiniMap {
    val model = remember(snapshot.game, RomRegionMap.current, PcTownMap.version) { readRegionMap() }.model
    val here = model?.selection(snapshot.regionMapSectionId)
    val region = here?.region ?: 0
    val style = MapLabelStyle.of(snapshot.game ?: activeGame)
    return RegionMiniMap(MiniMap(
        model, regionMapBitmap(model?.bgNames?.getOrNull(region)),
        regionMapBitmap(style.headAsset(snapshot.playerGender, snapshot.game).takeUnless { snapshot.game.isDsGame() }),
        style.cursorColor, true, null,
    ), region, here)
}

/**
 * A small card in its [HomeLayouts.Form]: a line holds the card's name and its first value; a box
 * the name over up to two rows of label and value.
 */
@Composable
private fun HomeSmallCard(placed: HomeLayouts.Placed, snapshot: SnapshotView, m: GbaTextMetrics, onClick: () -> Unit) {
    val rows = when (placed.card) {
        HomeCard.TRAINER -> trainerRows(snapshot)
        else -> listOf(placed.card.label to placeName(snapshot))
    }
    Column(
        Modifier.place(placed.box, m.u).homeWindow(m).slotClickable(true, true, onClick).testTag("home-card-${placed.card.id}"),
        verticalArrangement = Arrangement.spacedBy(m.u * 2),
    ) {
        if (placed.form == HomeLayouts.Form.LINE) {
            CardRow(placed.card.label, rows.firstOrNull()?.second.orEmpty(), m)
        } else {
            GbaText(placed.card.label, OptionColors.label, OptionColors.labelShadow, m, singleLine = true, truncate = true)
            for ((label, value) in rows.take(2)) CardRow(label, value, m)
        }
    }
}

/** One row of a card: [label] on the left, [value] after it. */
@Composable
private fun CardRow(label: String, value: String, m: GbaTextMetrics) {
    Row(Modifier.fillMaxWidth().height(m.lineHeight), verticalAlignment = Alignment.CenterVertically) {
        GbaText(label, OptionColors.label, OptionColors.labelShadow, m, Modifier.weight(0.42f), singleLine = true, truncate = true)
        GbaText(value, OptionColors.value, OptionColors.valueShadow, m, Modifier.weight(0.58f), singleLine = true, truncate = true)
    }
}

/** The trainer's rows the game gives: the glance of the DS readers, the card of the Game Boy ones, the money. */
private fun trainerRows(s: SnapshotView): List<Pair<String, String>> {
    val glance = s.trainer
    val card = s.trainerCard
    return listOfNotNull(
        glance?.name?.takeIf { it.isNotBlank() }?.let { tr("NAME") to it },
        (glance?.trainerId ?: card?.trainerId)?.let { tr("ID No.") to it.toString().padStart(5, '0') },
        (s.money ?: card?.money)?.let { tr("MONEY") to groupedNumber(it) },
        (glance?.hours ?: card?.hours)?.let { h ->
            tr("PLAY TIME") to "$h:" + (glance?.minutes ?: card?.minutes ?: 0).toString().padStart(2, '0')
        },
        (glance?.badges ?: card?.badges)?.let { tr("BADGES") to it.toString() },
    )
}

/** The player's place as the game names it. */
private fun placeName(s: SnapshotView): String = gameCase(s.location.mapSecName)

/**
 * The shortcut bar: one tile per tab, [tileW] units wide, with the tab's icon and, when [labels],
 * its name under it; a tap hands the tab to [onOpen].
 */
@Composable
private fun HomeShortcutBar(tabs: List<String>, labels: Boolean, tileW: Float, t: HomeLayouts.Text, m: GbaTextMetrics, modifier: Modifier, onOpen: (String) -> Unit) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(m.u * HomeLayouts.GAP)) {
        for (id in tabs) {
            Column(
                Modifier.width(m.u * tileW).fillMaxHeight()
                    .background(OptionColors.listFill, PixelRoundedShape(m.u * 2))
                    .slotClickable(true, true) { onOpen(id) }.testTag("home-shortcut-$id"),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(Modifier.height(m.u * HomeLayouts.ICON), contentAlignment = Alignment.Center) {
                    TabIcons.forTab(id)?.let { PixelArt(it.bitmap, it.palette, Modifier.size(m.u * HomeLayouts.TILE_ICON)) }
                }
                if (labels) GbaText(companionTabLabel(id), OptionColors.label, OptionColors.labelShadow, m,
                    Modifier.padding(top = m.u * (HomeLayouts.shortcutHeight(true, t) - HomeLayouts.ICON - t.small)),
                    singleLine = true, truncate = true)
            }
        }
    }
}

private const val HOME_PARTY_SLOTS = 6
