/*
 * Gives each ROM category a fixed colour scheme of background, stripe, text and shadow colours
 * plus a shadow alpha. The seven looks are built once from 0xRRGGBB literals passed through
 * toOpaqueColor, and of hands back the same shared instance for a category every time, so callers
 * get one object per category.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color
import com.garromex.app.companion.data.RomCategory

/**
 * In every look the stripe is a slightly darker shade of the back colour, the shadow a much darker
 * one, and the text is white.
 */
object CategoryLooks {

    /** Original Game Boy. */
    private val GB = CategoryLook(
        back = toOpaqueColor(0x8A8A94),
        stripe = toOpaqueColor(0x7A7A84),
        text = toOpaqueColor(0xFFFFFF),
        shadow = toOpaqueColor(0x3A3A42),
    )

    /** Game Boy Color — yellow. */
    private val GBC = CategoryLook(
        back = toOpaqueColor(0xF5C524),
        stripe = toOpaqueColor(0xE6B312),
        text = toOpaqueColor(0xFFFFFF),
        shadow = toOpaqueColor(0x8A5A00),
    )

    private val GBA = CategoryLook(
        back = toOpaqueColor(0x6A35A8),
        stripe = toOpaqueColor(0x5A2A94),
        text = toOpaqueColor(0xFFFFFF),
        shadow = toOpaqueColor(0x24093F),
    )
    private val NDS = CategoryLook(
        back = toOpaqueColor(0x1FB8AA),
        stripe = toOpaqueColor(0x17A396),
        text = toOpaqueColor(0xFFFFFF),
        shadow = toOpaqueColor(0x0A4C46),
    )
    /**
     * N3DS and WII set shadowAlpha to 0.6f; the other looks keep CategoryLook's default.
     */
    private val N3DS = CategoryLook(
        back = toOpaqueColor(0x56A81E),
        stripe = toOpaqueColor(0x4A9618),
        text = toOpaqueColor(0xFFFFFF),
        shadow = toOpaqueColor(0x1E4206),
        shadowAlpha = 0.6f,
    )
    private val WII = CategoryLook(
        back = toOpaqueColor(0x2E9BDF),
        stripe = toOpaqueColor(0x268BCB),
        text = toOpaqueColor(0xFFFFFF),
        shadow = toOpaqueColor(0x0A3A5E),
        shadowAlpha = 0.6f,
    )
    private val HACK = CategoryLook(
        back = toOpaqueColor(0xD9302E),
        stripe = toOpaqueColor(0xC22422),
        text = toOpaqueColor(0xFFFFFF),
        shadow = toOpaqueColor(0x5C0A0A),
    )

    // Turns a 0xRRGGBB value into a fully opaque colour.
    private fun toOpaqueColor(rgb: Long): Color = Color(rgb or 0xFF000000L)

    /**
     * The when has no else branch, so it must stay exhaustive: a new RomCategory entry will not
     * compile until it gets a look here. Example: for GB, toOpaqueColor(0x8A8A94) ORs in the alpha
     * byte and yields 0xFF8A8A94.
     */
    fun of(category: RomCategory): CategoryLook = when (category) {
        RomCategory.GB -> GB
        RomCategory.GBC -> GBC
        RomCategory.GBA -> GBA
        RomCategory.NDS -> NDS
        RomCategory.N3DS -> N3DS
        RomCategory.WII -> WII
        RomCategory.HACK -> HACK
    }
}
