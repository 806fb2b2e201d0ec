package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.garromex.app.companion.data.RomCategory
import com.garromex.app.companion.ui.theme.FontSource
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min

private const val GRID = 18

/** The Random die: a shadow outline, the backdrop face and white pips. */
private val RANDOM_DIE =
    listOf(
        ".DDDDDDDDDD.",
        "DGGGGGGGGGGD",
        "DGWWGGGGWWGD",
        "DGWWGGGGWWGD",
        "DGGGGGGGGGGD",
        "DGGGGWWGGGGD",
        "DGGGGWWGGGGD",
        "DGGGGGGGGGGD",
        "DGWWGGGGWWGD",
        "DGWWGGGGWWGD",
        "DGGGGGGGGGGD",
        ".DDDDDDDDDD.",
    )

/**
 * The pixel lettering of the category names: each glyph is five rows of three cells, '1' lit. A
 * character with no glyph is drawn as a blank cell-wide gap.
 */
private object PixelFont {
    private val GLYPHS: Map<Char, List<String>> = mapOf(
        'A' to listOf("010", "101", "111", "101", "101"),
        'B' to listOf("110", "101", "110", "101", "110"),
        'C' to listOf("011", "100", "100", "100", "011"),
        'D' to listOf("110", "101", "101", "101", "110"),
        'E' to listOf("111", "100", "110", "100", "111"),
        'F' to listOf("111", "100", "110", "100", "100"),
        'G' to listOf("011", "100", "101", "101", "011"),
        'H' to listOf("101", "101", "111", "101", "101"),
        'I' to listOf("111", "010", "010", "010", "111"),
        'J' to listOf("001", "001", "001", "101", "010"),
        'K' to listOf("101", "101", "110", "101", "101"),
        'L' to listOf("100", "100", "100", "100", "111"),
        'M' to listOf("101", "111", "111", "101", "101"),
        'N' to listOf("110", "101", "101", "101", "101"),
        'O' to listOf("010", "101", "101", "101", "010"),
        'P' to listOf("110", "101", "110", "100", "100"),
        'Q' to listOf("010", "101", "101", "110", "011"),
        'R' to listOf("110", "101", "110", "101", "101"),
        'S' to listOf("011", "100", "010", "001", "110"),
        'T' to listOf("111", "010", "010", "010", "010"),
        'U' to listOf("101", "101", "101", "101", "111"),
        'V' to listOf("101", "101", "101", "101", "010"),
        'W' to listOf("101", "101", "111", "111", "101"),
        'X' to listOf("101", "101", "010", "101", "101"),
        'Y' to listOf("101", "101", "010", "010", "010"),
        'Z' to listOf("111", "001", "010", "100", "111"),
        '0' to listOf("111", "101", "101", "101", "111"),
        '1' to listOf("010", "110", "010", "010", "111"),
        '2' to listOf("110", "001", "010", "100", "111"),
        '3' to listOf("110", "001", "010", "001", "110"),
        '4' to listOf("101", "101", "111", "001", "001"),
        '5' to listOf("111", "100", "110", "001", "110"),
        '6' to listOf("011", "100", "111", "101", "111"),
        '7' to listOf("111", "001", "010", "010", "010"),
        '8' to listOf("111", "101", "111", "101", "111"),
        '9' to listOf("111", "101", "111", "001", "110"),
    )
    private val BLANK = listOf("0", "0", "0", "0", "0")

    fun glyph(c: Char): List<String> = GLYPHS[c.uppercaseChar()] ?: BLANK
}

/**
 * Colours of the Random category, whose badge is the die drawn by [drawRandomBadge].
 */
val RandomLook = CategoryLook(Color(0xFF3A9E4A), Color(0xFF2F8A3E), Color.White, Color(0xFF0E3F17))

/**
 * The category artwork. Under the modern view this is a little gradient patch; in the normal view it is a
 * synthesized low-res cover: the category's own flat backdrop, a checker of fine low-contrast squares, and the
 * category name in pixel lettering — a hard shadow just behind a text fill. No bitmap is stored; the glyphs
 * live in [PixelFont].
 */
@androidx.compose.runtime.Composable
fun CategoryArt(category: RomCategory, modifier: Modifier = Modifier) {
    val look = CategoryLooks.of(category)
    if (modernView) {
        ModernCategoryArt(category, look, modifier)
        return
    }
    Canvas(modifier) {
        // Clip drawing to the canvas bounds.
        val w = size.width
        val h = size.height
        val saved = drawContext.size
        drawContext.canvas.save()
        // The finally restores the canvas even if drawing throws, so the clip never leaks into
        // later drawing.
        try {
            drawContext.transform.clipRect(0f, 0f, w, h, ClipOp.Intersect)

            // The grid is sized from the shorter edge so the same 18x18 layout fits a 1:1 card with no letters cut
            // off, then everything centres in the offered space. floor() keeps cells on whole pixels.
            val grid = GRID

            // The grid is square, one cell per side being the shorter edge over 18, floored and
            // never under 1. A 200x150 canvas gives cell 8, a 144-pixel grid, offX 28 and offY 3.
            val cell = maxOf(floor(min(size.width, size.height) / grid), 1f)
            val offX = floor((size.width - grid * cell) / 2f)
            val offY = floor((size.height - grid * cell) / 2f)

            fun plot(c: Int, r: Int, color: Color) =
                drawRect(color, Offset(offX + c * cell, offY + r * cell), androidx.compose.ui.geometry.Size(cell, cell))

            // 1. Flat category backdrop.
            drawRect(look.back)

            // 2. Checker of fine squares, low contrast, drawn before the letters so they sit above it.
            val acrossCount = ceil(size.width / cell).toInt()
            val downCount = ceil(size.height / cell).toInt()
            val startCol = -ceil(offX / cell).toInt()
            val startRow = -ceil(offY / cell).toInt()
            for (dy in startRow until downCount) {
                for (dx in startCol until acrossCount) {
                    // dx and dy go negative in the left and top margins; mod keeps this marking every
                    // fourth cell along each diagonal. Cells running past any edge are cut by the clip.
                    if ((dx + dy).mod(4) < 1) plot(dx, dy, look.stripe)
                }
            }

            // 3. The name: a shadow glyph set offset one cell down, drawn first, then the text fill on top.
            val glyphs = category.label.map { PixelFont.glyph(it) }
            // The total width takes each glyph's first row as its width, plus one gap per pair.
            // Three 3-wide glyphs give 11, so x starts at (18 - 11) / 2 = 3.
            val textWidth = glyphs.sumOf { it.first().length } + glyphs.size - 1 // one-cell gap between glyphs
            // Pass 0 draws the shadow at row 7 + y and pass 1 the fill at row 6 + y. The fill is
            // drawn second so it covers the shadow, leaving the shadow showing one cell below.
            for (pass in 0..1) {
                // A name wider than 18 cells makes x negative, so it starts left of the grid; only
                // the canvas clip bounds it.
                var x = (grid - textWidth) / 2

                for (glyph in glyphs) {
                    for (y in glyph.indices) {
                        for (c in glyph[y].indices) {
                            if (glyph[y][c] == '1') {
                                if (pass == 0) plot(x + c, 7 + y, look.shadow) else plot(x + c, 6 + y, look.text)
                            }
                        }
                    }
                    x += glyph.first().length + 1
                }
            }
        } finally {
            drawContext.canvas.restore()
            drawContext.size = saved
        }
    }
}

/**
 * In modern view a category's art is a patch of that category's own colour under its name in bold.
 */
@Composable
private fun ModernCategoryArt(category: RomCategory, look: CategoryLook, modifier: Modifier) {
    androidx.compose.foundation.layout.BoxWithConstraints(
        modifier,
        contentAlignment = androidx.compose.ui.Alignment.Center,
    ) {
        // One corner lighter and one darker turns a flat block into a patch with some presence, and the
        // white name then reads against the backdrop.
        Canvas(Modifier.matchParentSize()) {
            drawRect(
                Brush.linearGradient(
                    colors = listOf(
                        androidx.compose.ui.graphics.lerp(look.back, Color.White, 0.22f),
                        look.back,
                        androidx.compose.ui.graphics.lerp(look.back, Color.Black, 0.12f),
                    ),
                    start = Offset.Zero,
                    end = Offset(size.width, size.height),
                ),
            )
            // Two soft discs give the patch some depth; they are drawn the same translucent white so they
            // tint whatever backdrop the category has.
            drawCircle(
                color = Color.White.copy(alpha = 0.1f),
                radius = size.minDimension * 0.62f,
                center = Offset(size.width * 0.95f, size.height * 0.05f),
            )
            drawCircle(
                color = Color.White.copy(alpha = 0.08f),
                radius = size.minDimension * 0.42f,
                center = Offset(size.width * 0.05f, size.height * 1f),
            )
        }
        // Sized from the short edge so the name keeps its margin at any card shape.
        val density = androidx.compose.ui.platform.LocalDensity.current
        // Names over three characters get a smaller fraction, since maxLines = 1 lets nothing
        // wrap.
        val fraction = if (category.label.length > 3) 0.27f else 0.33f
        // A 120dp short edge gives 120 * 0.27, or about 32sp.
        val nameSize = with(density) { (minOf(maxWidth, maxHeight) * fraction).toSp() }
        androidx.compose.material3.Text(
            text = category.label,
            color = Color.White,
            fontSize = nameSize,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
            fontFamily = FontSource.get().modern(),
            maxLines = 1,
            style = androidx.compose.ui.text.TextStyle(
                shadow = androidx.compose.ui.graphics.Shadow(
                    color = look.shadow.copy(alpha = look.shadowAlpha),
                    offset = Offset(0f, 2f),
                    blurRadius = 6f,
                ),
            ),
        )
    }
}

/**
 * Draws the Random die badge in the bottom-right corner, [inset] cells in from the right and bottom edges.
 */
fun DrawScope.drawRandomBadge(inset: Int = 2) {
    val die = RANDOM_DIE.size // square
    // The die spans 36% of a width under 240 and 25% otherwise, floored to whole pixels with a
    // 2-pixel floor. A width of 200 gives 200 * 0.36 / 12 = 6, so startX = 200 - 14 * 6 = 116.
    val cell = kotlin.math.floor(
        size.width * (if (size.width < 240f) 0.36f else 0.25f) / die,
    ).coerceAtLeast(2f)
    val startX = size.width - (die + inset) * cell
    val startY = size.height - (die + inset) * cell
    for ((r, row) in RANDOM_DIE.withIndex()) {
        for ((c, ch) in row.withIndex()) {
            val color = when (ch) {
                'D' -> RandomLook.shadow
                'G' -> RandomLook.back
                'W' -> RandomLook.text
                else -> continue
            }
            drawRect(
                color,
                Offset(startX + c * cell, startY + r * cell),
                androidx.compose.ui.geometry.Size(cell, cell),
            )
        }
    }
}
