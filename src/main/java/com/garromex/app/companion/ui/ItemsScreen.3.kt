package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.LockedMap
import com.garromex.app.companion.data.isGameBoyGame
import com.garromex.app.companion.data.isHgss
import com.garromex.app.companion.data.isN3ds
import com.garromex.app.companion.data.isPmd
import com.garromex.app.companion.data.runningGhostGrey

@Composable
fun ItemsBackdrop(game: GameKind, modifier: Modifier = Modifier) {
    val hgss = LocalHgssBag.current
    val pal = bagPaletteFor(game, hgss?.pocket ?: 0)
    // The pair is (line, background). With no backdrop, nothing is drawn.
    val dk = pal.backdrop ?: return
    val bg = dk.second; val line = dk.first
    // Palettes with a DS pattern draw that pattern instead of the canvas below.
    if (pal.pattern != null) {
        DsBackdrop(pal.pattern, modifier)
        return
    }
    val m = rememberGbaTextMetrics()
    // Re-read the art whenever the art generation changes.
    val artGen = rememberArtGeneration()
    val art = remember(pal.backdropArt, artGen) { pal.backdropArt?.let { GameArt.get(it) } }
    val scrim = OptionColors.backdropScrim
    // Top of the pane in root coordinates, so the HGSS band can be drawn
    // relative to the screen rather than to the pane.
    val topPx = remember { mutableStateOf(0f) }
    // A band from LocalHgssBag is ignored unless the game is HGSS.
    val band = hgss?.band?.takeIf { isHgss(game) }
    // An out-of-range pocket gives no shades, so no band is drawn.
    val shades = HGSS_POCKET_COLORS.getOrNull(hgss?.pocket ?: 0)
    // The scrim modifier wraps the band modifier, so the night colour is drawn last and dims the
    // band as well as the art.
    Canvas(modifier.onGloballyPositioned { topPx.value = it.positionInRoot().y }
        .then(if (scrim > 0f && art != null) Modifier.drawWithContent {
            // Dim the art with the night colour at the scrim strength.
            drawContent(); drawRect(NIGHT.copy(alpha = scrim))
        } else Modifier)
        .then(if (band != null && shades != null) Modifier.drawWithContent {
            // The band's top comes in root coordinates; subtracting the pane's root top makes it
            // pane-local. topPx is 0 until the first layout pass.
            drawContent(); drawHgssBand(band.first - topPx.value, band.second, pal, shades)
        } else Modifier)) {
        if (art != null) {
            // Tile the art over the whole pane at the text pixel scale,
            // with nearest filtering.
            val tileW = art.width * m.px; val tileH = art.height * m.px
            var y = 0
            while (y < size.height) {
                var x = 0
                while (x < size.width) {
                    drawImage(art, dstOffset = IntOffset(x, y), dstSize = IntSize(tileW, tileH),
                        filterQuality = FilterQuality.None)
                    x += tileW
                }
                y += tileH
            }
        } else {
            // Each stripe is s tall with an s gap. At px 3, s is 6, so stripes start at 0, 12 and
            // 24.
            val s = 2f * m.px
            drawRect(bg)
            // Stripes of the line colour down the whole pane, one stripe
            // height apart.
            var ty = 0f
            while (ty < size.height) {
                drawRect(line, Offset(0f, ty), Size(size.width, s)); ty += s * 2f
            }
        }
    }
}

// HGSS bag band: the palette fill down to `top + 12k`, then stacked stripes
// of panel, grey and pocket colours, each `rows * k` tall.
private fun DrawScope.drawHgssBand(top: Float, k: Float, pal: BagPalette, shades: Triple<Color, Color, Color>) {
    // For example, at top 100 and k 2 the fill ends at 124. The six stripes total 22 rows, so the
    // band ends at 168.
    val fillEnd = top + 12 * k
    drawRect(pal.fill, Offset.Zero, Size(size.width, fillEnd))
    var y = fillEnd
    fun line(color: Color, rows: Int) {
        val h = rows * k
        drawRect(color, Offset(0f, y), Size(size.width, h))
        y += h
    }
    // panelLayers needs at least three entries.
    line(pal.panelLayers[2].first, 2)
    line(pal.panelLayers[1].first, 12)
    val grey = Color(0xFF8A8A8A)
    line(if (OptionColors.dark) grey.copy(alpha = 0.6f) else grey, 2)
    line(pal.panelLayers[0].first, 2)
    line(shades.third, 2)
    line(shades.second, 2)
}

// Cache of night variants, keyed by their light palette.
private val nightBags = LockedMap<BagPalette, BagPalette>()

private fun bagPaletteFor(game: GameKind, hgssPocket: Int = 0): BagPalette {
    // Modern view overrides every game's palette except N3DS games.
    if (modernView && !isN3ds(game)) return modernBag()
    val base = lightBagFor(game, hgssPocket)
    // PMD games never get a night variant.
    if (!OptionColors.dark || isPmd(game)) return base
    return nightBags[base] ?: run {
        // Game Boy games are turned round at 0.9; all others darken at the current scrim strength.
        val night = if (isGameBoyGame(game)) base.turnedRound(0.9f) else base.night(OptionColors.backdropScrim)
        // When a variant is already stored, that one is returned instead of the one just built, so
        // callers keep sharing one instance per light palette.
        nightBags.putIfAbsent(base, night) ?: night
    }
}

private fun lightBagFor(game: GameKind, hgssPocket: Int = 0): BagPalette = when (game) {
    GameKind.FIRERED -> if (runningGhostGrey) GhostGreyBag else FireRedBag
    GameKind.EMERALD -> EmeraldBag
    GameKind.PMD_RED -> PmdRedBag
    GameKind.PMD_SKY -> PmdSkyBag
    GameKind.PMD_TIME, GameKind.PMD_DARKNESS -> PmdTdBag
    GameKind.HEART_AND_SOUL, GameKind.HNS_LEGENDS -> HeartAndSoulBag
    GameKind.UNBOUND -> UnboundBag
    GameKind.AMETHYST -> AmethystBag
    GameKind.RADICAL_RED -> RadicalRedBag
    GameKind.ODYSSEY -> OdysseyBag
    GameKind.SWORD_SHIELD -> SwordShieldBag
    GameKind.GS_CHRONICLES -> GsChroniclesBag
    GameKind.EMERALD_ROGUE -> RogueBag
    GameKind.LAZARUS, GameKind.EMERALD_SEAGLASS -> PlainExpansionBag
    GameKind.ROWE -> RoweBag
    GameKind.SOULGOLD -> SoulGoldBag
    GameKind.YELLOW, GameKind.YELLOW_LEGACY -> YellowBag
    GameKind.RED, GameKind.BLUE, GameKind.GREEN_JP -> RedBlueBag
    GameKind.BROWN -> BrownBag
    GameKind.PURE_RED, GameKind.PURE_BLUE -> PureRgbBag
    GameKind.CRYSTAL -> CrystalBag
    GameKind.CRYSTAL_CLEAR -> CrystalClearBag
    GameKind.PRISM -> CrystalBag
    GameKind.POLISHED_CRYSTAL -> PolishedCrystalBag
    GameKind.GOLD, GameKind.SILVER -> CrystalBag
    GameKind.CRYSTAL_LEGACY -> CrystalBag
    GameKind.MARIOMON -> MariomonBag
    GameKind.MONOMYTH -> MonomythBag
    GameKind.POKEMON_X, GameKind.POKEMON_Y -> XyBag
    GameKind.POKEMON_OMEGA_RUBY, GameKind.POKEMON_ALPHA_SAPPHIRE -> OrasBag
    GameKind.POKEMON_SUN, GameKind.POKEMON_MOON -> SmBag
    // HGSS picks the bag by pocket, falling back to HeartGold's.
    GameKind.HEARTGOLD, GameKind.SOULSILVER ->
        if (hgssPocket in hgssBags.indices) hgssBags[hgssPocket] else HeartGoldBag
    GameKind.PLATINUM -> PlatinumBag
    GameKind.BLACK, GameKind.WHITE, GameKind.BLACK2, GameKind.WHITE2 -> BlackBag
    GameKind.CERULEUM -> EmeraldBag
    GameKind.RECORDKEEPERS -> EmeraldBag
    GameKind.DREAMSTONE, GameKind.TMT2, GameKind.GLAZED, GameKind.IMPERIUM,
    GameKind.QUETZAL, GameKind.ELITE_REDUX, GameKind.TEAM_ROCKET, GameKind.WISHES -> EmeraldBag
    else -> FireRedBag
}
