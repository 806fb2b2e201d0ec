/*
 * Draws the battle menus for moves and for the party, each as a fixed column of rows with a CANCEL
 * row at the bottom and an optional what-if card floating over it. BattleMoveList and
 * BattlePartyList pick the row states from the battle input, the select callbacks and the disabled
 * flag. Row clicks go to the select callback when one is given, otherwise to BattleInput. In
 * what-if mode, rememberMoveNumbers and recommendedSwitch add damage ranges and BEST tags, and
 * holding a row through rememberHeldRow shows a detail card. PartyListRow paints each party slot
 * on a canvas using pixel units taken from the slot height.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.times
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.Spoilers
import com.garromex.app.companion.data.DamageRange
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.MoveView
import com.garromex.app.companion.data.TurnOrder
import com.garromex.app.companion.data.activeGame
import com.garromex.app.companion.data.bestMoveIndex
import com.garromex.app.companion.data.damageRange
import com.garromex.app.companion.data.typeLabel
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.AppColors
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * The foe row's height as a fraction of a move row's height: a 40 dp move row gives a 22 dp foe
 * row.
 */
const val TURN_ORDER_ROW = 0.55f

/**
 * Used by TurnOrderRow only when gen5 is set; Gen5RowShadow replaces the usual text shadow on that
 * row.
 */
private val Gen5RowFill = Color(0xFF2C2C30)
/**
 * Colors the HITS YOU threat text; Gen5Threat replaces it in the gen5 style.
 */
private val MoveThreat = Color(0xFFC0302A)
private val Gen5Threat = Color(0xFFFF8A80)
private val Gen5RowShadow = Color(0xFF101010)

/**
 * Always shows four move rows, with missing moves as blank slots. Rows are live only when there is
 * a BattleInput or an onMoveSelected callback, the list is not disabled and the move has PP left.
 * A click calls the callback when one is given, otherwise input.selectMove.
 */
@Composable
fun BattleMoveList(
    moves: List<MoveView>, input: BattleInput?, disabled: Boolean,
    whatIf: Boolean, width: Dp, rowHeight: Dp, spacing: Dp, padding: Dp,
    onCancel: () -> Unit,
    onMoveSelected: ((Int) -> Unit)? = null, selectedIndex: Int = -1,
    gen5: Boolean = false,
    attacker: MonView? = null, defender: MonView? = null,
    turnOrder: TurnOrder? = null, heldRow: Int? = null,
) {
    // Back stays active only while something could take the choice, matching the rows' live state.
    CompanionBackHandler(((input != null) || onMoveSelected != null) && !disabled, onCancel)
    // Outside what-if, or without both mons, the damage list is empty, so every getOrNull below
    // yields null and rows fall back to showing power.
    val (moveDamage, bestMove) = rememberMoveNumbers(moves, attacker, defender, whatIf)
    val inertMoves = onMoveSelected == null
    // Holding to peek is offered only in the plain battle list, never when a selection callback
    // drives the rows.
    val canWhatIf = whatIf && attacker != null && defender != null && inertMoves
    // Hold on a move to read the what-if numbers as one full-width card.
    val (heldRowState, peekIndex) = rememberHeldRow(canWhatIf, heldRow)
    // The outer Box lets the what-if card overlay the Column rather than push rows down.
    Box(Modifier.width(width), contentAlignment = Alignment.TopStart) {
    Column(Modifier.width(width), verticalArrangement = Arrangement.spacedBy(spacing)) {
        // Re-read when spoiler hiding flips.
        val hiding = Spoilers.hiding
        // threatWords gets the defender first, so the line describes the foe's threat against your
        // mon. It is keyed on hiding so the text is rebuilt when spoiler hiding changes.
        val threat = remember(attacker, defender, whatIf, hiding) {
            if (whatIf && attacker != null && defender != null) {
                threatWords(defender, attacker)
            } else null
        }
        // The foe's name, threat line and turn order head the column.
        if ((turnOrder != null || threat != null) && defender != null) {
            TurnOrderRow(defender, turnOrder, threat, TURN_ORDER_ROW * rowHeight,
                padding, gen5)
        }
        // Always exactly four slots, so the list keeps its height whatever the move count.
        repeat(4) { index ->
            val rowModifier = Modifier.focusStart(index == 0).fillMaxWidth().height(rowHeight)
            // A hold is attached only to slots that hold a real move.
            val heldModifier = rowModifier.holdRow(
                enabled = canWhatIf && moves.getOrNull(index) != null,
                index = index, held = heldRowState)
            // Elvis binds tighter than &&, so a slot with no move resolves to false before the
            // input and disabled checks. In onClick, invoke returns Unit, so input is used only
            // when there is no callback.
            if (gen5) Gen5MoveRow(moves.getOrNull(index), rememberGbaTextMetrics(unit = 1f).u, padding,
                enabled = moves.getOrNull(index)?.let { it.pp > 0 }
                    ?: false && ((input != null) || (onMoveSelected != null)) && !disabled,
                free = inertMoves, selected = index == selectedIndex,
                whatIf = whatIf, modifier = heldModifier,
                damage = moveDamage.getOrNull(index), best = index == bestMove,
                onClick = { onMoveSelected?.invoke(index) ?: input?.selectMove(index) })
            else MoveListRow(moves.getOrNull(index), index, input, disabled, whatIf, padding,
                heldModifier, onMoveSelected, index == selectedIndex,
                damage = moveDamage.getOrNull(index), best = index == bestMove)
        }
        // The CANCEL row is 0.7 of a move row: 28 dp for 40 dp rows.
        ListCancel((input != null || onMoveSelected != null) && !disabled,
            0.7f * rowHeight, padding, gen5, onCancel)
    }
        // The what-if card floats over the list, aligned away from the held row.
        peekIndex?.let { MoveWhatIfCard(moves, it, attacker, defender,
            rememberGbaTextMetrics(unit = 1f),
            Modifier.padding(end = padding).fillMaxWidth().align(awayFrom(it, 2))) }
    }
}

/**
 * One classic-style move button. Its live state follows the same rule as the gen5 row: a move with
 * PP left, a BattleInput or callback, and not disabled.
 */
@Composable
private fun MoveListRow(
    move: MoveView?, index: Int, input: BattleInput?, disabled: Boolean,
    whatIf: Boolean, padding: Dp, modifier: Modifier,
    onMoveSelected: ((Int) -> Unit)? = null, selected: Boolean = false,
    damage: DamageRange? = null, best: Boolean = false,
) {
    // The move name is the height-fit baseline; its detail line rides 75/100 of it.
    val nameM = rememberGbaTextMetrics(unit = 1f)
    // The detail line, pills and PP use three quarters of the name's unit.
    val detailM = rememberGbaTextMetrics(unit = 0.75f)
    val u = nameM.u
    val enabled = move != null && move.pp > 0 &&
        ((input != null) || (onMoveSelected != null)) && !disabled
    // Empty rows use the dark slot fill; the border turns gold on the selected row,
    // otherwise it takes the move's type color.
    val fill = if (move == null) AppColors.slotFillDark else moveCardFill
    val borderColor = when {
        selected && move != null -> suggestGold
        move != null -> AppColors.typeColors[move.type] ?: AppColors.slotFrame
        else -> AppColors.slotFrame
    }

    // Content is inset 9 units on the left and 4 units plus the caller's padding on the right.
    PlatinumButton(fill, borderColor, modifier, enabled,
        free = onMoveSelected == null, contentPadding = PaddingValues(start = 9 * u, end = 4 * u + padding),
        onClick = { onMoveSelected?.invoke(index) ?: input?.selectMove(index) }) {
        if (move == null) {
            GbaText("—", AppColors.muted, Color.Transparent, nameM)
        } else {
            // Two lines inside the row: the name with its PP, then the type pill with
            // the power (or the damage range in what-if) and the matchup verdict.
            Column(Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.SpaceEvenly) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically) {
                    GbaText(move.name, color = AppColors.text,
                        shadow = moveTextShadow, metrics = nameM, modifier = Modifier.weight(1f),
                        bold = gameBoldLabels())
                    // The BEST pill sits between the name and the PP, with a 3-unit gap after it.
                    if (best) { ListPill(tr("BEST"), suggestGold, detailM)
                        Spacer(Modifier.width(3 * u)) }
                    GbaText(tr("PP {0}", move.pp), color = AppColors.text,
                        shadow = moveTextShadow, metrics = detailM)
                }
                Row(Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(3 * u),
                    verticalAlignment = Alignment.CenterVertically) {
                    ListPill(typeLabel(move.type), AppColors.typeColors[move.type] ?: AppColors.muted, detailM)
                    // When a damage range exists it replaces the PWR label, and it is clipped to
                    // one line.
                    if (damage != null) GbaText(damageWords(damage), color = AppColors.text,
                        shadow = Color.Transparent, metrics = detailM, modifier = Modifier.weight(1f),
                        maxLines = 1)
                    else GbaText(tr("PWR {0}", powerLabel(move.power)), color = AppColors.muted,
                        shadow = Color.Transparent, metrics = detailM, modifier = Modifier.weight(1f))
                    // Only the first matchup entry counts. A pct of 0 is IMMUNE, above 100 is
                    // SUPER, below 100 is RESISTED, and exactly 100 is NEUTRAL; so 50 reads
                    // RESISTED and 200 reads SUPER.
                    val verdict = move.vs.firstOrNull()
                    if (whatIf && verdict != null)
                        ListPill(when {
                            verdict.pct == 0 -> tr("IMMUNE {0}", verdict.label)
                            verdict.pct > 100 -> tr("SUPER {0}", verdict.label)
                            verdict.pct < 100 -> tr("RESISTED {0}", verdict.label)
                            else -> tr("NEUTRAL {0}", verdict.label) }, verdictColor(verdict.pct), detailM)
                }
            }
        }
    }
}

/** The damage range of each move against the defender and the best move's index;
 *  empty and null outside what-if or without both mons. */
@Composable
fun rememberMoveNumbers(
    moves: List<MoveView>, attacker: MonView?, defender: MonView?, whatIf: Boolean,
): Pair<List<DamageRange?>, Int?> {
    // Keyed on the move list too, because each range is worked out per move.
    val damage = remember(moves, attacker, defender, whatIf) {
        if (!whatIf || attacker == null || defender == null) emptyList()
        else moves.map { damageRange(attacker, defender, it) }
    }
    // Not keyed on moves, since bestMoveIndex takes only the two mons.
    val best = remember(attacker, defender, whatIf) {
        if (!whatIf || attacker == null || defender == null) null
        else bestMoveIndex(attacker, defender)
    }
    return damage to best
}

/** The range label, followed by its hits label when there is one. */
fun damageWords(d: DamageRange): String =
    d.hitsLabel?.let { "${d.label} $it" } ?: d.label

/** The foe's row at the head of the move list: its name, the threat line and the
 *  turn-order tag. */
@Composable
private fun TurnOrderRow(
    view: MonView, order: TurnOrder?, threat: String?, height: Dp,
    inset: Dp, gen5: Boolean,
) {
    // lineM supplies only the unit for the notch and the padding; all text uses the smaller trioM.
    val lineM = rememberGbaTextMetrics(unit = 1f)
    val trioM = rememberGbaTextMetrics(unit = 0.75f)
    val u = lineM.u
    Row(Modifier.fillMaxWidth().height(height)
        .background(if (gen5) Gen5RowFill else moveCardFill, NotchedShape(u))
        .padding(start = 6 * u, end = 4 * u + inset),
        verticalAlignment = Alignment.CenterVertically) {
        GbaText(view.shownName, if (gen5) Color.White else AppColors.text, if (gen5) Gen5RowShadow else moveTextShadow,
            trioM, Modifier.weight(1f), maxLines = 1)
        // The threat text keeps a 3-unit gap before the turn-order pill.
        if (threat != null)
            GbaText(tr("HITS YOU {0}", threat), if (gen5) Gen5Threat else MoveThreat,
                if (gen5) Gen5RowShadow else moveTextShadow, trioM, maxLines = 1,
                modifier = Modifier.padding(end = 3 * u))
        if (order != null) {
            // turnOrderTag supplies both the pill text and its color.
            val (tag, tagColor) = turnOrderTag(order)
            ListPill(tag, tagColor, trioM)
        }
    }
}

/** A small notched label chip. */
@Composable
private fun ListPill(text: String, color: Color, metrics: GbaTextMetrics) {
    // The pill pads 2 units on each side of its text, with corners notched to the same unit.
    Box(Modifier.background(color, NotchedShape(metrics.u)).padding(horizontal = 2 * metrics.u),
        contentAlignment = Alignment.TopStart) {
        GbaText(text, Color.White, TAG_SHADOW, metrics)
    }
}

/**
 * Lists every party member with BEST and OUT tags. A non-null onSwitch puts it in select mode,
 * where canSelect decides which rows can be picked. Otherwise a row can be picked only if the mon
 * can be sent in, and the click goes to input.switchTo.
 */
@Composable
fun BattlePartyList(
    party: List<MonView>, view: MonView?, active: List<MonView>,
    input: BattleInput?, disabled: Boolean, whatIf: Boolean,
    width: Dp, rowHeight: Dp, spacing: Dp, iconSize: Dp, padding: Dp,
    onBack: () -> Unit,
    onSwitch: ((Int) -> Unit)? = null, selectedIndex: Int = -1,
    // Which rows can be picked in select mode; by default any non-egg with HP left.
    canSelect: (Int) -> Boolean = { party[it].let { m -> !m.isEgg && m.hp > 0 } },
    gen5: Boolean = false, heldRow: Int? = null, canSwitch: Boolean = false,
) {
    // Unlike the move list, back is gated only on disabled, so it also works without an input.
    CompanionBackHandler(!disabled, onBack)
    val selectMode = onSwitch != null
    // Hold on a row to read the switch-in's what-if.
    val canHold = whatIf && view != null && canSwitch && !selectMode && !gen1Buttons
    val (heldRowState, peekIndex) = rememberHeldRow(canHold, heldRow)
    // The recommended switch-in, tagged BEST in what-if mode.
    val best = remember(party, view, active, whatIf) {
        // No BEST pick is computed in select mode.
        if (whatIf && !selectMode && view != null) active.firstOrNull()?.let { recommendedSwitch(party, it, listOf(view)) } else null
    }
    // indexOf returns -1 when the pick is not in the party, which becomes null.
    val recommendedIndex = best?.let { party.indexOf(it) }?.takeIf { it >= 0 }
    // Focus lands on the selected row in select mode, otherwise on BEST or the first
    // mon already out.
    val focusIndex = if (selectMode) selectedIndex
        else recommendedIndex ?: party.indexOfFirst { isOut(it, active) }
    // Rows are live only when not disabled, and outside select mode only when an input exists.
    val rowsLive = !((input == null && !selectMode) || disabled)
    // Falls back to the FIRERED palette when no game is active.
    val slotPalette = partyPaletteFor(activeGame ?: GameKind.FIRERED)
    Box(Modifier.width(width), contentAlignment = Alignment.TopStart) {
    Column(Modifier.width(width), verticalArrangement = Arrangement.spacedBy(spacing)) {
        party.forEachIndexed { index, row ->
            val tag = when {
                row == best -> tr("BEST") to suggestGold
                isOut(row, active) -> tr("OUT") to verdictGrey
                else -> null
            }
            val clickable = rowsLive && (
                if (selectMode) canSelect(index)
                else canSendIn(row, active))
            val baseModifier = Modifier.focusStart(index == focusIndex).fillMaxWidth().height(rowHeight)
            // Only rows whose mon can be sent in get the hold gesture.
            val canDazzle = canHold && canSendIn(row, active)
            val heldModifier = baseModifier.holdRow(canDazzle, index, heldRowState)
            // The callback wins when set; otherwise the switch goes through input by the row's
            // personality.
            val taggedSlot = heldModifier.slotClickable(clickable, selectMode) { onSwitch?.invoke(index) ?: input?.switchTo(row.personality) }
            Box(taggedSlot, contentAlignment = Alignment.TopStart) {
                if (gen5) Gen5PartyRow(row, index == focusIndex, iconSize, padding, tag)
                else PartyListRow(slotPalette, row, index == focusIndex, iconSize, padding, tag)
            }
        }
        ListCancel(!disabled, 0.7f * rowHeight, padding, gen5, onBack)
    }
        // The what-if card floats over the list, aligned away from the held row.
        peekIndex?.let { party.getOrNull(it)?.let { pick ->
            SwitchWhatIfCard(pick, view, rememberGbaTextMetrics(unit = 1f),
                Modifier.padding(end = padding).fillMaxWidth().align(awayFrom(it, (party.size + 1) / 2)))
        } }
    }
}

/** The CANCEL row under a battle list. */
@Composable
private fun ListCancel(enabled: Boolean, height: Dp, padding: Dp, gen5: Boolean,
    onCancel: () -> Unit) {
    val labelM = rememberGbaTextMetrics(unit = 1f)
    if (gen5)
        // The gen5 style draws its own cancel row from the label's unit; otherwise the same blue
        // button is used in every mode.
        Gen5ListCancel(enabled, labelM.u, height, padding, onCancel) else
    PlatinumButton(RunBlue, RunBlueDark,
        modifier = Modifier.fillMaxWidth().height(height),
        enabled = enabled, free = false, contentPadding = PaddingValues(end = padding),
        onClick = onCancel) {
        // White label text gets a dark shadow; any other label color goes without.
        GbaText(tr("CANCEL"), color = ButtonContent, shadow = if (ButtonContent == Color.White) Color(0xFF383838) else Color.Transparent,
            metrics = labelM, bold = gameBoldLabels())
    }
}

/**
 * One party row: the slot plate, the ball, the HP bar and the mon icon drawn on a
 * canvas, with the name, status or level, tag and gender mark laid over it.
 */
@Composable
private fun PartyListRow(
    palette: PartyPalette, view: MonView, selected: Boolean,
    size: Dp, gap: Dp, tag: Pair<String, Color>?,
) {
    // One party slot. Its pixel unit is the size argument in pixels, and its plate geometry comes
    // from the slot height in 20ths.
    val density = LocalDensity.current
    // Clamped to at least one pixel so the floor snapping below never divides by zero.
    val unit = run { with(density) { size.toPx() } }.coerceAtLeast(1f)
    val edge = with(density) { gap.toPx() }
    // Eggs never take the fainted colors, even at 0 HP; a fainted row has its own selected
    // variant.
    val slot = when {
        view.isEgg -> if (selected) palette.selected else palette.normal
        view.hp == 0 -> if (selected) palette.selectedFainted else palette.fainted
        selected -> palette.selected
        else -> palette.normal
    }
    // A slot color set may override the palette's text and shadow; null falls back to the palette.
    val rowText = slot.text ?: palette.text
    val rowShadow = slot.textShadow ?: palette.textShadow
    val hatched = !view.isEgg
    val labelM = rememberGbaTextMetrics(unit = 1f)
    rememberGbaTextMetrics(unit = 0.75f)
    // Falls back to peekMonIcon, remembered per asset, when the sheet is not ready.
    val iconFrames = rememberMonIconSheet(view.iconAsset)
        ?: remember(view.iconAsset) { peekMonIcon(view.iconAsset) }
    // Eggs and fainted mons stay still (0 ticks); others index ICON_FRAME_TICKS by listHpLevel, so
    // the speed follows the HP band.
    val iconTicks = if (!view.isEgg && view.hp > 0) PartySlotLayout.ICON_FRAME_TICKS[listHpLevel(view.hp, view.maxHp)] else 0
    val moveOn = CompanionTweaks.get(CompanionTweaks.Tweak.PARTY_ICONS_MOVE)
    // The pose toggles only when there are ticks and the PARTY_ICONS_MOVE tweak is on.
    val pose = rememberBlink(partyIconPoseMs(iconTicks), iconTicks > 0 && moveOn)
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val slotHeight = constraints.maxHeight.toFloat()
        // The slot height is split into 20 whole pixel units: a 130 px slot gives 6, so slotBox is
        // 120 px.
        val gbaUnit = floor(slotHeight / 20f).coerceAtLeast(1f)
        val slotBox = 20 * gbaUnit
        // The ball area is 40% of slotBox, snapped down to the row unit: 120 px with a unit of 7
        // gives 42 px. The plate starts to the right of it.
        val ballBox = floor(0.4f * slotBox / unit) * unit

        Canvas(Modifier.fillMaxSize()) {
            drawListSlot(slot, unit, ballBox)
            // The ball is centred vertically on the 20-unit box, which may sit inside a taller
            // slot.
            drawPixelBitmap(partyBall, palette.ball, 0f, floor((this.size.height - slotBox) / 2f),
                gbaUnit)
            if (hatched) {
                drawListHpBar(palette, view.hp, view.maxHp, unit, edge,
                    hpBarTop(this.size.height, unit))
            }
            iconFrames?.let { sheet ->
                val frame = if (pose.value && sheet.height >= sheet.width * 2) sheet.width else 0
                // The selected row's icon hops with its pose while icons are set to move.
                val hop = if (selected && iconTicks != 0 && moveOn)
                    (if (pose.value) -3 else 1) else 0
                // The icon is drawn at 32 GBA units square, centred on the middle of the ball box
                // horizontally. Its bottom sits 2 units plus the hop below the slot's bottom edge.
                val dest = (32 * gbaUnit).toInt()
                drawImage(sheet, srcOffset = IntOffset(0, frame), srcSize = IntSize(sheet.width, sheet.width),
                    dstOffset = IntOffset((slotBox * 0.5f - dest * 0.5f).toInt(),
                        (this.size.height - dest + 2 * gbaUnit + hop * gbaUnit).toInt()),
                    dstSize = IntSize(dest, dest), filterQuality = FilterQuality.None)
            }
        }
        // The text column starts 3 units past the ball box and takes half the remaining width.
        Column(Modifier.padding(start = with(density) { (slotBox + 3 * unit).toDp() }, top = 3 * size)
            .fillMaxWidth(0.5f),
            verticalArrangement = Arrangement.spacedBy(size)) {
            GbaText(view.shownName, color = rowText, shadow = rowShadow, metrics = labelM)
            Row(Modifier.padding(start = 6 * size),
                horizontalArrangement = Arrangement.spacedBy(3 * size), verticalAlignment = Alignment.CenterVertically) {
                if (hatched) {
                    // FNT replaces any status at 0 HP; with no status, the level shows instead.
                    val condition = if (view.hp == 0) "FNT" else view.status
                    if (condition.isNotEmpty())
                        // The chip text is 0.6 of the unit, rounded and at least 1: a 4 dp unit
                        // gives 2.
                        StatusChip(condition, size.value.roundToInt(), slotTextMetrics(density, (0.6f * size.value).roundToInt().coerceAtLeast(1)),
                            Modifier)
                    else GbaText(tr("Lv{0}", view.level), color = rowText, shadow = rowShadow, metrics = labelM)
                }
                if (tag != null) ListPill(tag.first, tag.second, slotTextMetrics(density, (0.75f * size.value).roundToInt().coerceAtLeast(1)))
                // A genderSymbol of 1 is male and 2 is female; any other value, or an egg, draws
                // no mark.
                val gender = if (hatched) when (view.genderSymbol) {
                    1 -> Triple(PixelIcons.male, palette.male, palette.maleShadow)
                    2 -> Triple(PixelIcons.female, palette.female, palette.femaleShadow)
                    else -> null
                } else null
                if (gender != null) {
                    val (icon, markColor, markShadow) = gender
                    // The mark is drawn twice: its shadow one pixel down-right, then the mark.
                    Canvas(Modifier.size(8 * size)) {
                        // The shadow copy is offset one unit right and down, so the mark drawn
                        // after it sits on top.
                        drawPixelBitmap(icon, mapOf('1' to markShadow), unit, unit, unit)
                        drawPixelBitmap(icon, mapOf('1' to markColor), 0f, 0f, unit)
                    }
                }
            }
        }
        if (hatched) {
            // The HP numbers sit one unit under the 7-unit-high bar.
            val hpTop = with(density) { (hpBarTop(slotHeight, unit) + 8 * unit).toDp() }
            Box(Modifier.align(Alignment.TopEnd).padding(top = hpTop, end = 5 * size + gap)) {
                GbaText("${view.hp}/${view.maxHp}", color = rowText, shadow = rowShadow, metrics = labelM)
            }
        }
    }
}

/** The slot plate of a list row: outline, light rim, fill, optional band and shade. */
private fun DrawScope.drawListSlot(c: PartySlotColors, u: Float, inset: Float) {
    val slotW = floor((size.width - inset) / u) * u
    val slotH = floor(size.height / u) * u
    val split = floor(slotH * 0.5f / u) * u
    drawPixelRoundRect(c.outline, Offset(inset, 0f), Size(slotW, slotH),
        radius = 3 * u, pixel = u)
    drawPixelRoundRect(c.light, Offset(inset + u, u), Size(slotW - 2 * u, slotH - 2 * u),
        radius = 2 * u, pixel = u)
    drawRect(c.fill, Offset(inset + 2 * u, 2 * u), Size(slotW - 4 * u, split - 2 * u))
    // When band equals light, the lower half keeps the rim color.
    if (c.band != c.light) drawRect(c.band, Offset(inset + 2 * u, split),
        Size(slotW - 4 * u, slotH - 3 * u - split))
    drawRect(c.shade, Offset(inset + 2 * u, slotH - 3 * u), Size(slotW - 4 * u, u))
}

private fun hpBarTop(height: Float, u: Float): Float {
    // Centres a 21-unit block (the 7-unit bar plus 14 units) and snaps it up to a unit: a height
    // of 120 with a unit of 4 gives 18, then 16.
    val top = (height - 7 * u - 14 * u) / 2f
    return floor(top / u) * u
}

/** The HP bar of a list row: the HP label in its frame, the bar frame and its fill. */
private fun DrawScope.drawListHpBar(
    p: PartyPalette, hp: Int, maxHp: Int, u: Float,
    inset: Float, y: Float,
) {
    val slotW = floor((size.width - inset) / u) * u
    val cap = 5 * u
    // The bar is 32% of the width right of the inset, snapped to units. It ends 5 units from the
    // plate's right edge, and the label box starts 10 units before it.
    val bar = floor((size.width - inset) * 0.32f / u) * u
    val barLeft = slotW - cap - bar
    val labelLeft = barLeft - 10 * u
    val height = 7 * u
    drawPixelRoundRect(p.hpFrame, Offset(labelLeft, y),
        Size(barLeft - labelLeft + u, height), radius = u, pixel = u)
    // Each string in hpLetters is one pixel row whose '1' bits are filled. Columns start one unit
    // in, rows 0–2 use the label color and later rows the shade.
    hpLetters.forEachIndexed { row, bits ->
        var column = 0
        for (bit in bits) {
            column += 1
            if (bit == '1') drawRect(if (row < 3) p.hpLabel else p.hpLabelShade,
                Offset(labelLeft + column * u, y + (row + 1) * u), Size(u, u))
        }
    }
    drawPixelRoundRect(p.hpFrame, Offset(barLeft, y), Size(bar, height),
        radius = 2 * u, pixel = u)
    drawPixelRoundRect(p.hpInner, Offset(barLeft + u, y + u), Size(bar - 2 * u, cap),
        radius = u, pixel = u)
    // The fill is floored to whole units of the inner width, with HP clamped into 0..maxHp. With
    // 36 inner units, 1 of 300 HP floors to 0 and is bumped to one unit, so a living mon always
    // shows a sliver.
    val max = bar - 4 * u
    var filled = 0f
    if (maxHp > 0) {
        filled = floor(max / u * hp.coerceIn(0, maxHp) / maxHp) * u
        if (filled < u && hp > 0) filled = u
    }
    // Above half is green, half or less is yellow, and a fifth or less is red. With maxHp 100, 50
    // is yellow, 21 is yellow and 20 is red.
    val level = if (maxHp > 0 && hp * 2 <= maxHp) {
        if (hp * 5 > maxHp) p.hpYellow else p.hpRed
    } else p.hpGreen
    // The empty band spans the whole inner width first; the colored fill is painted over it from
    // the left.
    drawHpBand(y, u, p.hpEmpty, barLeft + 2 * u, max)
    drawHpBand(y, u, level, barLeft + 2 * u, filled)
}

private fun DrawScope.drawHpBand(
    y: Float, u: Float, c: HpBarColors, x: Float, width: Float,
) {
    // A zero width draws nothing, as at 0 HP.
    if (width <= 0f) return
    drawRect(c.top, Offset(x, y + 2 * u), Size(width, u))
    drawRect(c.main, Offset(x, y + 3 * u), Size(width, 2 * u))
}

/**
 * Gives 0 at full HP (or when maxHp is not positive), 1 above half, 2 above a fifth, and 3
 * otherwise; it indexes ICON_FRAME_TICKS.
 */
private fun listHpLevel(hp: Int, maxHp: Int): Int = when {
    maxHp <= 0 || hp >= maxHp -> 0; hp * 2 > maxHp -> 1; hp * 5 > maxHp -> 2; else -> 3
}
