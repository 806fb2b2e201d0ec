/*
 * Builds the menu-chrome palettes for each interface style and recolours them to a theme hue.
 * uiStylePalette picks one fixed light or dark table per style, with CLASSIC mapped to null.
 * themedStylePalette memoises its result per argument combination. On a cache miss it either
 * recolours that table or, when both a hue and an accent are given, calls itself twice and splices
 * the accent palette's bands onto the hue palette. The rehued extensions walk every slot of a
 * palette, its key sets and its cell set, and pass each colour to Color.rehued with the source hue
 * range, the target hue and the calmed flag.
 */
package com.garromex.app.companion.ui.theme

import androidx.compose.ui.graphics.Color

/** The interface style: how the menu chrome is drawn, independent of the theme colours.
 *  Each style is mapped to a [UiStylePalette]. */
enum class UiStyle(val label: String) { CLASSIC("CLASSIC"), SUMMARY_MINT("SUMMARY MINT"), MODERN("MODERN") }

/**
 * The source hue range handed to rehued when a retro-based palette is recoloured; the hued
 * SUMMARY_MINT branch uses it because that palette starts from retroStylePalette.
 */
val RETRO_FAMILY = 195f..250f

/**
 * The same range object as RETRO_FAMILY, so changing the retro range also changes how MODERN
 * tables are recoloured.
 */
val MODERN_FAMILY = RETRO_FAMILY

/**
 * The memo for themedStylePalette, keyed by a List of all six arguments; List equality is element
 * by element, so equal argument sets share one entry. A stored null still reads as a miss to
 * getOrPut, so a CLASSIC request reruns the builder on every call. Being private to this file,
 * entries are never removed, and one stays for each distinct combination requested.
 */
private val themedPalettes = HashMap<List<Any?>, UiStylePalette?>()

/**
 * Cached palette for [style], recoloured to [hue]; when an [accent] is given as well,
 * the accent palette supplies the title and section bands.
 */
fun themedStylePalette(
    style: UiStyle,
    dark: Boolean,
    hue: Float?,
    calmed: Boolean = true,
    accent: Float? = null,
    deepBands: Boolean = false,
): UiStylePalette? = themedPalettes.getOrPut(listOf(style, dark, hue, calmed, accent, deepBands)) {
    // Both values are needed for the splice; an accent with a null hue falls through to the plain
    // branch, where the accent has no effect but still forms part of the cache key. Example:
    // (MODERN, false, 210f, true, 30f, false) takes MODERN rehued to 210 as base and MODERN rehued
    // to 30 as top. The result has top's title and section bands and keys, with base's list
    // surfaces.
    if (accent != null && hue != null) {
        // The nested calls pass no accent, so they take the plain branch and are cached under
        // their own keys before the outer entry is put. A null base makes the whole result null,
        // and a null top falls back to base unchanged. The calmed flag is passed to both calls.
        themedStylePalette(style, dark, hue, calmed)?.let { base ->
            themedStylePalette(style, dark, accent, calmed)?.let { top ->
                if (deepBands) withBands(base, deep(top), keepKeys = true)
                else withBands(base, top)
            } ?: base
        }
    } else {
        // The unrecoloured table for this style and mode; for CLASSIC this is null, and the
        // recolouring below is skipped.
        var palette = uiStylePalette(style, dark)
        if (palette != null) {
            // A hued SUMMARY_MINT is built from retroStylePalette, not from the mint table
            // returned above. With no hue the result is the mint table itself.
            palette = if (style == UiStyle.SUMMARY_MINT) {
                // Here the mint table only serves as the non-null gate; with a hue it is
                // discarded, and the retro table for the same dark flag is recoloured instead.
                if (hue != null) retroStylePalette(dark).rehued(RETRO_FAMILY, hue, calmed) else palette
            } else if (style == UiStyle.MODERN && hue != null) {
                // MODERN is recoloured only when a hue is given; its own table has no accent
                // splice unless the accent branch above built one.
                palette.rehued(MODERN_FAMILY, hue, calmed)
            } else {
                // Reached only by MODERN with a null hue, since CLASSIC never passes the null
                // check and SUMMARY_MINT is handled above.
                palette
            }
        }
        // This value, possibly null, is what getOrPut stores under the key.
        palette
    }
}

/** base's surfaces with from's title and section bands; keys come from base only when [keepKeys] is set. */
private fun withBands(base: UiStylePalette, from: UiStylePalette, keepKeys: Boolean = false): UiStylePalette =
    UiStylePalette(
        titleFill = from.titleFill, titleText = from.titleText,
        titleShadow = from.titleShadow, titleLayers = from.titleLayers,
        listFill = base.listFill, listLayers = base.listLayers,
        stripe = base.stripe, rule = base.rule,
        selected = base.selected, label = base.label,
        labelShadow = base.labelShadow,
        sectionFill = from.sectionFill, sectionText = from.sectionText,
        sectionShadow = from.sectionShadow, arrow = base.arrow,
        separatorDark = base.separatorDark, separatorLight = base.separatorLight,
        well = base.well,
        button = if (keepKeys) base.button else from.button,
        tab = if (keepKeys) base.tab else from.tab,
        tabOpen = if (keepKeys) base.tabOpen else from.tabOpen,
        foeFill = base.foeFill, foeShadow = base.foeShadow,
        cells = base.cells, foeCells = base.foeCells,
    )

/** accent → deep tone: its hue, fixed saturation, a dark lightness, its own alpha. */
private fun deepTone(accent: Color): Color {
    // Takes hue and lightness from the accent colour's channels; its saturation is dropped because
    // the deep tone uses a fixed one.
    val (h, _, l) = hsl(accent.red, accent.green, accent.blue)
    // Lightness maps as l*0.2+0.08, then is clamped to 0.08..0.26. For example l=0.5 gives 0.18,
    // l=0 gives 0.08, and l=1 gives 0.28, clamped to 0.26, so every l above 0.9 yields the same
    // tone. The source alpha is copied back so a translucent band stays translucent.
    return hslColor(h, 0.62f, (l * 0.2f + 0.08f).coerceIn(0.08f, 0.26f))
        .copy(alpha = accent.alpha)
}

/**
 * Darkens the accent palette's title fill, title layers and section fill through deepTone, and
 * sets white text over a fixed shadow colour; every other slot is copied from the accent.
 * themedStylePalette passes the result to withBands with keepKeys set, and in that call only the
 * title and section slots of this palette are read.
 */
private fun deep(accent: UiStylePalette): UiStylePalette =
    UiStylePalette(
        titleFill = deepTone(accent.titleFill),
        titleText = Color.White,
        titleShadow = Color(0xFF0A0408),
        titleLayers = accent.titleLayers.map { (color, mirror) -> deepTone(color) to mirror },
        listFill = accent.listFill, listLayers = accent.listLayers,
        stripe = accent.stripe, rule = accent.rule,
        selected = accent.selected, label = accent.label,
        labelShadow = accent.labelShadow,
        sectionFill = deepTone(accent.sectionFill),
        sectionText = Color.White,
        sectionShadow = Color(0xFF0A0408),
        arrow = accent.arrow,
        separatorDark = accent.separatorDark, separatorLight = accent.separatorLight,
        well = accent.well,
        button = accent.button, tab = accent.tab, tabOpen = accent.tabOpen,
        foeFill = accent.foeFill, foeShadow = accent.foeShadow,
        cells = accent.cells, foeCells = accent.foeCells,
    )

/**
 * Recolours every key colour except the pressed flag, which is carried over; a null shine stays
 * null, as in the retro light button.
 */
private fun KeyColors.rehued(from: ClosedFloatingPointRange<Float>, toHue: Float, calmed: Boolean) =
    KeyColors(
        outline = outline.rehued(from, toHue, calmed),
        face = face.rehued(from, toHue, calmed),
        low = low.rehued(from, toHue, calmed),
        depth = depth.rehued(from, toHue, calmed),
        text = text.rehued(from, toHue, calmed),
        shadow = shadow.rehued(from, toHue, calmed),
        shine = shine?.rehued(from, toHue, calmed),
        pressed = pressed,
    )

/**
 * Recolours all six cell colours; rehued on the palette applies this to cells only, leaving
 * foeCells in their original tones.
 */
private fun CellColors.rehued(from: ClosedFloatingPointRange<Float>, toHue: Float, calmed: Boolean) =
    CellColors(
        line = line.rehued(from, toHue, calmed),
        a = a.rehued(from, toHue, calmed),
        b = b.rehued(from, toHue, calmed),
        head = head.rehued(from, toHue, calmed),
        headText = headText.rehued(from, toHue, calmed),
        headShadow = headShadow.rehued(from, toHue, calmed),
    )

/**
 * Recolours every slot from the [from] hue family to [toHue]; the foe fill, foe shadow
 * and foe cells stay as they are.
 */
private fun UiStylePalette.rehued(
    from: ClosedFloatingPointRange<Float>,
    toHue: Float,
    calmed: Boolean = true,
): UiStylePalette =
    UiStylePalette(
        titleFill = titleFill.rehued(from, toHue, calmed),
        titleText = titleText.rehued(from, toHue, calmed),
        titleShadow = titleShadow.rehued(from, toHue, calmed),
        titleLayers = titleLayers.map { (color, mirror) -> color.rehued(from, toHue, calmed) to mirror },
        listFill = listFill.rehued(from, toHue, calmed),
        listLayers = listLayers.map { (color, mirror) -> color.rehued(from, toHue, calmed) to mirror },
        stripe = stripe?.rehued(from, toHue, calmed),
        rule = rule?.rehued(from, toHue, calmed),
        selected = selected.rehued(from, toHue, calmed),
        label = label.rehued(from, toHue, calmed),
        labelShadow = labelShadow.rehued(from, toHue, calmed),
        sectionFill = sectionFill.rehued(from, toHue, calmed),
        sectionText = sectionText.rehued(from, toHue, calmed),
        sectionShadow = sectionShadow.rehued(from, toHue, calmed),
        arrow = arrow?.rehued(from, toHue, calmed),
        separatorDark = separatorDark.rehued(from, toHue, calmed),
        separatorLight = separatorLight.rehued(from, toHue, calmed),
        well = well.rehued(from, toHue, calmed),
        button = button?.rehued(from, toHue, calmed),
        tab = tab?.rehued(from, toHue, calmed),
        tabOpen = tabOpen?.rehued(from, toHue, calmed),
        foeFill = foeFill,
        foeShadow = foeShadow,
        cells = cells?.rehued(from, toHue, calmed),
        foeCells = foeCells,
    )

/**
 * Builds a new object on every call and caches nothing; the memoised path is themedStylePalette,
 * which reads these tables on a cache miss.
 */
fun uiStylePalette(style: UiStyle, dark: Boolean): UiStylePalette? = when (style) {
    // With no palette, themedStylePalette also returns null for CLASSIC whatever hue or accent it
    // is given.
    UiStyle.CLASSIC -> null
    // The light and dark tables come from modernStylePalette; when a hue is given,
    // themedStylePalette recolours them from MODERN_FAMILY.
    UiStyle.MODERN -> modernStylePalette(dark)
    // themedStylePalette returns these mint tables when no hue is given, and builds a hued
    // SUMMARY_MINT from retro instead.
    UiStyle.SUMMARY_MINT -> if (!dark) {
        // Light: green chrome on pale mint surfaces.
        UiStylePalette(
            titleFill = Color(0xFF318C73), titleText = Color.White, titleShadow = Color(0xFF006B63),
            titleLayers = listOf(Color(0xFF00524A) to 1, Color(0xFF9CDEA5) to 1),
            listFill = Color(0xFFF7FFFF),
            listLayers = listOf(Color(0xFF006B63) to 1, Color(0xFF9CDEA5) to 3, Color(0xFF63B58C) to 1),
            stripe = Color(0xFFE6F6EC), rule = null, selected = Color(0xFFFFE7FF),
            label = Color(0xFF4A4239), labelShadow = Color(0xFFD6D6BD),
            sectionFill = Color(0xFF63B58C), sectionText = Color.White,
            sectionShadow = Color(0xFF006B63), arrow = Color(0xFF4A4239),
            separatorDark = Color(0xFF9CDEA5), separatorLight = Color(0xFFF7FFFF),
            well = Color(0xFFDEF0E4),
            button = KeyColors(
                outline = Color(0xFF00524A), face = Color(0xFFFFFFFF),
                low = Color(0xFFDDF2E4), depth = Color(0xFF4A9E7C),
                text = Color(0xFF2E4A42), shadow = Color(0xFFC6E4D0),
                shine = null,
            ),
            tab = KeyColors(
                outline = Color(0xFF00524A), face = Color(0xFFC8EED2),
                low = Color(0xFF9CDEA5), depth = Color(0xFF318C73),
                text = Color(0xFF1F4A40), shadow = Color(0xFFE6F8EA),
                shine = Color(0xFFE8FAEC),
            ),
            tabOpen = KeyColors(
                outline = Color(0xFF00524A), face = Color(0xFF3FA084),
                low = Color(0xFF318C73), depth = Color(0xFF00524A),
                text = Color.White, shadow = Color(0xFF00524A),
                shine = Color(0xFF7CC8A8), pressed = true,
            ),
            foeFill = Color(0xFFC86478), foeShadow = Color(0xFF7A2E40),
            cells = CellColors(
                line = Color(0xFF6FB892), a = Color(0xFFF7FFFF),
                b = Color(0xFFDDF2E4), head = Color(0xFF4FA07C),
                headText = Color.White, headShadow = Color(0xFF1F5C48),
            ),
            foeCells = CellColors(
                line = Color(0xFFC98494), a = Color(0xFFFFF7F8),
                b = Color(0xFFF9E3E8), head = Color(0xFFC05A70),
                headText = Color.White, headShadow = Color(0xFF6A2234),
            ),
        )
    } else {
        // Dark: the same green chrome on deep panels.
        UiStylePalette(
            titleFill = Color(0xFF1E5A4A), titleText = Color.White, titleShadow = Color(0xFF062A24),
            titleLayers = listOf(Color(0xFF02120F) to 1, Color(0xFF3E8A6E) to 1),
            listFill = Color(0xFF1C2A27),
            listLayers = listOf(Color(0xFF020807) to 1, Color(0xFF2E6A54) to 3, Color(0xFF214A3C) to 1),
            stripe = Color(0xFF22332F), rule = null, selected = Color(0xFF4A3450),
            label = Color(0xFFDCEEE6), labelShadow = Color(0xFF2A3E38),
            sectionFill = Color(0xFF2E6A54), sectionText = Color.White,
            sectionShadow = Color(0xFF062A24), arrow = Color(0xFFDCEEE6),
            separatorDark = Color(0xFF020807), separatorLight = Color(0xFF2E4A40),
            well = Color(0xFF243632),
            button = KeyColors(
                outline = Color(0xFF020807), face = Color(0xFF2E4440),
                low = Color(0xFF263A36), depth = Color(0xFF14302A),
                text = Color(0xFFDCEEE6), shadow = Color(0xFF14201D),
                shine = Color(0xFF3E5A54),
            ),
            tab = KeyColors(
                outline = Color(0xFF020807), face = Color(0xFF26403A),
                low = Color(0xFF1F3530), depth = Color(0xFF0E241F),
                text = Color(0xFFBFDCCF), shadow = Color(0xFF0E1A17),
                shine = Color(0xFF36564E),
            ),
            tabOpen = KeyColors(
                outline = Color(0xFF020807), face = Color(0xFF2E7A60),
                low = Color(0xFF256A53), depth = Color(0xFF0E241F),
                text = Color.White, shadow = Color(0xFF062A24),
                shine = Color(0xFF4E9A80), pressed = true,
            ),
            foeFill = Color(0xFF8A3E50), foeShadow = Color(0xFF3A141E),
            cells = CellColors(
                line = Color(0xFF3E7A64), a = Color(0xFF1C2A27),
                b = Color(0xFF233632), head = Color(0xFF2E6A54),
                headText = Color.White, headShadow = Color(0xFF062A24),
            ),
            foeCells = CellColors(
                line = Color(0xFF7A3A4A), a = Color(0xFF2A1E22),
                b = Color(0xFF34252A), head = Color(0xFF7E3A4C),
                headText = Color.White, headShadow = Color(0xFF2A0E16),
            ),
        )
    }
}

/** Palette with four-tone title and list bands. */
fun unboundStylePalette(dark: Boolean): UiStylePalette = if (!dark) {
    // Light variant: purple title and list chrome whose four-entry title layers and five-entry
    // list layers mix dark, gold and purple tones, with a gold open tab set against the purple
    // tabs. Its foe cells match the light mint table's exactly. The Int in each layer pair is
    // copied unchanged by every rehue and deep call.
    UiStylePalette(
        titleFill = Color(0xFF946BC6), titleText = Color.White, titleShadow = Color(0xFF4A4A4A),
        titleLayers = listOf(Color(0xFF292929) to 1, Color(0xFFD69410) to 1, Color(0xFFF7D66B) to 1, Color(0xFF845ABD) to 1),
        listFill = Color(0xFFFBF8FF),
        listLayers = listOf(Color(0xFF292929) to 1, Color(0xFF845ABD) to 1, Color(0xFF946BC6) to 2, Color(0xFFF7D66B) to 1),
        stripe = Color(0xFFEFE7F9), rule = null, selected = Color(0xFFFFF0B8),
        label = Color(0xFF3E3450), labelShadow = Color(0xFFDCD2E8),
        sectionFill = Color(0xFF946BC6), sectionText = Color.White,
        sectionShadow = Color(0xFF4A4A4A), arrow = Color(0xFF3E3450),
        separatorDark = Color(0xFFC6B2E2), separatorLight = Color(0xFFFBF8FF),
        well = Color(0xFFEDE5F8),
        button = KeyColors(
            outline = Color(0xFF292929), face = Color(0xFFFFFFFF),
            low = Color(0xFFEDE5F8), depth = Color(0xFF845ABD),
            text = Color(0xFF3E3450), shadow = Color(0xFFDCD2E8),
        ),
        tab = KeyColors(
            outline = Color(0xFF292929), face = Color(0xFFCDB8EC),
            low = Color(0xFFB79CE0), depth = Color(0xFF845ABD),
            text = Color(0xFF2E2440), shadow = Color(0xFFE8DEF6), shine = Color(0xFFE4D8F6),
        ),
        tabOpen = KeyColors(
            outline = Color(0xFF292929), face = Color(0xFFF7D66B),
            low = Color(0xFFEBC253), depth = Color(0xFFD69410),
            text = Color(0xFF4A3410), shadow = Color(0xFFFBE9AE), shine = Color(0xFFFBEBB0), pressed = true,
        ),
        foeFill = Color(0xFFC0506A), foeShadow = Color(0xFF6A2034),
        cells = CellColors(
            line = Color(0xFFA98BD4), a = Color(0xFFFBF8FF),
            b = Color(0xFFEDE4F8), head = Color(0xFF946BC6), headText = Color.White, headShadow = Color(0xFF4A4A4A),
        ),
        foeCells = CellColors(
            line = Color(0xFFC98494), a = Color(0xFFFFF7F8), b = Color(0xFFF9E3E8),
            head = Color(0xFFC05A70), headText = Color.White, headShadow = Color(0xFF6A2234),
        ),
    )
} else {
    // Dark variant with the same layout in deep purples: the open tab keeps a gold face with dark
    // text, and the foe fill, foe shadow and foe cells are the same values as in the dark mint
    // table.
    UiStylePalette(
        titleFill = Color(0xFF5A3E86), titleText = Color.White, titleShadow = Color(0xFF1A1226),
        titleLayers = listOf(Color(0xFF0A0810) to 1, Color(0xFF9A6A10) to 1, Color(0xFFC8A040) to 1, Color(0xFF4A3270) to 1),
        listFill = Color(0xFF221C2C),
        listLayers = listOf(Color(0xFF0A0810) to 1, Color(0xFF4A3270) to 1, Color(0xFF5A3E86) to 2, Color(0xFFB08A30) to 1),
        stripe = Color(0xFF2A2236), rule = null, selected = Color(0xFF4A3E1E),
        label = Color(0xFFE4DCF0), labelShadow = Color(0xFF3A3048),
        sectionFill = Color(0xFF6A4A9A), sectionText = Color.White,
        sectionShadow = Color(0xFF1A1226), arrow = Color(0xFFE4DCF0),
        separatorDark = Color(0xFF0A0810), separatorLight = Color(0xFF3A3048),
        well = Color(0xFF2C2438),
        button = KeyColors(
            outline = Color(0xFF0A0810), face = Color(0xFF3A3048),
            low = Color(0xFF31283E), depth = Color(0xFF1E1628),
            text = Color(0xFFE4DCF0), shadow = Color(0xFF161020), shine = Color(0xFF4A3E5C),
        ),
        tab = KeyColors(
            outline = Color(0xFF0A0810), face = Color(0xFF3A2E50),
            low = Color(0xFF322842), depth = Color(0xFF1E1628),
            text = Color(0xFFD8CCEC), shadow = Color(0xFF161020), shine = Color(0xFF4C3E66),
        ),
        tabOpen = KeyColors(
            outline = Color(0xFF0A0810), face = Color(0xFFC8A040),
            low = Color(0xFFB08A30), depth = Color(0xFF6A5010),
            text = Color(0xFF2A1E06), shadow = Color(0xFFE0C670), shine = Color(0xFFE0C670), pressed = true,
        ),
        foeFill = Color(0xFF8A3E50), foeShadow = Color(0xFF3A141E),
        cells = CellColors(
            line = Color(0xFF4A3A62), a = Color(0xFF221C2C),
            b = Color(0xFF2A2236), head = Color(0xFF5A3E86), headText = Color.White, headShadow = Color(0xFF1A1226),
        ),
        foeCells = CellColors(
            line = Color(0xFF7A3A4A), a = Color(0xFF2A1E22), b = Color(0xFF34252A),
            head = Color(0xFF7E3A4C), headText = Color.White, headShadow = Color(0xFF2A0E16),
        ),
    )
}

/** Modern palette: flat blue chrome, single-tone bands and no text shadows. */
fun modernStylePalette(dark: Boolean): UiStylePalette = if (!dark) {
    // Light modern table: every shadow slot is Transparent, and each band has a single layer. It
    // is returned as is for MODERN without a hue and is the source that rehued recolours from
    // MODERN_FAMILY; the button and tab carry no shine, so their recoloured shine stays null.
    UiStylePalette(
        titleFill = Color(0xFF3D6FE0), titleText = Color.White,
        titleShadow = Color.Transparent,
        titleLayers = listOf(Color(0xFF3463D2) to 1),
        listFill = Color.White,
        listLayers = listOf(Color(0xFFD5DCEA) to 1),
        stripe = Color(0xFFF5F7FC), rule = null, selected = Color(0xFFE5EDFF),
        label = Color(0xFF232B40), labelShadow = Color.Transparent,
        sectionFill = Color(0xFF5A86EA), sectionText = Color.White,
        sectionShadow = Color.Transparent, arrow = Color(0xFF3D6FE0),
        separatorDark = Color(0xFFE1E7F1), separatorLight = Color(0xFFFFFFFF),
        well = Color(0xFFF0F3F9),
        button = KeyColors(
            outline = Color(0xFFCCD5E6), face = Color(0xFFFFFFFF),
            low = Color(0xFFEDF1F8), depth = Color(0xFFD6DDEB),
            text = Color(0xFF232B40), shadow = Color.Transparent,
        ),
        tab = KeyColors(
            outline = Color(0xFFD5DCEA), face = Color(0xFFFFFFFF),
            low = Color(0xFFF1F4FA), depth = Color(0xFFDCE2EE),
            text = Color(0xFF4A5470), shadow = Color.Transparent,
        ),
        tabOpen = KeyColors(
            outline = Color(0xFF2F5BC8), face = Color(0xFF5585EE),
            low = Color(0xFF3463D6), depth = Color(0xFF2449B0),
            text = Color(0xFFFFFFFF), shadow = Color.Transparent, pressed = true,
        ),
        foeFill = Color(0xFFE2574C), foeShadow = Color(0xFFA8342B),
        cells = CellColors(
            line = Color(0xFFE1E7F1), a = Color(0xFFFFFFFF),
            b = Color(0xFFF5F7FC), head = Color(0xFF3D6FE0), headText = Color(0xFFFFFFFF), headShadow = Color.Transparent,
        ),
        foeCells = CellColors(
            line = Color(0xFFF2DDDA), a = Color(0xFFFFFFFF), b = Color(0xFFFDF5F4),
            head = Color(0xFFE2574C), headText = Color(0xFFFFFFFF), headShadow = Color.Transparent,
        ),
    )
} else {
    // Dark modern table with the same slot layout as the light one, in navy surfaces with a
    // lighter blue arrow. The open tab keeps the same face and low colours as the light open tab,
    // and only its outline and depth are darker.
    UiStylePalette(
        titleFill = Color(0xFF3560D0), titleText = Color.White,
        titleShadow = Color.Transparent,
        titleLayers = listOf(Color(0xFF2A4FB0) to 1),
        listFill = Color(0xFF1C2333),
        listLayers = listOf(Color(0xFF333D55) to 1),
        stripe = Color(0xFF20283A), rule = null, selected = Color(0xFF2B3A62),
        label = Color(0xFFE8ECF5), labelShadow = Color.Transparent,
        sectionFill = Color(0xFF2F55B8), sectionText = Color.White,
        sectionShadow = Color.Transparent, arrow = Color(0xFF8AAEFF),
        separatorDark = Color(0xFF2E374C), separatorLight = Color(0xFF1C2333),
        well = Color(0xFF232B3E),
        button = KeyColors(
            outline = Color(0xFF3A4560), face = Color(0xFF2E3850),
            low = Color(0xFF262F44), depth = Color(0xFF151B28),
            text = Color(0xFFE8ECF5), shadow = Color.Transparent,
        ),
        tab = KeyColors(
            outline = Color(0xFF333D55), face = Color(0xFF283147),
            low = Color(0xFF222A3D), depth = Color(0xFF151B28),
            text = Color(0xFFB8C2D8), shadow = Color.Transparent,
        ),
        tabOpen = KeyColors(
            outline = Color(0xFF2A4FB0), face = Color(0xFF5585EE),
            low = Color(0xFF3463D6), depth = Color(0xFF1A3A90),
            text = Color(0xFFFFFFFF), shadow = Color.Transparent, pressed = true,
        ),
        foeFill = Color(0xFFC9483E), foeShadow = Color(0xFF5A1A14),
        cells = CellColors(
            line = Color(0xFF2E374C), a = Color(0xFF1C2333),
            b = Color(0xFF212A3C), head = Color(0xFF3560D0), headText = Color(0xFFFFFFFF), headShadow = Color.Transparent,
        ),
        foeCells = CellColors(
            line = Color(0xFF4A2E30), a = Color(0xFF241D24), b = Color(0xFF2A2128),
            head = Color(0xFFC9483E), headText = Color(0xFFFFFFFF), headShadow = Color.Transparent,
        ),
    )
}

/**
 * Retro palette: blue chrome with shadowed text and two-tone title bands; also the
 * base that [UiStyle.SUMMARY_MINT] is themed from.
 */
fun retroStylePalette(dark: Boolean): UiStylePalette = if (!dark) {
    // Light retro table: blue chrome with solid text shadows, two-entry title layers and
    // three-entry list layers. Within this file it is reached only through the hued SUMMARY_MINT
    // branch, which recolours it from RETRO_FAMILY; its button shine is null and stays null after
    // recolouring.
    UiStylePalette(
        titleFill = Color(0xFF3D6FE0), titleText = Color.White,
        titleShadow = Color(0xFF2449B0),
        titleLayers = listOf(Color(0xFF1A3A90) to 1, Color(0xFF9DB8FF) to 1),
        listFill = Color.White,
        listLayers = listOf(Color(0xFF2449B0) to 1, Color(0xFFA9C1F5) to 2, Color(0xFF5A86EA) to 1),
        stripe = Color(0xFFF2F6FD), rule = null, selected = Color(0xFFE5EDFF),
        label = Color(0xFF232B40), labelShadow = Color(0xFFD5DCEA),
        sectionFill = Color(0xFF5A86EA), sectionText = Color.White,
        sectionShadow = Color(0xFF2449B0), arrow = Color(0xFF232B40),
        separatorDark = Color(0xFFA9C1F5), separatorLight = Color(0xFFFFFFFF),
        well = Color(0xFFEEF3FC),
        button = KeyColors(
            outline = Color(0xFF1A3A90), face = Color(0xFFFFFFFF),
            low = Color(0xFFE5EDFF), depth = Color(0xFF5A86EA),
            text = Color(0xFF232B40), shadow = Color(0xFFD5DCEA), shine = null,
        ),
        tab = KeyColors(
            outline = Color(0xFF1A3A90), face = Color(0xFFC9D8FA),
            low = Color(0xFFA9C1F5), depth = Color(0xFF3D6FE0),
            text = Color(0xFF1A2F6A), shadow = Color(0xFFE8EFFD), shine = Color(0xFFEEF3FF),
        ),
        tabOpen = KeyColors(
            outline = Color(0xFF1A3A90), face = Color(0xFF4C7BE6),
            low = Color(0xFF3D6FE0), depth = Color(0xFF1A3A90),
            text = Color.White, shadow = Color(0xFF1A3A90), shine = Color(0xFF8AA8F2), pressed = true,
        ),
        foeFill = Color(0xFFC86478), foeShadow = Color(0xFF7A2E40),
        cells = CellColors(
            line = Color(0xFF9DB4EC), a = Color(0xFFFFFFFF),
            b = Color(0xFFEAF0FD), head = Color(0xFF4C7BE6), headText = Color(0xFFFFFFFF), headShadow = Color(0xFF1A3A90),
        ),
        foeCells = CellColors(
            line = Color(0xFFC98494), a = Color(0xFFFFF7F8), b = Color(0xFFF9E3E8),
            head = Color(0xFFC05A70), headText = Color(0xFFFFFFFF), headShadow = Color(0xFF6A2234),
        ),
    )
} else {
    // Dark retro table used by the same hued SUMMARY_MINT path when dark is set. Title and section
    // text is a pale blue rather than white, and rehued recolours those colours along with the
    // rest. Its foe colours are left untouched by rehued, so they keep these tones for every hue.
    UiStylePalette(
        titleFill = Color(0xFF2A4A99), titleText = Color(0xFFEAF0FF),
        titleShadow = Color(0xFF0C1630),
        titleLayers = listOf(Color(0xFF060B18) to 1, Color(0xFF4A69B4) to 1),
        listFill = Color(0xFF172238),
        listLayers = listOf(Color(0xFF060B18) to 1, Color(0xFF2A4478) to 2, Color(0xFF203760) to 1),
        stripe = Color(0xFF1A2740), rule = null, selected = Color(0xFF243561),
        label = Color(0xFFDCE4F5), labelShadow = Color(0xFF223050),
        sectionFill = Color(0xFF26438F), sectionText = Color(0xFFEAF0FF),
        sectionShadow = Color(0xFF0C1630), arrow = Color(0xFFDCE4F5),
        separatorDark = Color(0xFF060B18), separatorLight = Color(0xFF2A3A5C),
        well = Color(0xFF1B2742),
        button = KeyColors(
            outline = Color(0xFF060B18), face = Color(0xFF22304F),
            low = Color(0xFF1E2B47), depth = Color(0xFF111A2E),
            text = Color(0xFFDCE4F5), shadow = Color(0xFF101828), shine = Color(0xFF34466E),
        ),
        tab = KeyColors(
            outline = Color(0xFF060B18), face = Color(0xFF1F2C48),
            low = Color(0xFF1B2740), depth = Color(0xFF111A2E),
            text = Color(0xFFAFC0E0), shadow = Color(0xFF0E1424), shine = Color(0xFF30415F),
        ),
        tabOpen = KeyColors(
            outline = Color(0xFF060B18), face = Color(0xFF34539F),
            low = Color(0xFF2A4A99), depth = Color(0xFF162B60),
            text = Color(0xFFEAF0FF), shadow = Color(0xFF0C1630), shine = Color(0xFF5372BC), pressed = true,
        ),
        foeFill = Color(0xFF7A3E50), foeShadow = Color(0xFF3A141E),
        cells = CellColors(
            line = Color(0xFF2A4478), a = Color(0xFF172238),
            b = Color(0xFF1B2843), head = Color(0xFF26438F), headText = Color(0xFFEAF0FF), headShadow = Color(0xFF0C1630),
        ),
        foeCells = CellColors(
            line = Color(0xFF6E3A4A), a = Color(0xFF261E26), b = Color(0xFF30242C),
            head = Color(0xFF6E3A4C), headText = Color(0xFFFFFFFF), headShadow = Color(0xFF2A0E16),
        ),
    )
}
