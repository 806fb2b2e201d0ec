/*
 * Works out every colour the option screens draw, from the current mode. The modes are Game Boy
 * mode (gen1), a companion skin, a box style palette, or the plain light and dark defaults, and a
 * game or theme hue can wash over the result. Most getters use the same order: skin colour first,
 * then the Game Boy ink and paper set, then the style palette passed through tint(), and last a
 * fixed light/dark pair through pickByDarkMode or pickTinted. Getters read shared state each time:
 * DarkMode.on, AppColors.theme, CompanionSkins, UiStyles, activeGame and inGame. So changing any
 * of them changes the next read.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

import com.garromex.app.companion.data.activeGame
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.isRedBlue
import com.garromex.app.companion.data.isPureRgb
import com.garromex.app.companion.data.isGameBoyGame
import com.garromex.app.companion.ui.theme.AppColors
import com.garromex.app.companion.ui.theme.CellColors
import com.garromex.app.companion.ui.theme.DarkMode
import com.garromex.app.companion.ui.theme.KeyColors
import com.garromex.app.companion.ui.theme.TabLook
import com.garromex.app.companion.ui.theme.UiStyle
import com.garromex.app.companion.ui.theme.UiStylePalette
import com.garromex.app.companion.ui.theme.UiStyles
import com.garromex.app.companion.ui.theme.themed
import com.garromex.app.companion.ui.theme.hslColor
import com.garromex.app.companion.ui.theme.unboundStylePalette
import com.garromex.app.companion.ui.theme.themedStylePalette

object OptionColors {
    //wash strength of a game's hue over the option colours
    private const val GAME_WASH = 0.5f

    //counter handed out by nextRainbowSlot()
    private var rainbowSlots = 0

    //snapshot state, so readers of inGame recompose when it changes
    private val inGameState = mutableStateOf(false)
    /**
     * Setting this also flips gen1, daisy, unboundRetro and navTabs, because all of them read it.
     */
    var inGame: Boolean
        get() = inGameState.value
        set(v) {
            inGameState.value = v
        }

    //Pokémon Brown's extra frame shades
    private val BROWN_CREAM = Color(0xFFF7D67B)
    private val BROWN_GREEN = Color(0xFF4AA55A)

    //the active companion skin's colours; a game hue drops a non-MODERN skin,
    //while MODERN is re-tinted with the game or theme hue
    private val skinColors: SkinColors? get() = CompanionSkins.current.activeColors
        ?.let { skin ->
            val modern = CompanionSkins.current == CompanionSkins.MODERN
            var hue = CompanionSkins.gameHue
            // A game hue makes any non-MODERN skin yield null, so every skin-first getter falls
            // through to gen1, style or the defaults.
            if (hue != null && !modern) return@let null
            val theme = AppColors.theme
            if (hue == null) hue = theme.hue
            if (hue != null && modern) {
                // gameValue is built from gameTint, which is null under unboundRetro, so that case
                // uses the theme's day or night value instead.
                val value = gameValue ?: if (dark) theme.valueNight else theme.value
                // If neither a game hue nor a theme hue exists, the MODERN skin is returned
                // untouched.
                skin.inTheme(hue, value)
            } else skin
        }

    val dark get() = DarkMode.on
    /**
     * Needs both flags: a Game Boy game chosen outside a game still gets the normal palette.
     */
    internal val gen1 get() = inGame && isGameBoyGame(activeGame)

    //Game Boy ink and paper of the active game; fixed greys in dark mode
    private val g1Ink get() = if (dark) Color(0xFFE8E8E8) else gbInk(activeGame)
    /**
     * Three ink shades: Red/Blue and Green JP share one near-black, pure-RGB games and Brown use
     * pure black, and every other game gets 0xFF181818.
     */
    fun gbInk(game: GameKind): Color = when {
        game.isRedBlue() || game == GameKind.GREEN_JP -> Color(0xFF181010)
        game.isPureRgb() || game == GameKind.BROWN -> Color.Black
        else -> Color(0xFF181818)
    }

    private val g1Paper get() = if (dark) Color(0xFF181818) else gbPaper(activeGame)
    fun gbPaper(game: GameKind): Color =
        Color(if (game.isRedBlue() || game == GameKind.GREEN_JP) 0xFFFFEFFF else 0xFFFFFFFF)

    //frame layers as (colour, thickness) pairs; Brown adds its cream and green
    private val g1Frame
        get() = when (activeGame) {
            // Brown gets six 1-px layers; every other game gets four, alternating ink and paper.
            GameKind.BROWN -> listOf(
                g1Paper to 1, g1Ink to 1, BROWN_CREAM to 1,
                BROWN_GREEN to 1, g1Ink to 1, g1Paper to 1
            )
            else -> listOf(g1Ink to 1, g1Paper to 1, g1Ink to 1, g1Paper to 1)
        }

    //the default light look: not in-game, not dark, and the theme has no dark page
    private val daisy get() = !inGame && !dark && !AppColors.theme.darkPage

    private fun pickByDarkMode(lightArgb: Long, darkArgb: Long): Color =
        Color(if (dark) darkArgb else lightArgb)

    /**
     * A game tint always beats the theme hue. It washes at a fixed 0.5, while a theme hue uses the
     * theme's own wash, and with neither the colour passes through unchanged.
     */
    fun tint(color: Color): Color {
        var g = gameTint
        if (g != null) return color.themed(g, GAME_WASH)
        val theme = AppColors.theme
        var t = theme.hue
        if (t != null) return color.themed(t, theme.wash)
        return color
    }

    /**
     * Picks the light or dark value first, then washes it with whichever hue tint() finds.
     */
    private fun pickTinted(lightArgb: Long, darkArgb: Long): Color = tint(pickByDarkMode(lightArgb, darkArgb))

    //neither a theme hue nor a game hue applies
    private val plainTheme get() = AppColors.theme.hue == null && gameTint == null

    //the box style palette; null in Game Boy mode and under a non-MODERN skin
    val style: UiStylePalette? get() {
        // Game Boy mode never uses a style, so every style-first getter goes to the g1 colours.
        if (gen1) return null
        // skinColors is already null for a non-MODERN skin when a game hue is set, so in that case
        // this check passes and the style palette still applies.
        if (skinColors != null && CompanionSkins.current != CompanionSkins.MODERN) return null
        var style = UiStyles.current
        var gameHue = CompanionSkins.gameHue
        // The Unbound palette ignores all hues. Otherwise the game hue alone themes the style, and
        // without one the theme supplies its hue, its accent hue and whether tabs use the NAV
        // look.
        var p = if (unboundRetro) unboundStylePalette(dark)
        else if (gameHue != null) {
            themedStylePalette(style, dark, gameHue, false)
        } else themedStylePalette(style, dark, AppColors.theme.hue, false,
            AppColors.theme.accentHue, AppColors.theme.tabLook == TabLook.NAV)
        return p
    }

    //Summary Mint on Unbound, in-game with skins enabled or with a style override
    private val unboundRetro get() =
        UiStyles.current == UiStyle.SUMMARY_MINT && activeGame == GameKind.UNBOUND &&
            ((inGame && CompanionSkins.enabled) || UiStyles.override != null)

    /**
     * Null under unboundRetro, so tint(), soft() and gameValue skip the game hue there and fall
     * back to the theme hue.
     */
    private val gameTint get() = CompanionSkins.gameHue.takeUnless { unboundRetro }

    /**
     * True exactly when style is non-null, so it is false in Game Boy mode and under a non-MODERN
     * skin with no game hue.
     */
    val joined get() = style != null

    private fun tinted(list: List<Pair<Color, Int>>) = list.map { tint(it.first) to it.second }

    /**
     * Style header fill and layers are tinted, but style text and shadow are used as given.
     * Without a style, each header value falls back to the matching title value.
     */
    val headerFill get() = style?.let { tint(it.titleFill) } ?: titleFill
    val headerText get() = style?.titleText ?: titleText
    val headerShadow get() = style?.titleShadow ?: titleShadow
    val headerLayers get() = style?.titleLayers?.let { tinted(it) } ?: titleLayers

    /**
     * The hint bar ignores skins, styles and hues; only gen1 and dark mode change it.
     */
    val hintBar get() = if (gen1) pickByDarkMode(0xFF181818, 0xFF303030) else pickByDarkMode(0xFF007BC6, 0xFF0B5C94)
    val hintText get() = Color.White
    val hintShadow get() = if (gen1) Color.Transparent else pickByDarkMode(0xFF636363, 0xFF06263D)

    /**
     * Order is skin, then Game Boy frame, then a two-layer default: a 2-px dark edge and a 1-px
     * light edge, both tinted.
     */
    val titleLayers get() = skinColors?.titleLayers ?: if (gen1) g1Frame else if (dark)
        listOf(tint(Color(0xFF0B0D11)) to 2, tint(Color(0xFF465061)) to 1)
        else listOf(tint(Color(0xFF63737B)) to 2, tint(Color(0xFFCED6D6)) to 1)
    val titleFill get() = skinColors?.titleFill ?: if (gen1) g1Paper else pickTinted(0xFFFFFFFF, 0xFF262B34)
    val titleText get() = skinColors?.titleText ?: if (gen1) g1Ink else pickTinted(0xFF636363, 0xFFE3E6EC)
    val titleShadow get() = skinColors?.titleShadow ?: if (gen1) Color.Transparent else pickTinted(0xFFD6D6CE, 0xFF3F4652)

    /**
     * Order is skin, gen1 frame, tinted style layers, then a five-layer default of 7 px in total.
     */
    val listLayers: List<Pair<Color, Int>> get() = skinColors?.listLayers ?:
        if (gen1) g1Frame
        else style?.listLayers?.let { tinted(it) } ?:
        if (dark) listOf(
            Color(0xFF050608) to 1, Color(0xFF6F6FB8) to 1, Color(0xFF3B3653) to 2,
            Color(0xFF242932) to 1, Color(0xFF2D333E) to 2
        ).map { tint(it.first) to it.second } else listOf(
            Color(0xFF293131) to 1, Color(0xFF8C8CCE) to 1, Color(0xFF736B84) to 2,
            Color(0xFFDED6DE) to 1, Color(0xFFFFFFFF) to 2
        ).map { tint(it.first) to it.second }
    val listFill get() = skinColors?.listFill ?: if (gen1)
        g1Paper
        else style?.let { tint(it.listFill) } ?: pickTinted(0xFFE0DFDF, 0xFF1D2128)

    /**
     * Falls back to listFill without a style, so under a skin or in gen1 the well matches the
     * list.
     */
    val well get() = style?.let { tint(it.well) } ?: listFill

    //alternate row colour: the style's stripe, else the list fill nudged toward the label colour
    val rowStripe get() = style?.stripe?.let { tint(it) } ?: lerp(listFill, label, if (dark) 0.06f else 0.04f)
    /**
     * In gen1 the selected row follows the game's paper family: a pinkish grey for Red/Blue and
     * Green JP, neutral grey for other games. It is not tinted.
     */
    val rowSelected get() = skinColors?.rowSelected ?: if (gen1) pickByDarkMode(
        if (activeGame.isRedBlue() || activeGame == GameKind.GREEN_JP) 0xFFE6D6E6 else 0xFFDCDCDC,
        0xFF3A3A3A
    ) else style?.let { tint(it.selected) } ?: pickTinted(0xFFFFFFFF, 0xFF353C49)
    /**
     * A theme text colour beats the style label and is used untinted.
     */
    val label get() = skinColors?.label ?: if (gen1) g1Ink else (themeText ?: style?.let { tint(it.label) } ?: pickTinted(0xFF575656, 0xFFCDD1D9))
    /**
     * A theme text colour gives the shadow: it moves 72% toward black in dark mode or 68% toward
     * white in light mode.
     */
    val labelShadow get() = skinColors?.labelShadow ?: if (gen1) Color.Transparent else themeText?.let { lerp(it, if (dark) Color.Black else Color.White, if (dark) 0.72f else 0.68f) } ?: style?.let { tint(it.labelShadow) } ?: pickTinted(0xFFBCBBB4, 0xFF3A404B)
    private val themeText get() = AppColors.theme.let { if (dark) it.textNight else it.text }
    /**
     * With no hue at all, value is a fixed red pair. Otherwise the game-derived value wins, then
     * the theme's day or night value.
     */
    val value get() = skinColors?.value ?:
        if (gen1) g1Ink else if (plainTheme) pickByDarkMode(0xFFCB0707, 0xFFF2A49B) else gameValue ?: AppColors.theme.let { if (dark) it.valueNight else it.value }
    //the value colour pushed toward black (dark) or white (light)
    val valueShadow get() = skinColors?.valueShadow ?: if (gen1) Color.Transparent else if (plainTheme) pickByDarkMode(0xFFE0A564, 0xFF3E2430) else lerp(gameValue ?: AppColors.theme.let { if (dark) it.valueNight else it.value }, if (dark) Color.Black else Color.White, if (dark) 0.62f else 0.6f)
    //value colour derived from the game hue
    private val gameValue get() = gameTint.takeIf { dark }?.let { hslColor(it, 0.90f, 0.68f) } ?:
        gameTint?.let { hslColor(it, 0.85f, 0.38f) }

    //signal colours; in Game Boy mode they collapse to ink
    val success get() = if (gen1) g1Ink else pickByDarkMode(0xFF209C08, 0xFF6BD65A)
    val fieldMove get() = if (gen1) g1Ink else pickByDarkMode(0xFF3152CD, 0xFF86A6FF)
    val fieldMoveShadow get() = if (gen1) Color.Transparent else pickByDarkMode(0xFFA4C5F6, 0xFF26315E)
    val fieldMoveLayers get() = if (gen1) g1Frame
        else if (dark) listOf(
            Color(0xFF0B0D11) to 2, Color(0xFF4A62C8) to 1
        ) else listOf(
            Color(0xFF3152CD) to 2, Color(0xFFA4C5F6) to 1
        )
    val featureFill get() = if (gen1) g1Ink else pickByDarkMode(0xFFDCE8FC, 0xFF1C2546)
    /**
     * Reuses fieldMove and fieldMoveShadow, so feature text changes whenever those do.
     */
    val featureText get() = if (gen1) g1Paper else fieldMove
    val featureShadow get() = if (gen1) Color.Transparent else fieldMoveShadow

    //like pickTinted, but with a weaker wash
    private fun soft(light: Long, dark: Long): Color {
        // A game hue washes at 0.15 here instead of 0.5. A theme hue uses 30% of its wash, so a
        // wash of 0.5 becomes 0.15.
        var g = gameTint
        if (g != null) return pickByDarkMode(light, dark).themed(g, 0.15f)
        val theme = AppColors.theme
        var t = theme.hue
        if (t != null) return pickByDarkMode(light, dark).themed(t, theme.wash * 0.3f)
        return pickByDarkMode(light, dark)
    }
    /**
     * In gen1 the muted greys skip all tinting.
     */
    val muted get() = skinColors?.muted ?: if (gen1) pickByDarkMode(0xFF787878, 0xFF9A9A9A) else soft(0xFF8C8C94, 0xFF8F95A3)
    val mutedShadow get() = skinColors?.mutedShadow ?: if (gen1) Color.Transparent else soft(0xFFD6D6D6, 0xFF2C313A)
    //two-tone frame borders: dark edge and light edge
    val frameDark get() = skinColors?.frameDark ?: if (gen1) pickByDarkMode(0xFF181818, 0xFF000000) else pickTinted(0xFF293131, 0xFF050608)
    val frameLight get() = skinColors?.frameLight ?: if (gen1) g1Paper else pickTinted(0xFF8C8CCE, 0xFF6F6FB8)

    //text drawn directly on the backdrop
    val onBackdrop get() = skinColors?.onBackdrop ?: if (gen1) g1Ink else if (daisy) label else Color.White
    /**
     * The daisy look reuses labelShadow. A dark-page theme outside a game uses pure black, and the
     * remaining cases use the light/dark pair.
     */
    val onBackdropShadow get() = skinColors?.onBackdropShadow ?: if (gen1) Color.Transparent else if
        (daisy) labelShadow else if (AppColors.theme.darkPage && !inGame) Color(0xFF000000) else pickByDarkMode(0xFF404850, 0xFF000000)

    /**
     * In gen1 chips get a three-layer ink/paper/ink frame instead of the title frame.
     */
    val chipLayers get() = if (gen1) listOf(g1Ink to 1, g1Paper to 1, g1Ink to 1) else titleLayers

    /**
     * In dark mode and gen1 the selected tab takes the selected-row colour; in light mode it takes
     * the title fill.
     */
    val tabSelectedFill get() = skinColors?.tabSelectedFill ?: if (gen1 || dark) rowSelected else titleFill
    val tabIdleFill get() = skinColors?.tabIdleFill ?: if (gen1) g1Paper else listFill
    val buttonKey get() = style?.button
    /**
     * Null without a style, so callers need their own key colours in gen1 and under a non-MODERN
     * skin.
     */
    fun tabKey(open: Boolean): KeyColors? = style?.let { if (open) it.tabOpen else it.tab }
    val foeBand get() = style?.let { tint(it.foeFill ?: it.sectionFill) }
    //cell colours of a styled table; null when no style applies
    val cells get() = style?.let {
        // Without ready-made cells, they are built from the style's own fields, and the stripe
        // falls back to the well.
        it.cells ?: CellColors(it.separatorDark, it.listFill, it.stripe ?: it.well, it.sectionFill, it.sectionText, it.sectionShadow)
    }

    val foeCells get() = style?.foeCells ?: cells
    /**
     * Never null: without a style, cells come from divider, listFill, rowStripe and the title
     * colours.
     */
    val cellsOrPlain get() = cells ?: plainCells
    val foeCellsOrPlain get() = foeCells ?: plainCells
    private val plainCells get() = CellColors(divider, listFill, rowStripe, titleFill, titleText, titleShadow)
    /**
     * Prefers a foe-specific shadow and otherwise uses the section shadow.
     */
    val foeBandShadow get() = style?.let { it.foeShadow ?: it.sectionShadow }
    //foe label ink: the band itself in dark mode, the tinted band shadow in light mode
    val foeInk get() = if (dark) foeBand else foeBandShadow?.let { tint(it) }

    private val navKeys = listOf(
        Color(0xFF1AA428), Color(0xFFD8222A), Color(0xFFE3A20D),
        Color(0xFF1C86F0), Color(0xFF9C6CD8), Color(0xFFEE6CB8)
    )
    private val rainbowKeys = listOf(
        Color(0xFFE83838), Color(0xFFF88A20), Color(0xFFE0A800), Color(0xFF40B048),
        Color(0xFF3C88E0), Color(0xFF8E58D0), Color(0xFFE8509A)
    )

    val navTabs get() = !gen1 && AppColors.theme.tabLook == TabLook.NAV
    /**
     * mod keeps the index in range for any slot: slot 7 gives index 1, and slot -1 gives index 5.
     */
    fun navKey(slot: Int) = if (!navTabs) null else navKeys[slot.mod(navKeys.size)]
    /**
     * Seven keys wrap the same way, so slot 8 gives index 1. The result is null in gen1 or when
     * the theme's rainbow flag is off.
     */
    internal fun rainbow(slot: Int) = rainbowKeys[slot.mod(rainbowKeys.size)].takeIf {
        !gen1 && AppColors.theme.rainbow }?.let { RainbowColors.of(it, dark) }
    /**
     * Returns 0, 1, 2 and so on across calls. Nothing shown resets it, and rainbow() maps any
     * value onto its seven keys.
     */
    fun nextRainbowSlot() = rainbowSlots++
    val groupTitleFill: Color? get() = if (gen1) g1Ink else null
    val groupTitleText get() = if (gen1) g1Paper else value
    val groupTitleShadow get() = if (gen1) Color.Transparent else valueShadow

    /**
     * A style's rule colour is preferred over its dark separator, and either one is tinted.
     */
    val divider get() = skinColors?.divider ?: if (gen1) pickByDarkMode(0xFFB0B0B0, 0xFF505050) else style?.let { tint(it.rule ?: it.separatorDark) } ?: pickTinted(0xFFC6C5C5, 0xFF353B46)
    //white paper behind sprites in dark Game Boy mode
    val spritePaper: Color? get() = if (gen1 && dark) Color.White else null
    val badgeText get() = if (gen1) g1Paper else Color.White
    val newBadge get() = if (gen1) g1Ink else pickByDarkMode(0xFF2F9E44, 0xFF3FAF57)
    val favorite: Color get() = pickByDarkMode(0xFFE0A010, 0xFFF2C24A)
    val newBadgeShadow get() = if (gen1) Color.Transparent else pickByDarkMode(0x99135C24, 0x99103A1A)
    val imageWell get() = pickByDarkMode(0xFF20242C, 0xFF0C0E12)

    //dimming over the backdrop: 0.55 in dark mode, none in light mode
    val backdropScrim: Float get() = if (dark) 0.55f else 0f
    /**
     * The reading colours use pickTinted directly, so skins and styles never change them.
     */
    val readingPaper get() = if (gen1) g1Paper else pickTinted(0xFFFFFFFF, 0xFF262B34)
    val readingText get() = if (gen1) g1Ink else pickTinted(0xFF26262E, 0xFFE3E6EC)
    val readingMuted get() = if (gen1) pickByDarkMode(0xFF505050, 0xFFB0B0B0) else pickTinted(0xFF5E5D6B, 0xFFA9AFBC)
    val readingLink get() = if (gen1) g1Ink else pickByDarkMode(0xFF2F5FD0, 0xFF8AB4FF)
    val readingCode get() = if (gen1) pickByDarkMode(0xFFE4E4E4, 0xFF303030) else pickTinted(0xFFF0EFF5, 0xFF353C49)
    /**
     * The highlight ignores gen1 and every hue.
     */
    val readingMark get() = pickByDarkMode(0xFFFFE58A, 0xFF6B5A1E)

    //note colours by kind: "tip", "warning", anything else
    fun noteBar(kind: String) = pickByDarkMode(when (kind) { "tip" -> 0xFF2C9A44; "warning" -> 0xFFE83028; else -> 0xFFF8D030 },
        when (kind) { "tip" -> 0xFF4CC266; "warning" -> 0xFFFF6A5C; else -> 0xFFE0B830 })
    /**
     * In gen1 the fill becomes plain paper, while noteBar keeps its coloured bar. Any kind other
     * than "tip" or "warning" gets the third colour.
     */
    fun noteFill(kind: String) = if (gen1) g1Paper else pickByDarkMode(
        when (kind) { "tip" -> 0xFFEFFAF1; "warning" -> 0xFFFFF1EF; else -> 0xFFFFFAF0 },
        when (kind) { "tip" -> 0xFF1F3326; "warning" -> 0xFF3A2422; else -> 0xFF37321F })
}
