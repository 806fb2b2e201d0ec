/*
 * Compose building blocks for the companion screens: type, status and multiplier tags, an HP bar,
 * wrapping rows of matchup chips, move-kind icons and a padded panel. Type badges draw a tile from
 * a per-game sprite sheet when one is available and the pixel look is on; otherwise they fall back
 * to a drawn GameTag. GameTag turns screen density and font size into an integer pixel size.
 * GameTagBox derives the text cell size, tag height, padding and shape from that pixel size. Most
 * other chips here go through GameTag, so they share one pixel scale.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.Canvas
import androidx.compose.ui.unit.times
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.MoveKind
import com.garromex.app.companion.data.MoveView
import com.garromex.app.companion.data.TypeMatchup
import com.garromex.app.companion.data.activeGame
import com.garromex.app.companion.data.moveKind
import com.garromex.app.companion.data.romLanguage
import com.garromex.app.companion.data.runningEmeraldHack
import com.garromex.app.companion.data.runningFireRedHack
import com.garromex.app.companion.data.typeLabel
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.AppColors
import com.garromex.app.companion.ui.theme.GbaWindow
import com.garromex.app.companion.ui.theme.pixelFontFamily
import kotlin.math.round

@Composable
private fun rememberTypeTags(): ImageBitmap? {
    // A sheet is chosen only when romLanguage is 'E', no FireRed or Emerald hack is running and
    // the game is FireRed or Emerald; every other case returns null, so callers draw text tags
    // instead.
    val asset = when {
        romLanguage != 'E' || runningFireRedHack != null || runningEmeraldHack != null -> null
        activeGame == GameKind.FIRERED -> "typetags/firered.png"
        activeGame == GameKind.EMERALD -> "typetags/emerald.png"
        else -> null
    } ?: return null
    // Keyed on the asset path and the art generation, so a change in either makes the sheet load
    // again.
    return remember(asset, rememberArtGeneration()) { GameArt.get(asset) }
}

@Composable
fun TypeBadge(type: String, modifier: Modifier = Modifier, fontSize: TextUnit = 12.sp) {
    // The modern view never uses the sheet.
    val sheet = if (modernView) null else rememberTypeTags()
    val tile = TYPE_TAG_TILES[type]
    // Types missing from TYPE_TAG_TILES also fall back, coloured by typeColors or the muted
    // colour, at the same minimum width as a sheet tag.
    if (sheet == null || tile == null) {
        GameTag(typeLabel(type), AppColors.typeColors[type] ?: AppColors.muted, modifier, fontSize, minWidth = TYPE_TAG_W)
        return
    }
    // Integer scale from the font size: 12.sp gives 1 (1.5 truncated), 16.sp gives 2, and anything
    // smaller stays at 1.
    val scale = (fontSize.value / 8f).toInt().coerceAtLeast(1)
    // u is one sheet pixel on screen, so the 32×12 tile is drawn at an exact integer multiple.
    val u = rememberGbaTextMetrics().u * scale
    Canvas(
        modifier.size(TYPE_TAG_W * u, u * TYPE_TAG_H)
            .semantics { contentDescription = typeLabel(type) },
    ) {
        // FilterQuality.None keeps hard pixel edges when the tile is stretched. For example, Fire
        // at tile 36 reads from x = (36 % 16) * 8 = 32 and y = (36 / 16) * 8 = 16.
        drawImage(
            sheet,
            // Tile indices address 8px cells, 16 cells per sheet row.
            srcOffset = IntOffset((tile % 16) * 8, (tile / 16) * 8),
            srcSize = IntSize(TYPE_TAG_W, TYPE_TAG_H),
            dstSize = IntSize(size.width.toInt(), size.height.toInt()),
            filterQuality = FilterQuality.None,
        )
    }
}

/**
 * Width and height of one tag in sheet pixels. The width is also passed as minWidth to the text
 * fallback, where it counts pixel units.
 */
private const val TYPE_TAG_W = 32
private const val TYPE_TAG_H = 12

/**
 * Each index names the tag's top-left 8px cell. A tag spans four cells, so neighbours step by 4.
 * The next band starts 32 cells (two cell rows) later.
 */
private val TYPE_TAG_TILES = mapOf(
    "Normal" to 32, "Fire" to 36, "Water" to 40, "Grass" to 44,
    "Electric" to 64, "Rock" to 68, "Ground" to 72, "Ice" to 76,
    "Flying" to 96, "Fighting" to 100, "Ghost" to 104, "Bug" to 108,
    "Poison" to 128, "Psychic" to 132, "Steel" to 136, "Dark" to 140,
    "Dragon" to 160, "???" to 164,
)

@Composable
fun GameTag(
    text: String, color: Color, modifier: Modifier = Modifier,
    fontSize: TextUnit = 12.sp, textColor: Color = Color.White,
    minWidth: Int = 0,
) = KeepCaps {
    val density = LocalDensity.current
    // For example, at density 3, 20dp is 60px and 60 / 16 = 3.75, which rounds to 4. At 12.sp the
    // scale is 1, giving a pixel size of 4.
    val u = (fontSize.value / 8f).toInt().coerceAtLeast(1)
    GameTagBox(
        text, color,
        round(with(density) { (20.dp).toPx() } / 16f)
            .toInt().coerceAtLeast(2) * u, modifier, textColor, minWidth,
    )
}

/** Pixel-scaled tag chip with notched ends (rounded in the modern look). */
@Composable
fun GameTagBox(
    text: String, color: Color, pixelSize: Int, modifier: Modifier = Modifier,
    textColor: Color = Color.White, minWidth: Int = 0, shadow: Color = TAG_SHADOW,
) = KeepCaps {
    val density = LocalDensity.current
    val shortCompanion = LocalShortCompanion.current
    // Text cells are 7/9 of the pixel size, truncated in the short companion.
    val cellPx = if (shortCompanion) pixelSize * 7 / 9 else round(pixelSize * 7f / 9f).toInt()
    val textPx = pixelSize * 12
    // The cap keeps ten text cells within the tag height minus two pixels. With pixelSize 4:
    // cellPx = round(3.11) = 3, textPx = 48, (48 - 2) / 10 = 4, so u = 3.
    val u = cellPx.coerceAtMost((textPx - 2) / 10).coerceAtLeast(1)
    // The metrics are rebuilt only when the pixel size, cell size or density changes.
    val metrics = remember(pixelSize, u, density) {
        with(density) {
            GbaTextMetrics(
                pixelSize, pixelSize.toDp(), (u * 16f).toSp(), u.toFloat(),
                (u * 16f).toDp(), (u * 20f).toDp(),
            )
        }
    }
    val px = with(density) { pixelSize.toDp() }
    // The normal height is 12 pixels. In the short companion it is ten cells plus three pixels:
    // with pixelSize 4 and u = 3 that is 42 instead of 48. The minimum width counts in pixel
    // units, and padding is four pixels on each side.
    Box(
        modifier
            .height(with(density) {
                (if (shortCompanion) u * 10 + pixelSize * 3 else textPx).toDp()
            })
            .widthIn(min = minWidth * px)
            .background(color, if (modernView) RoundedCornerShape(px * 3.5f) else NotchedShape(px))
            .padding(horizontal = px * 4f),
        Alignment.Center,
    ) {
        GbaText(
            text, textColor, shadow, metrics,
            // The pixel look lifts the text by one cell.
            Modifier
                .wrapContentHeight(unbounded = true)
                .offset { IntOffset(0, if (modernView) 0 else -u) },
            1, modernView,
        )
    }
}

// Shadow colour drawn under tag text.
val TAG_SHADOW = Color(0xFF424242)

@Composable
fun StatusBadge(status: String, modifier: Modifier = Modifier) {
    // An empty status draws nothing, not even an empty chip.
    if (status.isEmpty()) return
    GameTag(status, AppColors.statusColor(status), modifier)
}

@Composable
fun MultiplierChip(label: String, multiplier: Int, modifier: Modifier = Modifier, fontSize: TextUnit = 10.sp) {
    // A zero multiplier gets pale pink text instead of white.
    GameTag(label, AppColors.multiplierColor(multiplier), modifier, fontSize, textColor = if (multiplier == 0) Color(0xFFF2B8BD) else Color.White)
}

/**
 * Zero or negative power shows a dash in place of a number.
 */
fun powerLabel(power: Int): String = if (power > 0) power.toString() else "—"

@Composable
fun HpBar(current: Int, max: Int, modifier: Modifier = Modifier) {
    // A max of 0 yields an empty bar instead of dividing by zero. The clamp keeps a current above
    // max or below zero inside the track.
    val fraction = if (max == 0) 0f else (current.toFloat() / max).coerceIn(0f, 1f)
    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Text(
            tr("HP"), color = AppColors.hpHigh, fontSize = 10.sp,
            fontFamily = pixelFontFamily(),
        )
        // The track takes all the width the label and the numbers leave. It is clipped and
        // bordered with the same shape, so the fill cannot spill past the corners.
        Box(
            Modifier.padding(horizontal = 4.dp).weight(1f).height(8.dp)
                .clip(PixelRoundedShape(2.dp)).background(Color(0xFF2C2418))
                .border(1.dp, AppColors.borderOuter, PixelRoundedShape(2.dp)),
            Alignment.TopStart,
        ) {
            // The fill covers the fraction of the track width, in a colour chosen from current and
            // max.
            Box(Modifier.fillMaxHeight().fillMaxWidth(fraction).background(AppColors.hpColor(current, max)))
        }
        Text("$current/$max", color = AppColors.muted, fontSize = 12.sp, fontFamily = pixelFontFamily())
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MatchupChipRow(heading: String, list: List<TypeMatchup>) {
    // An empty list draws neither the heading nor the row.
    if (list.isEmpty()) return
    Text(heading, color = AppColors.muted, fontSize = 10.sp, fontFamily = pixelFontFamily(), modifier = Modifier.padding(top = 6.dp, bottom = 2.dp))
    // Chips wrap onto further lines when the row is full.
    FlowRow {
        list.forEach { matchup -> Box(Modifier.padding(end = 4.dp, bottom = 4.dp)) { TypeBadgeWithLabel(matchup) } }
    }
}

@Composable
fun MoveKindIcon(mv: MoveView, m: GbaTextMetrics) {
    // When moveKind returns null, nothing is drawn, not even the leading spacer.
    val kind = moveKind(mv) ?: return
    val icon = when (kind) {
        MoveKind.PHYSICAL -> PixelIcons.movePhysical
        MoveKind.SPECIAL -> PixelIcons.moveSpecial
        MoveKind.STATUS -> PixelIcons.moveStatus
    }
    val cd = tr(kind.label)
    // The gap and the icon size are multiples of the metrics' u, so they scale with the
    // surrounding text.
    Spacer(Modifier.width(m.u * 3f))
    PixelArt(
        icon, MOVE_KIND_COLORS,
        Modifier.size(m.u * 11f).semantics { contentDescription = cd },
    )
}

/**
 * Palette passed to PixelArt with each move-kind icon, keyed by single characters.
 */
private val MOVE_KIND_COLORS = mapOf(
    'R' to Color(0xFFC03018), 'O' to Color(0xFFF08030), 'Y' to Color(0xFFF8D030),
    'B' to Color(0xFF2848A8), 'C' to Color(0xFF58A0F0), 'W' to Color(0xFFF0F8FF),
    'G' to Color(0xFF686878), 'L' to Color(0xFFB8B8C8),
)

@Composable
fun TypeBadgeWithLabel(m: TypeMatchup, modifier: Modifier = Modifier) {
    // Shows the translated type name and the matchup label in one tag, coloured by the type.
    GameTag("${typeLabel(m.type)} ${m.label}", AppColors.typeColors[m.type] ?: AppColors.muted, modifier)
}

@Composable
fun PanelBox(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Wraps the content in a GbaWindow with 12dp of padding on every side.
    GbaWindow(modifier, PaddingValues(12.dp), content = content)
}
