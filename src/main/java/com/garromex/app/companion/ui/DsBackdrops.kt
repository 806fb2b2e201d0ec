package com.garromex.app.companion.ui

import android.graphics.Shader
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.ui.theme.AppColors
import kotlin.math.floor
import kotlin.math.sqrt

/** Patterned DS-style page backdrops and the battle scene backdrop.
 *  Patterns are authored as small tile grids and repeated on a Canvas. */

private const val BALL_BAND = 5
private const val BALL_R = 56
private const val DS_ROWS = 192f

/** Stock HGSS battle tones, used when no style is active. */
private val BATTLE_MINT = Color(0xFFCBFBF3)
private val BATTLE_RING = Color(0xFFBADBCB)
private val BATTLE_THIN = Color(0xFFC3E3D3)
private val BATTLE_PEACH = Color(0xFFF3D3B2)
private val BATTLE_BANDS =
    listOf(16 to Color(0xFFAAAA9A), 2 to Color(0xFFB2C3A2), 2 to Color(0xFFBADBB2))
private val HG_TONES =
    BattleTones(
        BATTLE_MINT,
        BATTLE_RING,
        BATTLE_THIN,
        BATTLE_PEACH,
        BATTLE_BANDS,
        listOf(
            Color(0xFFBADFD7),
            Color.White,
            Color(0xFFD3F3F7),
            Color(0xFFDFFFFF),
        ),
    )

fun dsPartyPattern(game: GameKind): DsPattern? =
    when (game) {
        GameKind.BLACK, GameKind.WHITE, GameKind.BLACK2, GameKind.WHITE2 -> DsPattern.BLACK_PARTY
        GameKind.PLATINUM -> DsPattern.PLATINUM_PARTY
        else -> null
    }

fun dsDexPattern(game: GameKind): DsPattern? =
    when (game) {
        GameKind.BLACK, GameKind.WHITE -> DsPattern.BLACK_DEX
        GameKind.BLACK2, GameKind.WHITE2 -> DsPattern.BLACK2_DEX
        GameKind.HEARTGOLD, GameKind.SOULSILVER -> DsPattern.HGSS_DEX
        else -> null
    }

/** Repeat [pattern] across [modifier]'s bounds, with the backdrop scrim
 *  laid over it when it is above zero. */
@Composable
fun DsBackdrop(
    pattern: DsPattern,
    modifier: Modifier = Modifier.fillMaxSize(),
    backdropScrim: Float = OptionColors.backdropScrim,
) {
    val metrics = rememberGbaTextMetrics()
    val tile = metrics.px
    // The tile bitmap is rebuilt only when the pattern or the metric pixel size changes.
    val brush = remember(pattern, tile) { tileBrush(pattern, tile) }
    val scrimmed =
        if (backdropScrim > 0f) {
            // The scrim is drawn after the pattern, so it sits on top of it.
            modifier.drawWithContent {
                drawContent()
                drawRect(NIGHT.copy(alpha = backdropScrim))
            }
        } else {
            modifier
        }
    androidx.compose.foundation.Canvas(scrimmed) { drawRect(brush) }
}

private fun tileBrush(
    pattern: DsPattern,
    tile: Int,
): ShaderBrush {
    val rows = pattern.tile
    // The tile width is the longest row's width.
    val cols = rows.maxOf { it.length }
    val bmp = ImageBitmap(cols * tile, rows.size * tile)
    val canvas = Canvas(bmp)
    val paint = Paint()
    rows.forEachIndexed { ry, row ->
        for (rx in 0 until cols) {
            // Short rows repeat their last character.
            val idx = row.getOrElse(rx) { row.last() }
            // A character with no colour entry leaves its cell transparent.
            pattern.colors[idx]?.let { c ->
                paint.color = c
                canvas.drawRect(
                    Rect(
                        Offset((rx * tile).toFloat(), (ry * tile).toFloat()),
                        Size(tile.toFloat(), tile.toFloat()),
                    ),
                    paint,
                )
            }
        }
    }
    val shader =
        ImageShader(
            bmp,
            tileModeX = TileMode.Repeated,
            tileModeY = TileMode.Repeated,
        )
    return object : ShaderBrush() {
        // The shader ignores the requested size, so the tile always repeats from the canvas origin
        // at its fixed pixel size.
        override fun createShader(size: Size): Shader = shader
    }
}

/** Battle tones derived from the active style: each tone is the style's
 *  section-fill tint mixed toward white by a fixed factor. Without a style
 *  the stock HGSS tones are used. */
private fun battleTones(): BattleTones {
    val st = OptionColors.style ?: return HG_TONES
    val tint = OptionColors.tint(st.sectionFill)
    return BattleTones(
        base = mixWhite(tint, 0.84f),
        ring = mixWhite(tint, 0.62f),
        thin = mixWhite(tint, 0.72f),
        top = lerp(OptionColors.tint(st.selected), tint, 0.15f),
        bands = listOf(16 to mixWhite(tint, 0.38f), 2 to mixWhite(tint, 0.52f), 2 to mixWhite(tint, 0.66f)),
        place = listOf(
            mixWhite(tint, 0.6f),
            Color.White,
            mixWhite(tint, 0.76f),
            mixWhite(tint, 0.86f),
        ),
    )
}

private fun mixWhite(
    c: Color,
    t: Float,
): Color = lerp(c, Color.White, t)

/** Battle scene backdrop: a base fill, bands mirrored at the top and bottom,
 *  then concentric rings drawn row by row on a grid of [DS_ROWS] rows,
 *  followed by the game wash and the backdrop scrim. */
@Composable
fun BattleBackdrop(modifier: Modifier = Modifier.fillMaxSize()) {
    val dim = OptionColors.backdropScrim
    val wash = AppColors.theme.gameWash
    val tones = battleTones()
    androidx.compose.foundation.Canvas(modifier) {
        // The cell size is floored to whole pixels, with a minimum of 1, so every ring row lands
        // on pixel boundaries. For example, a height of 800 gives a 4 px cell, so the 192-row grid
        // covers 768 px.
        val cell = floor(size.height / DS_ROWS).coerceAtLeast(1f) // pixel-even grid
        // Half width, in cells, of a circle of [radius] at row offset [dy].
        fun half(
            radius: Int,
            dy: Int,
        ): Int {
            val y2 = dy * dy
            val r2 = radius * radius
            // Rows at or beyond the radius give 0. For radius 56, dy 0 gives 56 and dy 56 gives 0.
            return if (y2 >= r2) 0 else sqrt((r2 - y2).toFloat()).toInt()
        }
        drawRect(tones.base)
        var y = 0f
        tones.bands.forEach { (rows, color) ->
            val h = rows * cell
            drawRect(color, Offset(0f, y), Size(size.width, h))
            // Each band is drawn twice, once at the top edge and once mirrored at the bottom edge.
            // The running offset y stacks the bands inward from both edges.
            drawRect(color, Offset(0f, size.height - y - h), Size(size.width, h))
            y += h
        }
        // The centre is snapped down to a whole number of cells so the rings stay aligned with the
        // band grid.
        val cx = (floor(size.width / 2f / cell)) * cell
        val mcy = (floor(size.height / 2f / cell)) * cell
        for (yy in -BALL_R..BALL_R) {
            fun row(
                halfSpan: Int,
                color: Color,
            ) {
                // A zero span draws nothing, so the top and bottom rows of a circle are skipped.
                if (halfSpan > 0) {
                    drawRect(
                        color,
                        Offset(cx - halfSpan * cell, mcy + yy * cell),
                        Size(halfSpan * 2 * cell, cell),
                    )
                }
            }
            // The discs are drawn from the largest radius to the smallest so that each smaller one
            // paints over the last. This leaves a 5-cell outer ring.
            row(half(BALL_R, yy), tones.ring)
            // Inside radius 51, rows more than BALL_BAND above centre take the top tone and rows
            // below take the base tone. Rows within ±5 keep the ring tone, which forms the middle
            // stripe.
            row(half(51, yy), if (yy < -BALL_BAND) tones.top else if (yy > BALL_BAND) tones.base else tones.ring)
            row(half(20, yy), tones.ring)
            row(half(15, yy), tones.base)
            row(half(10, yy), tones.thin)
            row(half(8, yy), tones.base)
        }
        // The wash multiplies everything drawn so far, and the scrim is applied after it, so the
        // scrim also darkens the washed result.
        if (wash != null) drawRect(wash, blendMode = BlendMode.Multiply)
        if (dim > 0f) drawRect(NIGHT.copy(alpha = dim))
    }
}

/** Colours used by [BattleBackdrop] and [BattlePlaceholder]. */
data class BattleTones(
    val base: Color,
    val ring: Color,
    val thin: Color,
    val top: Color,
    val bands: List<Pair<Int, Color>>,
    val place: List<Color>,
)

/** Pixel-cornered panel built from the four place tones at decreasing
 *  insets, each darkened toward night by the backdrop scrim. */
@Composable
fun BattlePlaceholder(modifier: Modifier = Modifier) {
    val scrim = OptionColors.backdropScrim
    val shape = PixelRoundedShape(5.dp)
    val place = battleTones().place
    /**
     * A scrim of 0 leaves the tone unchanged, and 1 turns it fully to NIGHT.
     */
    fun plate(c: Color): Color = lerp(c, NIGHT, scrim)
    /**
     * Each padding shrinks the area of the next background, so place[0] is the outermost plate and
     * place[3] is the innermost.
     */
    Box(
        modifier
            .background(plate(place[0]), shape)
            .padding(3.dp)
            .background(plate(place[1]), shape)
            .padding(1.5.dp)
            .background(plate(place[2]), shape)
            .padding(1.5.dp)
            .background(plate(place[3]), shape),
    )
}
