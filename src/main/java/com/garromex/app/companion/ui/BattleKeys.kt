package com.garromex.app.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.Spoilers
import com.garromex.app.companion.data.DamageRange
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.MoveView
import com.garromex.app.companion.data.TurnOrder
import com.garromex.app.companion.data.activeGame
import com.garromex.app.companion.data.isGen1
import com.garromex.app.companion.data.isGen2
import com.garromex.app.companion.data.turnOrder
import com.garromex.app.companion.data.typeLabel
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.AppColors
import com.garromex.app.companion.ui.theme.AppFonts

/*
 * The keys and rows the battle controls (BattleButtons, BattleLists) draw with: the framed
 * Platinum-style key, the Gen 5 style's key and list rows, the Game Boy move grid, and the
 * colours, pixel drawing and icon look-ups they share.
 */

/** Face and frame of the FIGHT key (the DS battle menu's FIGHT colours). */
internal val FightRed = Color(0xFFEB3838)
internal val FightRedDark = Color(0xFF8A4141)

/** Face and frame of the POKéMON key. */
internal val MonGreen = Color(0xFF59B228)
internal val MonGreenDark = Color(0xFF517141)

/** Face and frame of the RUN key and of the CANCEL row under the lists. */
internal val RunBlue = Color(0xFF2892CB)
internal val RunBlueDark = Color(0xFF415971)

/** Face and frame of the UNDO key. */
internal val UndoFace = Color(0xFF8A8A9A)
internal val UndoFrame = Color(0xFF414151)

/** Label colour on the keys. */
internal val ButtonContent = Color.White

/** Move rows: the card fill and the text shadow on it. */
internal val moveCardFill = Color(0xFFF8F8F0)
internal val moveTextShadow = Color(0xFFD0D0C8)

/** The BEST tag and a MAY FAINT verdict. */
internal val suggestGold = Color(0xFFD8A020)

/** A verdict that is neither good nor bad (OUT, a speed tie). */
internal val verdictGrey = Color(0xFF808088)

/** Top and bottom tones of the Gen 5 POKéMON key. */
internal object MonColors {
    val top = Color(0xFFB2EB8A)
    val bottom = Color(0xFF51CB28)
}

/** Top and bottom tones of the Gen 5 RUN key. */
internal object RunColors {
    val top = Color(0xFFB2E3FB)
    val bottom = Color(0xFF28BAF3)
}

/** Top and bottom tones of the Gen 5 back (CANCEL, UNDO) key. */
internal val UTurnLight = Color(0xFFEBF3FB)
internal val UTurnBlue = Color(0xFF2872C3)

/** Gen 5 rows: face, its stripe and the text shadow on it. */
private val Gen5Face = Color(0xFF383838)
private val Gen5Edge = Color(0xFF202020)
private val Gen5Shadow = Color(0xFF101010)

/** The Game Boy games' battle menus: moves in one column, no Gen 5 keys, turn order or what-if holds. */
internal val gen1Buttons: Boolean get() = isGen1(activeGame) || isGen2(activeGame)

/**
 * The turn order of a single battle's two battlers, shown with the what-if numbers ([cheats]);
 * null for doubles, without the numbers, or while spoilers are hidden.
 */
internal fun infoTurnOrder(player: List<MonView>, foes: List<MonView>, cheats: Boolean): TurnOrder? {
    if (!cheats || Spoilers.hiding) return null
    val you = player.singleOrNull() ?: return null
    val foe = foes.singleOrNull() ?: return null
    return turnOrder(you, foe)
}

/** The tag of a turn order and its colour. */
internal fun turnOrderTag(order: TurnOrder): Pair<String, Color> = when (order) {
    TurnOrder.YOU_FIRST -> tr("YOU MOVE FIRST") to verdictColor(200)
    TurnOrder.FOE_FIRST -> tr("IT MOVES FIRST") to verdictColor(50)
    TurnOrder.TIE -> tr("SPEED TIE") to verdictGrey
}

/** A small notched verdict tag in [color]. */
@Composable
internal fun VerdictPill(text: String, color: Color) {
    val m = rememberGbaTextMetrics(0.75f)
    Box(Modifier.background(color, NotchedShape(m.u)).padding(horizontal = m.u * 2)) {
        GbaText(text, Color.White, TAG_SHADOW, m)
    }
}

/**
 * A framed battle key: [face] inside a [frame] ring (only the face when not [framed]), dimmed
 * while not [enabled]. A tap runs [onClick] with the click sound when [free], else as a menu
 * click.
 */
@Composable
internal fun PlatinumButton(
    face: Color,
    frame: Color,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    framed: Boolean = true,
    free: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    val u = rememberGbaTextMetrics(1f).u
    val shape = PixelRoundedShape(u * 3)
    Box(
        modifier
            .alpha(if (enabled) 1f else 0.5f)
            .then(if (framed) Modifier.border(u * 2, frame, shape) else Modifier)
            .background(face, shape)
            .slotClickable(enabled, free, onClick)
            .padding(contentPadding),
        contentAlignment = Alignment.Center,
        content = content,
    )
}

/**
 * A Gen 5 style action key: [word]'s two tones top to bottom, the [icon] over the [label] when
 * the key is at least [wordRoom] units plus the icon tall, its content kept [edge] clear of the
 * right side.
 */
@Composable
internal fun Gen5ActionButton(
    word: Gen5Word,
    label: String,
    iconSize: Dp,
    icon: @Composable () -> Unit,
    unit: Dp,
    height: Dp,
    wordRoom: Int,
    enabled: Boolean,
    framed: Boolean = true,
    edge: Dp = 0.dp,
    onClick: () -> Unit,
) {
    val m = rememberGbaTextMetrics(1f)
    val shape = PixelRoundedShape(unit * 4)
    Column(
        Modifier
            .fillMaxWidth()
            .height(height)
            .alpha(if (enabled) 1f else 0.5f)
            .then(if (framed) Modifier.border(unit, Gen5Edge, shape) else Modifier)
            .background(Brush.verticalGradient(listOf(word.top, word.bottom)), shape)
            .soundClickable(enabled, onClick)
            .padding(end = edge),
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (height >= unit * wordRoom + iconSize) icon()
        FittedGbaText(label, Color.White, Gen5Shadow, m)
    }
}

/**
 * The Game Boy move menu: the moves in one column, each live with PP left while the list is not
 * [disabled], a tap sending it through [input]; the numbers' verdict beside it when [whatIf];
 * CANCEL under them when [cancel].
 */
@Composable
internal fun MoveGrid(
    moves: List<MoveView>,
    input: BattleInput?,
    disabled: Boolean,
    whatIf: Boolean,
    modifier: Modifier,
    onCancel: () -> Unit,
    cancel: Boolean,
) {
    val m = rememberGbaTextMetrics(1f)
    CompanionBackHandler(input != null && !disabled, onCancel)
    Column(modifier.background(moveCardFill).padding(m.u * 4), verticalArrangement = Arrangement.spacedBy(m.u * 2)) {
        repeat(4) { i ->
            val move = moves.getOrNull(i)
            val live = move != null && move.pp > 0 && input != null && !disabled
            Row(
                Modifier.fillMaxWidth().weight(1f).focusStart(i == 0).soundClickable(live) { input?.selectMove(i) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GbaText(move?.name ?: "-", if (live) AppColors.text else AppColors.muted, moveTextShadow, m, Modifier.weight(1f))
                val verdict = move?.vs?.firstOrNull()
                if (whatIf && verdict != null) VerdictPill(verdict.label, verdictColor(verdict.pct))
                if (move != null) GbaText(tr("PP {0}", move.pp), AppColors.text, moveTextShadow, m)
            }
        }
        if (cancel) PlatinumButton(RunBlue, RunBlueDark, Modifier.fillMaxWidth().weight(1f), input != null && !disabled, onClick = onCancel) {
            GbaText(tr("CANCEL"), ButtonContent, Color(0xFF383838), m)
        }
    }
}

/**
 * One Gen 5 move row: the move's name and PP over its type (or, in what-if, its damage range)
 * on a dark face striped in the type's colour; gold framed when [selected] or [best].
 */
@Composable
internal fun Gen5MoveRow(
    move: MoveView?,
    unit: Dp,
    padding: Dp,
    enabled: Boolean,
    free: Boolean,
    selected: Boolean,
    whatIf: Boolean,
    modifier: Modifier,
    damage: DamageRange?,
    best: Boolean,
    onClick: () -> Unit,
) {
    val m = rememberGbaTextMetrics(1f)
    val small = rememberGbaTextMetrics(0.75f)
    val typeColor = move?.let { AppColors.typeColors[it.type] } ?: Gen5Edge
    Box(
        modifier
            .alpha(if (enabled || move == null) 1f else 0.5f)
            .border(unit, if (selected || best) suggestGold else typeColor, PixelRoundedShape(unit * 3))
            .background(Gen5Face, PixelRoundedShape(unit * 3))
            .slotClickable(enabled, free, onClick)
            .padding(start = unit * 8, end = unit * 4 + padding),
        contentAlignment = Alignment.CenterStart,
    ) {
        if (move == null) {
            GbaText("-", AppColors.muted, Gen5Shadow, m)
            return@Box
        }
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.SpaceEvenly) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                GbaText(move.name, Color.White, Gen5Shadow, m, Modifier.weight(1f))
                if (best) VerdictPill(tr("BEST"), suggestGold)
                GbaText(tr("PP {0}", move.pp), Color.White, Gen5Shadow, small)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(unit * 3), verticalAlignment = Alignment.CenterVertically) {
                VerdictPill(typeLabel(move.type), typeColor)
                if (whatIf && damage != null) GbaText(damageWords(damage), Color.White, Gen5Shadow, small, maxLines = 1)
            }
        }
    }
}

/** One Gen 5 party row, [iconSize] a pixel: the icon, name, level and HP on a dark face, with its [tag]. */
@Composable
internal fun Gen5PartyRow(row: MonView, selected: Boolean, iconSize: Dp, padding: Dp, tag: Pair<String, Color>?) {
    val m = rememberGbaTextMetrics(1f)
    val small = rememberGbaTextMetrics(0.75f)
    Row(
        Modifier
            .fillMaxSize()
            .border(iconSize, if (selected) suggestGold else Gen5Edge, PixelRoundedShape(iconSize * 3))
            .background(Gen5Face, PixelRoundedShape(iconSize * 3))
            .padding(end = padding + iconSize * 4),
        horizontalArrangement = Arrangement.spacedBy(iconSize * 3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MonIcon(row, iconSize * 28, animate = selected && row.hp > 0)
        Column(Modifier.weight(1f)) {
            GbaText(row.shownName, Color.White, Gen5Shadow, m)
            if (!row.isEgg) GbaText(if (row.hp == 0) "FNT" else tr("Lv{0}", row.level), Color.White, Gen5Shadow, small)
        }
        if (tag != null) VerdictPill(tag.first, tag.second)
        if (!row.isEgg) GbaText("${row.hp}/${row.maxHp}", Color.White, Gen5Shadow, small)
    }
}

/** The Gen 5 CANCEL row under a battle list: the back key's tones, [padding] clear on the right. */
@Composable
internal fun Gen5ListCancel(enabled: Boolean, unit: Dp, height: Dp, padding: Dp, onCancel: () -> Unit) {
    Gen5ActionButton(Gen5Word.CANCEL, tr("CANCEL"), 0.dp, {}, unit, height, 0, enabled, edge = padding, onClick = onCancel)
}

/** The party list's slot colours for [game]: the GBA party screen's plates, blue for the Game Boy games. */
internal fun partyPaletteFor(game: GameKind): PartyPalette {
    val gameBoy = isGen1(game) || isGen2(game)
    val normal = if (gameBoy) PartySlotColors(Color(0xFF183058), Color(0xFF90B8E8), Color(0xFF5088D0), Color(0xFF3868A8))
        else PartySlotColors(Color(0xFF384048), Color(0xFF90D0F0), Color(0xFF48A0D8), Color(0xFF3878B0))
    return PartyPalette(
        normal = normal,
        selected = PartySlotColors(Color(0xFFF85830), Color(0xFFF8F0A0), Color(0xFFF8C858), Color(0xFFD89838)),
        fainted = PartySlotColors(Color(0xFF583030), Color(0xFFE8A890), Color(0xFFC86858), Color(0xFF984840)),
        text = Color.White,
        textShadow = Color(0xFF585858),
        male = Color(0xFF4088F8),
        maleShadow = Color(0xFFA8C8F8),
        female = Color(0xFFF85050),
        femaleShadow = Color(0xFFF8B8B0),
        hpFrame = Color(0xFF404040),
        hpInner = Color(0xFF505050),
        hpLabel = Color(0xFFF8E038),
        hpLabelShade = Color(0xFFC8A800),
        hpGreen = HpBarColors(Color(0xFF70F8A8), Color(0xFF58D080)),
        hpYellow = HpBarColors(Color(0xFFF8E038), Color(0xFFC8A800)),
        hpRed = HpBarColors(Color(0xFFF85838), Color(0xFFA84048)),
        hpEmpty = HpBarColors(Color(0xFF505050), Color(0xFF383838)),
        ball = mapOf('K' to Color(0xFF202020), 'R' to Color(0xFFE83028), 'H' to Color(0xFFF8A8A0), 'W' to Color.White),
    )
}

/** The ball on a party slot (the party screen's Poké Ball). */
internal val partyBall: List<String> get() = PixelIcons.pokeBall

/** The "HP" letters beside an HP bar, one pixel row a string ('1' drawn). */
internal val hpLetters = listOf(
    "1010110",
    "1010101",
    "1110110",
    "1010100",
    "1010100",
)

/** The icon sheet at [asset] (frames stacked downward), read again when the game's art changes. */
@Composable
internal fun rememberMonIconSheet(asset: String?): ImageBitmap? {
    val generation = rememberArtGeneration()
    return remember(asset, generation) { asset?.let { GameArt.get(it) } }
}

/** The icon sheet at [asset] if it is already read; no file read. */
internal fun peekMonIcon(asset: String?): ImageBitmap? = asset?.let { GameArt.peek(it) }

/** Text metrics whose GBA pixel is [unit] dp, for labels drawn at a slot's own scale. */
internal fun slotTextMetrics(density: Density, unit: Int): GbaTextMetrics =
    gbaTextMetrics(density, unit * 16f / 20f, AppFonts.currentSize.factor, AppFonts.current)

/** A status condition's notched chip, [pixel] dp a pixel. */
@Composable
internal fun StatusChip(status: String, pixel: Int, metrics: GbaTextMetrics, modifier: Modifier) {
    Box(modifier.background(AppColors.statusColor(status), NotchedShape(pixel.dp)).padding(horizontal = (2 * pixel).dp)) {
        GbaText(status, Color.White, TAG_SHADOW, metrics)
    }
}

/** Draws [bitmap] with [palette] at ([x], [y]), [pixel] px a cell; cells without a colour stay clear. */
internal fun DrawScope.drawPixelBitmap(bitmap: List<String>, palette: Map<Char, Color>, x: Float, y: Float, pixel: Float) {
    bitmap.forEachIndexed { row, cells ->
        cells.forEachIndexed { col, c ->
            palette[c]?.let { drawRect(it, Offset(x + col * pixel, y + row * pixel), Size(pixel, pixel)) }
        }
    }
}
