/*
 * Shows one Pokémon from the save, found by a party index or a PC box slot, as a full-screen
 * detail page. MonPage looks up the entry and lays out a summary card beside or above a tabbed
 * pane. The selected tab is kept in PcBoxesState.detailTab. Most rows only set state.editing to an
 * Editing value naming the ref and the field, so a separate editor can open; gender, shiny and the
 * two stat buttons change the mon at once through state.edit. Which rows react depends on
 * editableMon and the editor's capability flags, and eggs and bad eggs get no tabs at all.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.garromex.app.companion.data.natureName
import com.garromex.app.companion.data.save.Gen3BoxMon
import com.garromex.app.companion.data.save.Gen3Gender
import com.garromex.app.companion.data.save.MonRef
import com.garromex.app.companion.data.save.SaveMon
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.gbaFocusRing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Display order of stat indices, where 0 is HP, 1 ATTACK, 2 DEFENSE, 3 SPEED, 4 SP. ATK and 5 SP.
 * DEF as statLabel maps them, so speed is listed last; it indexes the base, IV, EV and stat arrays
 * alike.
 */
private val SUMMARY_ORDER = intArrayOf(0, 1, 2, 4, 5, 3)
/**
 * Any index outside 0..4, not only 5, falls through to SP. DEF.
 */
fun statLabel(i: Int): String = tk(
    when (i) {
        0 -> "HP"
        1 -> "ATTACK"
        2 -> "DEFENSE"
        3 -> "SPEED"
        4 -> "SP. ATK"
        else -> "SP. DEF"
    }
)

/** Nature name, plus the stats it raises and lowers. */
fun natureLabel(nature: Int): String {
    // A nature packs the raised stat as nature / 5 and the lowered one as nature % 5, both in
    // natureLabelShort's five-stat order without HP; e.g. 7 gives up 1 (DEF) and down 2 (SPE),
    // while 0, 6, 12, 18 and 24 are neutral.
    val up = nature / 5
    val down = nature % 5
    val base = natureName(nature).caps()
    if (up == down) return base // neutral
    return base + "  +" + natureLabelShort(up) + " -" + natureLabelShort(down)
}

/**
 * Indices here skip HP, so 2 is speed, unlike statLabel where speed is 3; StatsTab adds 1 to
 * convert between the two.
 */
private fun natureLabelShort(i: Int) =
    tk(
        when (i) {
            0 -> "ATK"
            1 -> "DEF"
            2 -> "SPE"
            3 -> "SP.ATK"
            else -> "SP.DEF"
        }
    )

@Composable
fun MonPage(
    state: PcBoxesState,
    at: MonRef,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    iconLoader: MonIconLoader?,
    spriteLoader: MonSpriteLoader?,
    onClose: () -> Unit,
) {
    // The entry holds the mon and its level, or is null when the slot no longer holds one;
    // SideEffect runs onClose after this composition rather than during it, and nothing is drawn
    // meanwhile.
    val entry = state.data.mon(at)
    if (entry == null) {
        SideEffect(onClose)
        return
    }
    val (mon, level) = entry
    // Worked out once here and handed down, so every tab agrees on whether edits are allowed.
    val editable = editableMon(mon)
    // Remembered so the same interaction source survives recomposition of the blocking box.
    val modal = remember { MutableInteractionSource() }
    // Takes no focus itself and swallows clicks so nothing beneath the page reacts.
    Box(
        Modifier.fillMaxSize()
            .focusProperties { canFocus = false }
            .clickable(modal, null) {},
    ) {
        AppBackdrop()
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            // Party index, box and slot are shown 1-based; a blank or whitespace box name falls
            // back to a number, e.g. unnamed box 0, slot 5 reads "BOX 1 · 6".
            val loc = when (at) {
                is MonRef.Party -> tr("PARTY {0}", at.index + 1)
                is MonRef.Pc -> {
                    val name = state.data.boxName(at.at.box).trim()
                    (name.ifEmpty { "BOX " + (at.at.box + 1) }) + " · " + (at.at.slot + 1)
                }
            }
            ToolHeader(monLabel(mon), "EDIT", m, loc, onClose)
            Spacer(Modifier.height(m.u * 4))
            // Weight 1 gives the cards all height left after the header and the optional notice;
            // e.g. 800×600 dp is wide because 800 > 660.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                // Wide screens put the cards side by side; tall ones stack them.
                if (maxWidth > maxHeight * 1.1f) {
                    Row(
                        Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.spacedBy(m.u * 4),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The card takes about a third of the width and the tabs the rest; the
                        // weights add up to 1.
                        WhoCard(state, mon, level, at, small, iconLoader, spriteLoader,
                            Modifier.weight(0.34f).fillMaxHeight())
                        TabsPane(state, mon, level, at, editable, m, small,
                            Modifier.weight(0.66f).fillMaxHeight())
                    }
                } else {
                    Column(
                        Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(m.u * 4),
                    ) {
                        // No weight on the card here, so it takes its own height and TabsPane
                        // fills what remains.
                        WhoCard(state, mon, level, at, small, iconLoader, spriteLoader, Modifier.fillMaxWidth())
                        TabsPane(state, mon, level, at, editable, m, small,
                            Modifier.weight(1f).fillMaxWidth())
                    }
                }
            }
            // Messages from edits appear under the cards, at most two lines; picking a tab clears
            // them.
            state.notice?.let {
                Spacer(Modifier.height(m.u * 4))
                GbaText(
                    it, OptionColors.value, OptionColors.valueShadow, small,
                    maxLines = 2,
                )
            }
        }
    }
}

/**
 * Summary card: icon header, then dex number, trainer, origin and picture, all in a scroll area; a
 * bad egg shows only the header.
 */
@Composable
private fun WhoCard(
    state: PcBoxesState, m: SaveMon, level: Int, ref: MonRef,
    metrics: GbaTextMetrics, iconLoader: MonIconLoader?, spriteLoader: MonSpriteLoader?, modifier: Modifier,
) {
    OptionListWindow(metrics, modifier) {
        Column(Modifier.fillMaxWidth()) {
            PanelHeader(tr("POKéMON"), metrics)
            // weight with fill = false lets the column shrink to its content yet scroll once it is
            // taller than the card.
            Column(
                Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(metrics.u * 4),
                verticalArrangement = Arrangement.spacedBy(metrics.u * 2),
            ) {
                MonHeader(m, level, metrics, iconLoader, Modifier.fillMaxWidth(), 3f)
                if (!m.isBadEgg) {
                    // A null dex number hides the row; otherwise it is zero-padded to three
                    // digits, e.g. 25 becomes "025".
                    val dex = m.game.nationalDex(m.species)
                    if (!m.isEgg && dex != null) Fact(tr("No."), dex.toString().padStart(3, '0'), metrics)
                    Fact(tk("OT"), m.otName + " · " + id5(m.otTid), metrics)
                    // A met level of 0 is shown as hatched instead of "Lv0".
                    Fact(
                        tk("MET IN"),
                        if (m.metLevel == 0) m.metGameLabel + " · " + tr("HATCHED")
                        else m.metGameLabel + " · Lv" + m.metLevel,
                        metrics,
                    )
                    if (!m.isEgg && spriteLoader != null) {
                        Spacer(Modifier.height(metrics.u * 2))
                        // The picture is eight text lines tall, so it scales with the text
                        // metrics.
                        MonFrontPicture(spriteLoader, m.species, Modifier.fillMaxWidth().height(metrics.lineHeight * 8f))
                    }
                    // This message replaces the rename notice whenever editableMon says no.
                    if (!editableMon(m)) {
                        GbaText(
                            tr("Eggs stay as they are until they hatch."),
                            OptionColors.muted, OptionColors.mutedShadow, metrics,
                            maxLines = Int.MAX_VALUE,
                        )
                    } else if (state.editor.canWriteNames && !state.editor.isOwn(m)) {
                        GbaText(
                            tr("Traded Pokémon keep their name: only the trainer who caught it can rename it."),
                            OptionColors.muted, OptionColors.mutedShadow, metrics,
                            maxLines = Int.MAX_VALUE,
                        )
                    }
                }
            }
        }
    }
}

/** Front picture of the mon in the details card, loaded off the main thread. */
@Composable
private fun MonFrontPicture(
    loader: MonSpriteLoader,
    species: Int,
    modifier: Modifier,
) {
    // Starts as null, so PixelImage first draws with no bitmap; the load runs on the IO dispatcher
    // and restarts whenever loader or species changes.
    val bitmap by produceState<ImageBitmap?>(null, loader, species) {
        value = withContext(Dispatchers.IO) { loader.load(species) }
    }
    PixelImage(bitmap, 64, modifier)
}

@Composable
private fun Fact(label: String, value: String, metrics: GbaTextMetrics) {
    // Label and value split the row 38 to 62.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GbaText(
            label, OptionColors.label, OptionColors.labelShadow, metrics,
            modifier = Modifier.weight(0.38f),
        )
        GbaText(
            value, OptionColors.value, OptionColors.valueShadow, metrics,
            modifier = Modifier.weight(0.62f),
        )
    }
}

/**
 * Tab buttons and tab content for a hatched mon; eggs and bad eggs get an empty window so the
 * layout keeps its size.
 */
@Composable
private fun TabsPane(
    state: PcBoxesState, m: SaveMon, level: Int, ref: MonRef,
    editable: Boolean, metrics: GbaTextMetrics, small: GbaTextMetrics, modifier: Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(metrics.u * 4)) {
        if (!m.isEgg && !m.isBadEgg) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(metrics.u * 4),
                verticalAlignment = Alignment.Top,
            ) {
                // The when below must stay exhaustive, so a new DetailTab entry needs a label here
                // and a branch further down.
                PcBoxesState.DetailTab.entries.forEach { tab ->
                    OptionButton(
                        tk(when (tab) {
                            PcBoxesState.DetailTab.INFO -> "INFO"
                            PcBoxesState.DetailTab.STATS -> "STATS"
                            PcBoxesState.DetailTab.MOVES -> "MOVES"
                        }),
                        metrics,
                        onClick = { state.detailTab = tab; state.notice = null },
                        value = state.detailTab == tab,
                    )
                }
            }
        }
        // One weighted modifier shared by every branch, so each tab fills the space under the
        // buttons.
        val frame = Modifier.weight(1f).fillMaxWidth()
        if (m.isEgg || m.isBadEgg) {
            OptionListWindow(small, frame) {}
        } else when (state.detailTab) {
            PcBoxesState.DetailTab.INFO -> InfoTab(state, m, level, ref, editable, small, frame)
            PcBoxesState.DetailTab.STATS -> StatsTab(state, m, level, ref, editable, small, frame)
            PcBoxesState.DetailTab.MOVES -> MovesTab(state, m, ref, editable, small, frame)
        }
    }
}

/**
 * Each row passes a handler only when that field may change; a null handler leaves the row
 * unfocusable.
 */
@Composable
private fun InfoTab(
    state: PcBoxesState, m: SaveMon, level: Int, ref: MonRef,
    editable: Boolean, metrics: GbaTextMetrics, modifier: Modifier,
) {
    val editor = state.editor
    OptionListWindow(metrics, modifier) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        ) {
            // One counter across all rows so the shading alternates down the list.
            var index = 0
            // Renaming needs name writing, a mon the editor counts as own, and not a Gen3BoxMon
            // whose language is 1.
            val nameable = editor.canWriteNames && editor.isOwn(m) && !(m is Gen3BoxMon && m.language == 1)
            InfoRow(metrics,
                editable, index++ % 2 == 1, tk("NICKNAME"), monLabel(m),
                if (nameable) { { state.editing = PcBoxesState.Editing.Nickname(ref) } } else null,
            )
            // The handler is dropped only when the level is at least 100 and
            // editor.levelAsRead(ref) is at least the shown level; e.g. 100 shown and 99 read
            // still opens the editor.
            InfoRow(metrics,
                editable, index++ % 2 == 1, tk("LEVEL"), level.toString(),
                if (level >= 100 && editor.levelAsRead(ref) >= level) null
                else ({ state.editing = PcBoxesState.Editing.Level(ref) }),
            )
            // Nature can always be picked when the page is editable.
            InfoRow(metrics,
                editable, index++ % 2 == 1, tk("NATURE"), natureLabel(m.nature),
            ) { state.editing = PcBoxesState.Editing.Nature(ref) }
            val abilities = m.game.abilities(m.species)
            // Counting distinct values means a species listing the same ability twice, e.g. [x,
            // x], has one choice and no handler.
            val canAbility = abilities.distinct().size >= 2
            InfoRow(metrics,
                editable, index++ % 2 == 1, tk("ABILITY"), m.game.abilityName(m.ability),
                if (canAbility) { { state.editing = PcBoxesState.Editing.Ability(ref) } } else null,
            )
            // A null gender is shown as NONE, like genderless.
            InfoRow(metrics,
                editable, index++ % 2 == 1, tk("GENDER"), when (m.gender) {
                Gen3Gender.MALE -> tk("MALE")
                Gen3Gender.FEMALE -> tk("FEMALE")
                Gen3Gender.GENDERLESS, null -> tk("NONE")
            },
                if (!m.game.hasBothGenders(m.species)) null
                else { {
                    // The flip goes male to female and anything else to male; it is applied at
                    // once through reroll, and only for species that have both genders.
                    val gender = if (m.gender == Gen3Gender.MALE) Gen3Gender.FEMALE else Gen3Gender.MALE
                    state.edit { it.reroll(ref, gender = gender) }
                } },
            )
            InfoRow(metrics,
                editable, index++ % 2 == 1, tk("SHINY"), tk(if (m.isShiny) "YES" else "NO"),
            ) { state.edit { it.reroll(ref, shiny = !m.isShiny) } }
            // Item 0 means none; the row cannot be edited without item support or while the item
            // is mail.
            InfoRow(metrics,
                editable, index++ % 2 == 1, tk("ITEM"),
                if (m.heldItem == 0) tk("NONE") else itemLabel(m.game, m.heldItem),
                if (!editor.canEditItems || m.game.isMail(m.heldItem)) null
                else ({ state.editing = PcBoxesState.Editing.HeldItem(ref) }),
            )
            InfoRow(metrics,
                editable, index++ % 2 == 1, tk("FRIENDSHIP"), m.friendship.toString(),
            ) { state.editing = PcBoxesState.Editing.Friendship(ref) }
            // 0 reads as none, a non-zero value with a zero low nibble as cured (e.g. 0x30),
            // anything else as infected (e.g. 0x31); the row is never editable.
            InfoRow(metrics,
                editable, index++ % 2 == 1, tk("POKéRUS"),
                when {
                    m.pokerus == 0 -> tk("NONE")
                    m.pokerus and 0x0F == 0 -> tk("CURED")
                    else -> tk("INFECTED")
                },
                null,
            )
        }
    }
}

@Composable
private fun InfoRow(
    metrics: GbaTextMetrics, editable: Boolean, alt: Boolean,
    label: String, value: String, onClick: (() -> Unit)?,
) {
    // onClick rechecks editable and the handler, so an unfocusable row still ignores clicks that
    // reach it.
    OptionLine(
        label, value, false, metrics, labelWidth = 0.36f,
        focusable = editable && onClick != null, striped = alt,
        onClick = { if (editable && onClick != null) onClick() },
    )
}

@Composable
private fun StatsTab(
    state: PcBoxesState, m: SaveMon, level: Int, ref: MonRef,
    editable: Boolean, metrics: GbaTextMetrics, modifier: Modifier,
) {
    // Computed stats, base stats, IVs and EVs are all indexed by statLabel's numbering, so
    // SUMMARY_ORDER picks the same stat from each.
    val stats = m.game.stats(m, level)
    val base = m.game.baseStats(m.species)
    val ivs = m.ivs
    val evs = m.evs
    // +1 turns the nature's HP-less index into a statLabel index; e.g. nature 13 raises 13 / 5 + 1
    // = 3 (SPEED) and lowers 13 % 5 + 1 = 4 (SP. ATK).
    val up = m.nature / 5 + 1
    val down = m.nature % 5 + 1
    OptionListWindow(metrics, modifier) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = metrics.u * 4, vertical = metrics.u * 2),
            verticalArrangement = Arrangement.Top,
        ) {
            // One column per fact: the name column carries the +/-, the rest align
            // under their headers.
            Row(Modifier.fillMaxWidth().height(metrics.rowHeight), verticalAlignment = Alignment.CenterVertically) {
                // 0.34 plus four columns of 0.165 adds up to 1, and StatCell uses the same 0.165
                // so values line up under these headers.
                Spacer(Modifier.weight(0.34f))
                listOf(tk("BASE"), tk("IV"), tk("EV"), tk("STAT")).forEach {
                    Box(Modifier.weight(0.165f), contentAlignment = Alignment.Center) {
                        GbaText(it, OptionColors.groupTitleText, OptionColors.groupTitleShadow, metrics)
                    }
                }
            }
            SUMMARY_ORDER.forEach { i ->
                Row(Modifier.fillMaxWidth().height(metrics.rowHeight), verticalAlignment = Alignment.CenterVertically) {
                    // Neutral natures mark nothing; otherwise only the raised and lowered rows get
                    // a sign and the value colour.
                    val mark =
                        if (up == down) "" else when (i) { up -> " +"; down -> " -"; else -> "" }
                    val bent = mark.isNotEmpty()
                    GbaText(
                        statLabel(i) + mark,
                        if (bent) OptionColors.value else OptionColors.label,
                        if (bent) OptionColors.valueShadow else OptionColors.labelShadow,
                        metrics,
                        modifier = Modifier.weight(0.34f),
                    )
                    // Base and final stats are read-only; the IV and EV cells open the same Stat
                    // editor, with false for IVs and true for EVs.
                    StatCell(base[i].toString(), metrics, null)
                    StatCell(ivs[i].toString(), metrics,
                        if (editable) { { state.editing = PcBoxesState.Editing.Stat(ref, i, false) } } else null)
                    StatCell(evs[i].toString(), metrics,
                        if (editable) { { state.editing = PcBoxesState.Editing.Stat(ref, i, true) } } else null)
                    StatCell(stats[i].toString(), metrics, null, emphasized = true)
                }
            }
            Spacer(Modifier.height(metrics.u * 2))
            // The EV total is shown against a fixed cap of 510; this label does not limit anything
            // itself.
            GbaText(tr("EVs {0} of {1}", evs.sum(), 510), OptionColors.label, OptionColors.labelShadow, metrics)
            if (editable) {
                Spacer(Modifier.height(metrics.u * 2))
                Row(horizontalArrangement = Arrangement.spacedBy(metrics.u * 3), verticalAlignment = Alignment.Top) {
                    // MAX IVs writes 31 into all six IVs and is active only while some IV is
                    // lower; CLEAR EVs zeroes all six and is active only while some EV is above 0.
                    OptionButton(tk("MAX IVs"), metrics,
                        onClick = { state.edit { it.setIvs(ref, IntArray(6) { 31 }) } },
                        modifier = Modifier.weight(1f),
                        active = ivs.any { it < 31 })
                    OptionButton(tk("CLEAR EVs"), metrics,
                        onClick = { state.edit { it.setEvs(ref, IntArray(6)) } },
                        modifier = Modifier.weight(1f),
                        active = evs.any { it > 0 })
                }
            }
        }
    }
}

/**
 * One cell of the stats grid: editable cells get a framed, focusable button,
 * read-only cells are plain text.
 */
@Composable
private fun RowScope.StatCell(
    text: String, metrics: GbaTextMetrics, onClick: (() -> Unit)?, emphasized: Boolean = false,
) {
    // Same 0.165 weight as the header columns; the padding keeps framed cells apart.
    Box(Modifier.weight(0.165f).fillMaxHeight().padding(metrics.u), contentAlignment = Alignment.Center) {
        // Only a clickable cell gets the soft frame and the focus ring.
        if (onClick != null) {
            val u = metrics.u
            // A source per cell lets each framed cell track its own focus and show the ring.
            val source = remember { MutableInteractionSource() }
            val focused by source.collectIsFocusedAsState()
            Box(
                Modifier.fillMaxSize()
                    .gbaFocusRing(focused, PixelRoundedShape(2 * u))
                    .drawBehind {
                        // Corner radius is two units and the pixel step one unit, both in pixels;
                        // the fill is drawn first and the frame over it, all behind the text.
                        val r = 2 * u.toPx()
                        drawPixelRoundRect(OptionColors.titleFill, radius = r, pixel = u.toPx())
                        drawPixelRoundFrame(OptionColors.frameDark, Offset.Zero, size, r, u.toPx())
                    }
                    .soundClickable(source, LocalIndication.current, onClick = onClick),
                contentAlignment = Alignment.Center,
            ) {
                GbaText(text, OptionColors.value, OptionColors.valueShadow, metrics)
            }
        } else {
            GbaText(text,
                if (emphasized) OptionColors.value else OptionColors.label,
                if (emphasized) OptionColors.valueShadow else OptionColors.labelShadow,
                metrics,
            )
        }
    }
}

@Composable
private fun MovesTab(
    state: PcBoxesState, m: SaveMon, ref: MonRef,
    editable: Boolean, metrics: GbaTextMetrics, modifier: Modifier,
) {
    OptionListWindow(metrics, modifier) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // Empty move slots (id 0) are dropped; i is the position in this filtered list.
            val moves = m.moves.filter { it != 0 }
            moves.forEachIndexed { i, id ->
                val bonuses = (m.ppBonuses shr (i * 2)) and 0x03
                // Shows current PP from m.pp[i] against that maximum.
                OptionLine(
                    moveLabel(id, m.game),
                    "PP " + m.pp[i] + "/" + m.game.ppWithBonus(id, bonuses),
                    false, metrics, labelWidth = 0.62f,
                    focusable = editable,
                    striped = i % 2 == 1,
                    onClick = { if (editable) state.editing = PcBoxesState.Editing.Move(ref, i) },
                )
            }
            // With fewer than four moves an extra row opens the Move editor at index moves.size,
            // the next free slot, and continues the striping.
            if (editable && moves.size < 4)
                OptionLine(
                    tr("ADD MOVE"), null, false, metrics,
                    focusable = true,
                    striped = moves.size % 2 == 1,
                    onClick = { state.editing = PcBoxesState.Editing.Move(ref, moves.size) },
                )
            // The hint appears only when the moves can be edited.
            if (editable)
                GbaText(
                    tr("Only moves it could learn by now are offered: by level, TM, HM or a move tutor."),
                    OptionColors.muted, OptionColors.mutedShadow, metrics,
                    maxLines = Int.MAX_VALUE,
                    modifier = Modifier.padding(metrics.u * 4),
                )
        }
    }
}
