package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.CompanionSettings
import com.garromex.app.companion.GamePickActions
import com.garromex.app.companion.ItemUse
import com.garromex.app.companion.StateSlots
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.NuzlockeSample
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.TrainerCardInfo
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.DarkMode

/** The companion tabs that have a page in this build; the bar shows the user's tabs among them. */
internal val COMPANION_PAGES: Set<String> = setOf("PARTY", "MISSIONS", "NUZLOCKE",
    "STATES", "CARD") +
    setOf("DUNGEON", "JOBS", "HUNT") +
    setOf("MAP") +
    setOf("ACHIEVEMENTS") +
    setOf("BOXES") + setOf("ITEMS") + setOf("BATTLE") +
    setOf("DEX") +
    setOf("GUIDE") +
    setOf("HOME") +
    setOf(SETTINGS_TAB)

/** The settings' tab (ModernGlyph's SETTINGS), the bar's last, whichever tabs the user keeps. */
internal const val SETTINGS_TAB = "SETTINGS"

/**
 * The companion: a bar of the user's tabs ([CompanionSettings.companionTabs], those with a page)
 * over the page of the open tab, which starts at [initialTab] when given. While the game gives no
 * readable snapshot the page shows why (the snapshot's error, or that the game is not read).
 * BACK (through [back]) from a page other than the first tab returns to the first tab. [keys]
 * move the focus between the bar and the page; [battleInput] is the host's battle input, which
 * the battle pages take; [slots] are the game screen's state slots, which the STATES page works
 * whether or not the game is read; [itemUse] is the game screen's item use, with which the ITEMS
 * page uses, gives and stores the bag's items; [gamePick] answers a best-effort ROM's game picker
 * ([SnapshotView.gamePicker]).
 */
@Composable
internal fun CompanionScreen(
    snapshot: SnapshotView,
    settings: CompanionSettings? = null,
    battleInput: BattleInput? = null,
    back: CompanionBack? = null,
    keys: CompanionKeys? = null,
    initialTab: String? = null,
    initialMon: Int? = null,
    slots: StateSlots? = null,
    itemUse: ItemUse? = null,
    gamePick: GamePickActions? = null,
    achievements: com.garromex.app.companion.CompanionAchievements? = null,
    capture: com.garromex.app.companion.KeyCapture? = null,
) {
    val m = rememberGbaTextMetrics()
    val stored = settings?.companionTabs ?: com.garromex.app.companion.DEFAULT_COMPANION_TABS
    val tabs = (stored.filter { it in COMPANION_PAGES && it != SETTINGS_TAB }.ifEmpty { COMPANION_PAGES.toList() - SETTINGS_TAB }) +
        listOfNotNull(SETTINGS_TAB.takeIf { settings != null })
    var tab by rememberSaveable { mutableStateOf(initialTab?.takeIf { it in tabs } ?: tabs.first()) }
    if (tab !in COMPANION_PAGES) tab = tabs.first() // HOME's shortcuts open pages off the bar
    back?.Handler(tab != tabs.first()) { tab = tabs.first() }
    // Opening a page that spoils (DEX, GUIDE) raises the one-time spoiler ask, shown here over the page; so is one raised
    // in game while the companion is open (the game's own host hides while it is).
    LaunchedEffect(tab) { notePageOpened(tab) }
    Column(Modifier.fillMaxSize().testTag("companion")) {
        Box(Modifier.fillMaxWidth().weight(1f)) {
            when {
                // The slots are read and written apart from the game's memory; the list is read
                // when the page opens and again after each of its requests.
                tab == "STATES" -> StatesScreen(slots, 0L)
                tab == "ACHIEVEMENTS" -> AchievementsScreen(achievements, Modifier.padding(m.u * 4)) // the RetroAchievements session's, read game or not
                // The settings pages the host's settings offer (the game's buttons and hotkeys, through the host's key capture; the manual).
                tab == SETTINGS_TAB && settings != null -> CompanionSettingsScreen(settings, remember { SettingsUiState() },
                    capture ?: remember { com.garromex.app.companion.KeyCapture() }, m, rememberGbaTextMetrics(0.75f), Modifier.padding(m.u * 4))
                !snapshot.connected || snapshot.error != null -> CompanionNotice(
                    snapshot.error ?: tr("The game is not read yet."), m,
                )
                // A tap on the picked mon opens its detail page, with what it can learn where the Pokédex is read.
                tab == "PARTY" -> PartyScreen(snapshot.party, initialMon, back,
                    snapshot.pokedex?.tables?.let { LearnContext(it, snapshot.guideTables, snapshot.items, settings?.showHints ?: true) })
                // The cards and shortcuts the user keeps; a slot, card or shortcut opens its tab.
                tab == "HOME" -> HomeScreen(snapshot, settings, { tab = it }, Modifier.padding(m.u * 4))
                tab == "MISSIONS" -> MissionsScreen(snapshot.missions)
                // The area as the run's tracker keys it (Gen 1 maps fold into their areas).
                tab == "NUZLOCKE" -> NuzlockeSample.of(snapshot).let { NuzlockeScreen(it.area, it.areaName) }
                tab == "CARD" -> TrainerCardPage(snapshot.trainerCard, m)
                // The Mystery Dungeon pages, over their backdrop; they draw nothing for other games.
                tab == "DUNGEON" -> { PmdBackdrop(); PmdDungeonScreen(snapshot, Modifier.padding(m.u * 4)) }
                tab == "JOBS" -> { PmdBackdrop(); PmdJobsScreen(snapshot, Modifier.padding(m.u * 4)) }
                // A RESETS hunt loads the slots or restarts the game through the host's settings (RestartGameHandler).
                tab == "HUNT" -> HuntScreen(snapshot, slots, settings?.let(::RestartGameHandler))
                tab == "MAP" -> MapScreen(snapshot, Modifier.padding(m.u * 4))
                // The PC boxes where the reader reads them (the GBA reader where the config gives the storage).
                tab == "BOXES" -> snapshot.pcBoxes?.takeIf { it.boxes.isNotEmpty() }
                    ?.let { BoxesPage(it, snapshot.pokedex?.tables, itemUse, Modifier.padding(m.u * 4), back) }
                    ?: CompanionNotice(tr("The game's PC boxes are not read."), m)
                // The game's Pokédex where its reader reads one.
                tab == "DEX" -> snapshot.pokedex?.let { DexScreen(it, snapshot, back, Modifier.padding(m.u * 4)) } ?: CompanionNotice(tr("The game's Pokédex is not read."), m)
                // The game's bag over its backdrop (none for most games).
                // A selected item's bar shows which party members can learn a TM and where the item is found.
                tab == "ITEMS" -> { ItemsBackdrop(com.garromex.app.companion.data.activeGame, Modifier.fillMaxSize()); ItemsScreen(snapshot.items, Modifier.padding(m.u * 4), use = itemUse, party = snapshot.party,
                    onItemColor = itemRowContent(snapshot.pokedex?.tables?.let { LearnContext(it, snapshot.guideTables, snapshot.items, settings?.showHints ?: true) },
                        com.garromex.app.companion.data.activeGame, snapshot, rememberGuideSource(snapshot))) }
                // With the battle focus setting on, the foe's and your battlers' focus pages in a battle.
                tab == "BATTLE" && settings?.battleFocus == true && snapshot.battlePlayer.isNotEmpty() -> BattleFocusPage(snapshot)
                // With battle info on and first, the battle info page in its place.
                tab == "BATTLE" && settings != null && settings.battleInfo && settings.battleInfoFirst && snapshot.battlePlayer.isNotEmpty() ->
                    BattleInfoScreen(snapshot, settings.cheatsEnabled, Modifier.padding(m.u * 4))
                // The battle keys for the lead battler, on the host's battle input; out of battle, a notice.
                tab == "BATTLE" -> snapshot.battlePlayer.firstOrNull()?.let {
                    BattleControlsScreen(it, battleInput, snapshot.battleInputState, snapshot.party, Modifier.fillMaxSize(),
                        true, snapshot.battleOpponent, settings?.battleStyle ?: com.garromex.app.companion.BattleStyle.GEN4)
                } ?: CompanionNotice(tr("NOT IN A BATTLE"), m)
                // The guide of where the player stands, on the game's guide and the ROM's tables.
                tab == "GUIDE" -> rememberGuideSource(snapshot)?.let { GuideScreen(snapshot, it, remember { GuideUiState() }) }
                    ?: CompanionNotice(tr("The game's guide is not read."), m)
            }
            // A best-effort ROM: its notices, and the picker of which game it is, open while no game
            // is matched or declined, and again from WRONG GAME? / PICK AGAIN.
            val picker = snapshot.gamePicker
            if (gamePick != null && picker != null) {
                var picking by rememberSaveable { mutableStateOf(snapshot.bestEffort == null && !picker.declined) }
                snapshot.bestEffort?.let { BestEffortNotices(it, gamePick, null) { picking = true } }
                if (picking) GamePickerOverlay(picker, gamePick, null) { picking = false }
            }
            SpoilerAskHost(true, false, true)
        }
        CompanionTabBar(tabs, tab, m) { tab = it }
    }
}

/** The bar of tab buttons; the open tab is marked and a tap opens another. */
@Composable
private fun CompanionTabBar(tabs: List<String>, open: String, m: GbaTextMetrics, onOpen: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(m.u * 2).testTag("companion-tabs"),
        horizontalArrangement = Arrangement.spacedBy(m.u * 2),
    ) {
        tabs.forEachIndexed { i, id ->
            OptionButton(
                label = companionTabLabel(id),
                metrics = m,
                onClick = { onOpen(id) },
                modifier = Modifier.weight(1f).focusStart(i == 0).testTag("companion-tab-$id"),
                value = id == open,
            )
        }
    }
}

/** The game's trainer card in its cart's art, once the art is cut from the ROM; else why not. */
@Composable
private fun TrainerCardPage(card: TrainerCardInfo?, m: GbaTextMetrics) {
    val art = rememberTrainerCardArt(card?.style)
    if (card != null && art != null) TrainerCardScreen(card, art, Modifier.testTag("trainer-card"))
    else CompanionNotice(tr(if (card == null) "This game shows no trainer card." else "The card's art is not read yet."), m)
}

/** One line of text in the page's place, when there is nothing to show. */
@Composable
internal fun CompanionNotice(text: String, m: GbaTextMetrics) {
    Box(Modifier.fillMaxSize().padding(m.u * 8), contentAlignment = Alignment.Center) {
        OptionListWindow(m) {
            GbaText(text, OptionColors.label, OptionColors.labelShadow, m, Modifier.padding(m.u * 4), maxLines = 3)
        }
    }
}

/**
 * The party page in the Modern look: the party window with the six slots on its list side and the
 * picked creature's stage beside them. A tap on a slot picks it, a tap on the picked one opens its
 * [MonDetailScreen] (with [learn]; [back] closes it); [initialMon] picks the first one shown (the
 * lead when absent or out of range).
 */
@Composable
internal fun PartyScreen(party: List<MonView>, initialMon: Int? = null, back: CompanionBack? = null, learn: LearnContext? = null) {
    var picked by remember { mutableIntStateOf(initialMon?.takeIf { it in party.indices } ?: 0) }
    var open by remember { mutableStateOf<Int?>(null) }
    open?.let(party::getOrNull)?.let { MonDetailScreen(it, learn, back, { open = null }, Modifier.padding(12.dp)); return }
    val dark = DarkMode.on
    val accent = OptionColors.tabSelectedFill
    val paper = OptionColors.listFill
    Row(
        Modifier.fillMaxSize().padding(12.dp).drawBehind {
            drawModernPartyWindow(PARTY_LIST_SHARE, accent, paper, dark)
        },
    ) {
        Column(Modifier.weight(PARTY_LIST_SHARE).fillMaxSize()) {
            for (i in 0 until PARTY_SLOTS) {
                ModernPartySlot(
                    view = party.getOrNull(i),
                    selected = i == picked,
                    onClick = { if (i == picked && party.getOrNull(i) != null) open = i else picked = i },
                    modifier = Modifier.fillMaxWidth().weight(1f).testTag("party-slot-$i"),
                )
            }
        }
        ModernPartyStage(party.getOrNull(picked), Modifier.weight(1f - PARTY_LIST_SHARE).fillMaxSize())
    }
}

private const val PARTY_SLOTS = 6

/** The share of the party window's width the slot list takes. */
private const val PARTY_LIST_SHARE = 0.56f
