package com.garromex.app.companion.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.garromex.app.companion.i18n.tk

// PLATINUM battle menu colours.
private val PT_BAND = Color(0xFF000000)
private val PT_OUTLINE = Color(0xFF303030)
private val PT_EDGE = Color(0xFF000000)
private val PT_WHITE = Color(0xFFFBFBFB)
private val PT_LABEL = Color(0xFFFBFBFB)
private val PT_CURSOR = Color(0xFFFB0000)
private val PT_FRAME = Color(0xFF283028)
private val PT_BROWN = Color(0xFF927159)
private val PT_BROWN_LIGHT = Color(0xFFB2A292)
private val PT_BROWN_PALE = Color(0xFFDBD3CB)
private val PT_CARD = Color(0xFFF3EBAA)
private val PT_CARD_EDGE = Color(0xFFE3D369)
private val PT_CARD_TEXT = Color(0xFF383830)
private val PT_CARD_SHADOW = Color(0xFFCBC38A)

// UNOVA battle menu colours.
private val UNOVA_BAND_TOP = Color(0xFF0C3C34)
private val UNOVA_BAND = Color(0xFF08302C)
private val UNOVA_LINE = Color(0xFF4D201C)
private val UNOVA_LINE_SHADOW = Color(0xFF24201C)
private val UNOVA_TEXT = Color(0xFFFBFBFB)
private val UNOVA_TEXT_SHADOW = Color(0xFF75A29E)
private val UNOVA_SHADE = Color(0xFF717171)
private val UNOVA_RIM = Color(0xFFFBFBFB)
private val UNOVA_RIM_EDGE = Color(0xFF9A9A9A)
private val UNOVA_FACE = Color(0xFF383838)
private val UNOVA_DOT = Color(0xFF414141)
private val UNOVA_FACE_LOW = Color(0xFF303030)
private val UNOVA_FACE_LOWER = Color(0xFF282828)
private val UNOVA_FACE_LOWEST = Color(0xFF202020)
private val UNOVA_ACTIONS = listOf(Color(0xFFCB0038), Color(0xFFFBB228), Color(0xFF51CB28), Color(0xFF28BAF3))
private val UNOVA_LABEL_OUTLINE = Color(0xFF000000)
private val UNOVA_NAME_SHADOW = Color(0xFF717171)
private val UNOVA_CARD_OUTLINE = Color(0xFF000000)
private val UNOVA_CURSOR = Color(0xFFFB0092)
private val UNOVA_CURSOR_RIM = Color(0xFFFBFBFB)
private val UNOVA_ARROW = Color(0xFF28BAF3)
private val UNOVA_ARROW_EDGE = Color(0xFF202020)

// UNOVA2 battle menu colours.
private val B2_BAND = Color(0xFF0C3851)
private val B2_BAND_MID = Color(0xFF184155)
private val B2_LINE_DARK = Color(0xFF083855)
private val B2_LINE = Color(0xFF305D7D)
private val B2_LINE_LOW = Color(0xFF285165)
private val B2_LINE_LIGHT = Color(0xFF41697D)
private val B2_TEXT_SHADOW = Color(0xFF82AABE)
private val B2_OUTLINE = Color(0xFF202020)
private val B2_FACE = Color(0xFF282828)
private val B2_STRIPE = Color(0xFF383838)
// Face and edge colour per action button.
private val B2_ACTIONS = listOf(
    Color(0xFFFB2018) to Color(0xFF921818),
    Color(0xFFFBCB28) to Color(0xFF927108),
    Color(0xFF71DB30) to Color(0xFF207108),
    Color(0xFF20A2FB) to Color(0xFF005992))
private val B2_ARROW = Color(0xFFEBF3FB)
private val B2_CURSOR = listOf(Color(0xFFF3F3F3), Color(0xFFEB7192), Color(0xFFC31028), Color(0xFFF3F3F3))

private const val HOLD_MS = 300L
private const val LEAVE_MS = 1000L
private const val PULSE_MS = 420
private const val PULSE_PX = 2

// Pixel mask of the back button's arrow; '#' marks an inked pixel.
private val BACK_ARROW = listOf(
    "...............####", "...............####", "...............####",
    "...............####", "...............####", "...............####",
    "....##.........####", "....###........####", "...####........####",
    "..#####........####", ".##################", "###################",
    "##################.", ".################..", "..#####............",
    "...####............", "....###............", ".....##............")
/**
 * Entries are in button order, and this index order matches PT_ACTIONS.
 */
private val ACTIONS = listOf(
    tk("FIGHT") to DsButtonColors(Color(0xFFEB3838), Color(0xFF8A4141)),
    tk("BAG") to DsButtonColors(Color(0xFFE39A28), Color(0xFF8A6938)),
    tk("POKéMON") to DsButtonColors(Color(0xFF59B228), Color(0xFF517141)),
    tk("RUN") to DsButtonColors(Color(0xFF2892CB), Color(0xFF415971)))

/**
 * Each button has six colours. The first two equal the face and edge of the ACTIONS entry at the
 * same index, so both lists must keep the same order.
 */
private val PT_ACTIONS = listOf(
    PtButtonColors(
        Color(0xFFEB3838), Color(0xFF8A4141), Color(0xFFAA4141),
        Color(0xFFC34141), Color(0xFFFB9AAA),
        Color(0xFF592020)),
    PtButtonColors(
        Color(0xFFE39A28), Color(0xFF8A6938), Color(0xFFAA7930),
        Color(0xFFCB8A28), Color(0xFFFBEB8A),
        Color(0xFF614100)),
    PtButtonColors(
        Color(0xFF59B228), Color(0xFF517141), Color(0xFF498230),
        Color(0xFF499228), Color(0xFFB2EB8A),
        Color(0xFF204918)),
    PtButtonColors(
        Color(0xFF2892CB), Color(0xFF415971), Color(0xFF38698A),
        Color(0xFF3079AA), Color(0xFFB2E3FB),
        Color(0xFF102059)))
private val OUTLINE = Color(0xFF414141)
private val RIM = Color(0xFFFBFBFB)
private val LABEL = Color(0xFFFBF3E3)
private val CURSOR = Color(0xFFE83020)
private val CARD_FILL = Color(0xFFFBFBFB)
private val CARD_TEXT = Color(0xFF383838)
private val CARD_TEXT_SHADOW = Color(0xFF8A8A8A)
private val CARD_NAME = Color(0xFF797979)
private val CARD_NAME_SHADOW = Color(0xFFE3E3E3)
private val CARD_OUTLINE = Color(0xFF303030)
private val CARD_RIM = Color(0xFFFBFBFB)
private val CARD_TAN = Color(0xFFCBBAA2)
private val CARD_TAN_LINE = Color(0xFFE3DBC3)
private val BACK_OUTLINE = Color(0xFF414141)
private val BACK_RIM = Color(0xFFFBF3E3)
private val BACK_EDGE = Color(0xFF1869B2)
private val BACK_LIGHT = Color(0xFF49AAFB)
private val BACK_MID = Color(0xFF3892E3)
private val BACK_LOW = Color(0xFF2882CB)
private val BAND = Color(0xFF202020)
private val MSG_OUTLINE = Color(0xFF494141)
private val MSG_GOLD = Color(0xFFFBDB69)
private val MSG_GOLD_DARK = Color(0xFFEBA238)
private val MSG_SILVER = Color(0xFFDBEBFB)
private val MSG_SILVER_DARK = Color(0xFFAABADB)
private val MSG_SLATE = Color(0xFF616169)
private val MSG_FILL = Color(0xFFFBFBFB)
private val MSG_TEXT = Color(0xFF515159)
private val MSG_SHADOW = Color(0xFFA2A2AA)

/**
 * This scale is relative to the base text size. The small and name scales below shrink text under
 * 1.0.
 */
private const val TEXT_SCALE = 1.30f
private const val MSG_TEXT_TOP = 5
private const val SMALL_SCALE = 0.50f
private const val NAME_SCALE = 0.75f
private const val BACK_ASPECT = 0.72f
private const val BUTTONS_WIDTH = 0.46f
private const val GAME_MESSAGE_END = 0.62f

/**
 * Later draws paint over earlier ones, so each look fills the whole scope first and then layers
 * its stripes and lines on top. PLATINUM and any look without its own branch get one flat fill and
 * no border lines.
 */
private fun DrawScope.drawBand(look: DsLook, ds: Float) = when (look) {
    DsLook.PLATINUM -> drawRect(color = PT_BAND)
    DsLook.UNOVA -> {
        drawRect(color = UNOVA_BAND_TOP)
        // This covers the lower 65% from 35% down. With a height of 100 px, the top 35 px keep
        // UNOVA_BAND_TOP and the rest become UNOVA_BAND.
        drawRect(color = UNOVA_BAND, topLeft = Offset(0f, size.height * 0.35f),
            size = Size(size.width, size.height * 0.65f))
        // Border lines along the band's top and bottom edges.
        drawBandRow(look, ds, 147, UNOVA_LINE)
        // The lines are drawn after the fills so they stay visible. Rows 147/148 and 187/188 are
        // adjacent, so each edge is a two-line pair of line plus shadow.
        drawBandRow(look, ds, 148, UNOVA_LINE_SHADOW)
        drawBandRow(look, ds, 187, UNOVA_LINE_SHADOW)
        drawBandRow(look, ds, 188, UNOVA_LINE)
    }
    DsLook.UNOVA2 -> {
        drawRect(color = B2_BAND)
        // This is a middle stripe from 30% to 70% of the height. With a height of 100 px, it spans
        // y 30 to 70 and leaves B2_BAND showing above and below.
        drawRect(color = B2_BAND_MID, topLeft = Offset(0f, size.height * 0.30f),
            size = Size(size.width, size.height * 0.40f))
        // Border lines along the band's top and bottom edges.
        drawBandRowAlt(look, ds, 147, B2_LINE_DARK)
        drawBandRowAlt(look, ds, 148, B2_LINE)
        drawBandRowAlt(look, ds, 187, B2_LINE_LOW)
        drawBandRowAlt(look, ds, 188, B2_LINE_LIGHT)
    }
    else -> drawRect(color = BAND)
}

// Fills one full-width row of screen line n, scaled by ds, relative to the band's top.
private fun DrawScope.drawBandRow(look: DsLook, ds: Float, n: Int, c: Color) =
    drawRect(color = c, topLeft = Offset(0f, (n - look.bandTop) * ds),
        size = Size(size.width, ds))

/**
 * This uses the same placement rule as drawBandRow: y = (n - bandTop) * ds, and each row is ds
 * tall. With ds = 2, row 148 starts 2 px below row 147.
 */
private fun DrawScope.drawBandRowAlt(look: DsLook, ds: Float, n: Int, c: Color) =
    drawRect(color = c, topLeft = Offset(0f, (n - look.bandTop) * ds),
        size = Size(size.width, ds))
