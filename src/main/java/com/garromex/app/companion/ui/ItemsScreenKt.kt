package com.garromex.app.companion.ui

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import com.garromex.app.companion.data.LockedMap

/**
 * Every palette in this file keeps mixedOffset below mixed.size. Here it is 2 of 4 entries, and
 * the Int halves of mixed sum to 2+1+2+2 = 7.
 */
private val FireRedBag = BagPalette(
    mixed = listOf(Color(0xFF686868) to 2, Color(0xFFE8E0A8) to 1, Color(0xFFF0C870) to 2, Color(0xFFD0B050) to 2),
    mixedOffset = 2, panelBg = Color(0xFFF8F8C8), panelBgAlt = Color(0xFFE8E0A8),
    text = Color(0xFF606060), textShadow = Color(0xFFD0D0C8),
    selectedText = Color(0xFFF8F8F8), selectedTextShadow = Color(0xFF606060),
    accent = Color(0xFFD88848),
    descBgMixed = listOf(Color(0xFF005070) to 2, Color(0xFF10A8D8) to 1),
    descBg = Color(0xFF0078C0), descText = Color(0xFFF8F8F8), descTextShadow = Color(0xFF606060),
    headerText = Color(0xFFF8F8F8), headerBg = Color(0xFFB8D0D0))

/**
 * Emerald, Monomyth, HeartAndSoul and Rogue share one layout: four mixed entries with offset 3, a
 * null panelBgAlt, and 7B7B7B as both the single descBgMixed entry and headerBg. They differ
 * mainly in colours and title gradient.
 */
private val EmeraldBag = BagPalette(
    mixed = listOf(Color(0xFF335170) to 2, Color(0xFF2C3941) to 1,
        Color(0xFF636372) to 1, Color(0xFFFBE898) to 2),
    mixedOffset = 3, panelBg = Color(0xFFFFFFD3), panelBgAlt = null,
    text = Color(0xFF000000), textShadow = Color(0xFFD6D6CF),
    selectedText = Color(0xFF000000), selectedTextShadow = Color(0xFFB89D63),
    accent = Color(0xFFEC5F2A),
    descBgMixed = listOf(Color(0xFF7B7B7B) to 1),
    descBg = Color(0xFFFFFFFF), descText = Color(0xFF000000), descTextShadow = Color(0xFFD6D6CF),
    headerText = Color(0xFFFFFFFF), headerBg = Color(0xFF7B7B7B),
    titleGradient = Color(0xFFC871F7) to Color(0xFF5882F7))

private val MonomythBag = BagPalette(
    mixed = listOf(Color(0xFF7B7B7B) to 1, Color(0xFFE7DEA5) to 1,
        Color(0xFFF7CE73) to 2, Color(0xFFD6B54A) to 1),
    mixedOffset = 3, panelBg = Color(0xFFFFFFCE), panelBgAlt = null,
    text = Color(0xFF000000), textShadow = Color(0xFFD6D6CE),
    selectedText = Color(0xFF000000), selectedTextShadow = Color(0xFFD6B54A),
    accent = Color(0xFFFF5200),
    descBgMixed = listOf(Color(0xFF7B7B7B) to 1),
    descBg = Color(0xFFFFFFFF), descText = Color(0xFF000000), descTextShadow = Color(0xFFD6D6CE),
    headerText = Color(0xFFFFFFFF), headerBg = Color(0xFF7B7B7B),
    titleGradient = Color(0xFFC6E7FF) to Color(0xFFADCEE7))

private val HeartAndSoulBag = BagPalette(
    mixed = listOf(Color(0xFF8C8C8C) to 2, Color(0xFF393139) to 1,
        Color(0xFF636373) to 1, Color(0xFFFFE78C) to 2),
    mixedOffset = 3, panelBg = Color(0xFFFFFFCE), panelBgAlt = null,
    text = Color(0xFF000000), textShadow = Color(0xFFD6D6CE),
    selectedText = Color(0xFF000000), selectedTextShadow = Color(0xFFBD9C5A),
    accent = Color(0xFFFF5200),
    descBgMixed = listOf(Color(0xFF7B7B7B) to 1),
    descBg = Color(0xFFFFFFFF), descText = Color(0xFF000000), descTextShadow = Color(0xFFD6D6CE),
    headerText = Color(0xFFFFFFFF), headerBg = Color(0xFF7B7B7B),
    titleGradient = Color(0xFFC6C6C6) to Color(0xFFADADAD))

/**
 * The first and last mixed entries are the same colour as panelBg. tintAlpha is passed as null
 * explicitly rather than left at its default.
 */
private val UnboundBag = BagPalette(
    mixed = listOf(
        Color(0xFF3A3949) to 1, Color(0xFF4EA06F) to 1,
        Color(0xFF62C791) to 1, Color(0xFF3A3949) to 1
    ),
    mixedOffset = 3,

    panelBg = Color(0xFF3A3949),
    panelBgAlt = Color(0xFF4A4951),

    text = Color(0xFFFEFBFF),
    textShadow = Color(0xFF636163),
    selectedText = Color(0xFFFEFBFF),
    selectedTextShadow = Color(0xFF636163),
    accent = Color(0xFF62C791),

    descBgMixed = listOf(
        Color(0xFF3A3949) to 1,
        Color(0xFF62C791) to 1
    ),
    descBg = Color(0xFF3A3949),
    descText = Color(0xFFFEFBFF),
    descTextShadow = Color(0xFF636163),

    headerText = Color(0xFFFEFBFF),
    headerBg = Color(0xFF4EA06F),
    titleGradient = Color(0xFFE5E3E6) to Color(0xFFE5E3E6),

    tintAlpha = null,
    rotation = 1
)
/**
 * Only three mixed entries, so mixedOffset 2 is the last index.
 */
private val AmethystBag = BagPalette(
    mixed = listOf(
        Color(0xFF061937) to 1,
        Color(0xFF4C8AF7) to 1,
        Color(0xFF061937) to 2
    ),
    mixedOffset = 2,

    panelBg = Color(0xFFBBD5FB),
    panelBgAlt = Color(0xFF4C8AF7),

    text = Color(0xFF636363),
    textShadow = Color(0xFFD6D6CF),
    selectedText = Color(0xFFFFFFFF),
    selectedTextShadow = Color(0xFF636363),
    accent = Color(0xFFEC5F2A),

    descBgMixed = listOf(
        Color(0xFF525252) to 1,
        Color(0xFF424242) to 1,
        Color(0xFF313131) to 1,
        Color(0xFF212121) to 1
    ),
    descBg = Color(0xFF080808),
    descText = Color(0xFFFFFFFF),
    descTextShadow = Color(0xFF636363),

    headerText = Color(0xFFEFEFEF),
    headerBg = Color(0xFF848484),
    titleGradient = Color(0xFF19418F) to Color(0xFF183877)
)

/**
 * This is the only palette here that passes a tintAlpha pair (1 to 3), and it also sets tintColor.
 */
private val RadicalRedBag = BagPalette(
    mixed = listOf(
        Color(0xFF000000) to 1,
        Color(0xFFFFFFFF) to 1,
        Color(0xFF000000) to 1,
        Color(0xFF313131) to 2
    ),
    mixedOffset = 3,

    panelBg = Color(0xFFFFFFFF),
    panelBgAlt = Color(0xFF949494),

    text = Color(0xFF636363),
    textShadow = Color(0xFFD6D6CF),
    selectedText = Color(0xFFFFFFFF),
    selectedTextShadow = Color(0xFF636363),
    accent = Color(0xFFEC5F2A),

    descBgMixed = listOf(
        Color(0xFF000000) to 2,
        Color(0xFFFFFFFF) to 1,
        Color(0xFF000000) to 1
    ),
    descBg = Color(0xFF313131),
    descText = Color(0xFFFFFFFF),
    descTextShadow = Color(0xFF636363),

    headerText = Color(0xFFFFFFFF),
    headerBg = Color(0xFF000000),
    titleGradient = Color(0xFF19418F) to Color(0xFF183877),

    tintAlpha = 1 to 3,
    rotation = 1,
    tintColor = Color(0xFFCECECE)
)

/**
 * Shadows are Color.Transparent. ModernBagNight copies this value, so it inherits them along with
 * mixedOffset 1, accent and tintAlpha.
 */
private val ModernBag = BagPalette(
    mixed = listOf(Color(0xFFD5DCEA) to 1, Color(0xFF3D6FE0) to 2, Color(0xFFFFFFFF) to 1),
    mixedOffset = 1,
    panelBg = Color(0xFFFFFFFF),
    panelBgAlt = Color(0xFFE6EBF3),

    text = Color(0xFF232B40),
    textShadow = Color.Transparent,
    selectedText = Color(0xFFFFFFFF),
    selectedTextShadow = Color.Transparent,
    accent = Color(0xFFFFFFFF),
    descBgMixed = listOf(Color(0xFF2F5BC8) to 1),
    descBg = Color(0xFF3D6FE0),
    descText = Color(0xFFFFFFFF),
    descTextShadow = Color.Transparent,

    headerText = Color(0xFFF0F3F9),
    headerBg = Color(0xFFD5DCEA),
    tintAlpha = null,
    rotation = 1
)

/**
 * Keyed by a Boolean, Float, Boolean triple. A boxed Float key matches by Float.equals, so 0.0f
 * and -0.0f are different keys while NaN matches NaN.
 */
private val modernBags = HashMap<Triple<Boolean, Float, Boolean>, BagPalette>()

// Night variant of ModernBag: darker fill and description panel, light text.
private val ModernBagNight = ModernBag.copy(
    mixed = listOf(Color(0xFF333D55) to 1, Color(0xFF3560D0) to 2, Color(0xFF1C2333) to 1),
    panelBg = Color(0xFF1C2333),
    panelBgAlt = Color(0xFF2E374C),
    text = Color(0xFFE8ECF5),
    descBgMixed = listOf(Color(0xFF2A4FB0) to 1),
    descBg = Color(0xFF3560D0),
    headerText = Color(0xFF232B3E),
    headerBg = Color(0xFF333D55)
)

/**
 * The 0x22000000 text shadow is black at alpha 0x22, which is 34/255 or about 13% opacity. ORAS
 * and SM use the same value.
 */
private val XyBag = BagPalette(
    mixed = listOf(Color(0xFF2B8E26) to 1, Color(0xFF8ED46A) to 2, Color(0xFF5FB043) to 2),
    mixedOffset = 2,
    panelBg = Color(0xFFF6F7F1),
    panelBgAlt = Color(0xFFCFDCC4),

    text = Color(0xFF353535),
    textShadow = Color(0x22000000),
    selectedText = Color(0xFFFFFFFF),
    selectedTextShadow = Color(0xFF2B6E26),
    accent = Color(0xFFF08A1E),

    descBgMixed = listOf(Color(0xFF2B8E26) to 1),
    descBg = Color(0xFF2E6A28),
    descText = Color(0xFFFFFFFF),
    descTextShadow = Color(0xFF1C4418),

    headerText = Color(0xFFE6EEDF),
    headerBg = Color(0xFF8ED46A)
)

/**
 * Text and selected text use the same colour and shadow. Selection therefore shows only through
 * other fields such as accent.
 */
private val OrasBag = BagPalette(
    mixed = listOf(Color(0xFF5C5C5C) to 1, Color(0xFF9797A3) to 2, Color(0xFFDFDFE1) to 1),
    mixedOffset = 2,
    panelBg = Color(0xFFF6F6F9),
    panelBgAlt = Color(0xFFDADAE6),

    text = Color(0xFF353535),
    textShadow = Color(0x22000000),
    selectedText = Color(0xFF353535),
    selectedTextShadow = Color(0x22000000),
    accent = Color(0xFFFFAA44),

    descBgMixed = listOf(Color(0xFF5C5C5C) to 1),
    descBg = Color(0xFF4A4A52),
    descText = Color(0xFFFFFFFF),
    descTextShadow = Color(0xFF222222),

    headerText = Color(0xFFECECF2),
    headerBg = Color(0xFFFFAA44)
)

private val SmBag = BagPalette(
    mixed = listOf(Color(0xFF2A3B90) to 1, Color(0xFF5768EC) to 2, Color(0xFF435CB7) to 2),
    mixedOffset = 2,
    panelBg = Color(0xFFF5FCFF),
    panelBgAlt = Color(0xFFC6E6F2),

    text = Color(0xFF373737),
    textShadow = Color(0x22000000),
    selectedText = Color(0xFFFFFFFF),
    selectedTextShadow = Color(0xFF21318C),
    accent = Color(0xFF00CACD),

    descBgMixed = listOf(Color(0xFF2A3B90) to 1),
    descBg = Color(0xFF21318C),
    descText = Color(0xFFFFFFFF),
    descTextShadow = Color(0xFF111430),

    headerText = Color(0xFFE6F7FF),
    headerBg = Color(0xFF00CACD)
)

/**
 * The Int values of mixed sum to 2+1+3+2 = 8, the largest total in this file.
 */
private val SwordShieldBag = BagPalette(
    mixed = listOf(Color(0xFF393939) to 2, Color(0xFFA50018) to 1,
        Color(0xFFD60021) to 3, Color(0xFF292929) to 2),
    mixedOffset = 2,
    panelBg = Color(0xFFF7E7D6),
    panelBgAlt = Color(0xFFD6CEC6),
    text = Color(0xFF636363),
    textShadow = Color(0xFFD6D6CE),
    selectedText = Color(0xFFFFFFFF),
    selectedTextShadow = Color(0xFF636363),
    accent = Color(0xFFFF5200),
    descBgMixed = listOf(Color(0xFF393939) to 1),
    descBg = Color(0xFF000000),
    descText = Color(0xFFFFFFFF),
    descTextShadow = Color(0xFF636363),
    headerText = Color(0xFFDEDED6),
    headerBg = Color(0xFFEFB518),
    titleGradient = Color(0xFFDEDED6) to Color(0xFFDEDED6))

/**
 * mixed alternates 292929 with two light greys, and panelBgAlt reuses the dark one.
 */
private val GsChroniclesBag = BagPalette(
    mixed = listOf(Color(0xFF292929) to 1, Color(0xFFB5B5B5) to 1,
        Color(0xFF292929) to 1, Color(0xFFC6CEDE) to 1),
    mixedOffset = 3,
    panelBg = Color(0xFFC6CEDE), panelBgAlt = Color(0xFF292929),
    text = Color(0xFF636363), textShadow = Color(0xFFD6D6CE),
    selectedText = Color(0xFF636363), selectedTextShadow = Color(0xFFD6D6CE),
    accent = Color(0xFFFF5200),
    descBgMixed = listOf(Color(0xFF29394A) to 1),
    descBg = Color(0xFF001031), descText = Color(0xFFFFFFFF), descTextShadow = Color(0xFF636363),
    headerText = Color(0xFFC6CEDE), headerBg = Color(0xFF29394A),
    titleGradient = Color(0xFF08397B) to Color(0xFF004AA5),
    tintAlpha = null, rotation = 1, tintColor = Color(0xFFB5B5B5))

/**
 * Two mixed entries, so mixedOffset 1 is the last index. This is the only palette here with
 * rotation = 2.
 */
private val OdysseyBag = BagPalette(
    mixed = listOf(Color(0xFFDDA839) to 2, Color(0xFF292929) to 2),
    mixedOffset = 1,
    panelBg = Color(0xFFDEDED7), panelBgAlt = Color(0xFFE6B743),
    text = Color(0xFF636363), textShadow = Color(0xFFD6D6CF),
    selectedText = Color(0xFFFFFFFF), selectedTextShadow = Color(0xFF636363),
    accent = Color(0xFFEC5F2A),
    descBgMixed = listOf(Color(0xFF292929) to 2),
    descBg = Color(0xFF393939), descText = Color(0xFFFFFFFF), descTextShadow = Color(0xFF636363),
    headerText = Color(0xFFDEDED7), headerBg = Color(0xFFDDA839),
    titleGradient = Color(0xFFE6B743) to Color(0xFFDDA839),
    tintAlpha = null, rotation = 2)

private val RogueBag = BagPalette(
    mixed = listOf(Color(0xFF100042) to 2, Color(0xFF39315A) to 1,
        Color(0xFF636373) to 1, Color(0xFFEFB552) to 2),
    mixedOffset = 3,
    panelBg = Color(0xFFEFDEBD), panelBgAlt = null,
    text = Color(0xFF000000), textShadow = Color(0xFFD6D6CE),
    selectedText = Color(0xFF000000), selectedTextShadow = Color(0xFFBD9C5A),
    accent = Color(0xFFEC5F2A),
    descBgMixed = listOf(Color(0xFF7B7B7B) to 1),
    descBg = Color(0xFFFFFFFF), descText = Color(0xFF000000), descTextShadow = Color(0xFFD6D6CE),
    headerText = Color(0xFFFFFFFF), headerBg = Color(0xFF7B7B7B),
    titleGradient = Color(0xFF21087B) to Color(0xFF100042))

/**
 * All three shadows are Color.Transparent.
 */
private val PlainExpansionBag = BagPalette(
    mixed = listOf(Color(0xFF293942) to 1, Color(0xFFFFFFFF) to 1),
    mixedOffset = 1,
    panelBg = Color(0xFFFFFFFF), panelBgAlt = null,
    text = Color(0xFF000000), textShadow = Color.Transparent,
    selectedText = Color(0xFF000000), selectedTextShadow = Color.Transparent,
    accent = Color(0xFFEC5F2A),
    descBgMixed = listOf(Color(0xFF293942) to 1),
    descBg = Color(0xFFFFFFFF), descText = Color(0xFF000000), descTextShadow = Color.Transparent,
    headerText = Color(0xFFFFFFFF), headerBg = Color(0xFF293942),
    titleGradient = Color(0xFFFFFFCE) to Color(0xFFFFFFCE))

private val RoweBag = BagPalette(
    mixed = listOf(Color(0xFF181818) to 1, Color(0xFFBDBDBD) to 1, Color(0xFFD6D6D6) to 1),
    mixedOffset = 2,
    panelBg = Color(0xFFEFEFEF), panelBgAlt = null,
    text = Color(0xFF39394A), textShadow = Color(0xFFA5A5A5),
    selectedText = Color(0xFF39394A), selectedTextShadow = Color(0xFFA5A5A5),
    accent = Color(0xFFEC5F2A),
    descBgMixed = listOf(Color(0xFF181818) to 1, Color(0xFFBDBDBD) to 1),
    descBg = Color(0xFFEFEFEF), descText = Color(0xFF39394A), descTextShadow = Color(0xFFA5A5A5),
    headerText = Color(0xFFEFEFEF), headerBg = Color(0xFF181818),
    titleGradient = Color(0xFF292929) to Color(0xFF292929))

/**
 * Uses Color.White and Color.Black constants rather than hex literals. They are equal to
 * 0xFFFFFFFF and 0xFF000000.
 */
private val MariomonBag = BagPalette(
    mixed = listOf(Color(0xFF293942) to 1, Color(0xFF9CBDFF) to 1, Color(0xFF638CDE) to 2),
    mixedOffset = 2,
    panelBg = Color(0xFF9CBDFF), panelBgAlt = null,
    text = Color.White, textShadow = Color(0xFF736B63),
    selectedText = Color.White, selectedTextShadow = Color(0xFF736B63),
    accent = Color(0xFFFF5200),
    descBgMixed = listOf(Color(0xFF7B7B7B) to 1),
    descBg = Color.White, descText = Color.Black, descTextShadow = Color(0xFFB5B5B5),
    headerText = Color.White, headerBg = Color(0xFF7B7B7B),
    titleGradient = Color(0xFFC69C7B) to Color(0xFFA57B63))

// SoulGold draws its bag body from a bitmap asset.
private val SoulGoldBag = BagPalette(
    mixed = listOf(Color(0xFF292929) to 2, Color(0xFF4A4A6B) to 1,
        Color(0xFF6373C6) to 1, Color(0xFF94A5DE) to 1),
    mixedOffset = 3,
    panelBg = Color.White, panelBgAlt = null,
    text = Color.Black, textShadow = Color(0xFFD6D6CE),
    selectedText = Color.Black, selectedTextShadow = Color(0xFFD6D6CE),
    accent = Color(0xFFEF5A29),
    descBgMixed = listOf(Color(0xFF292929) to 1, Color(0xFF4A4A6B) to 1),
    descBg = Color.White, descText = Color.Black, descTextShadow = Color(0xFFD6D6CE),
    headerText = Color.White, headerBg = Color(0xFF292929),
    titleGradient = Color(0xFF181842) to Color(0xFF181842),
    bgAsset = "bagbg/soulgold.png")

/**
 * Its title gradient is the light and mid shade of the first row of HGSS_POCKET_COLORS. The
 * hgssBags copies replace it with a single light shade per pocket.
 */
private val HeartGoldBag = BagPalette(
    mixed = listOf(Color(0xFF515151) to 2, Color(0xFFBABABA) to 2, Color(0xFFDBDBDB) to 1),
    mixedOffset = 2,
    panelBg = Color(0xFFFBFBFB), panelBgAlt = Color(0xFFDBDBDB),
    text = Color(0xFF515151), textShadow = Color(0xFFDBDBDB),
    selectedText = Color(0xFF515151), selectedTextShadow = Color(0xFFDBDBDB),
    accent = Color(0xFFE30000),
    descBgMixed = listOf(Color(0xFF000000) to 1, Color(0xFF717179) to 1),
    descBg = Color(0xFF92929A),
    descText = Color(0xFFFBFBFB),
    descTextShadow = Color(0xFF515959),
    headerText = Color(0xFFFBFBFB), headerBg = Color(0xFF515151),
    titleGradient = Color(0xFFDB82AA) to Color(0xFFCB6992))

// Three shades (light, mid, dark) per HGSS pocket.
private val HGSS_POCKET_COLORS: List<Triple<Color, Color, Color>> = listOf(
    Triple(0xFFDB82AA, 0xFFCB6992, 0xFFBA5179),
    Triple(0xFFEB8251, 0xFFE37138, 0xFFDB6128),
    Triple(0xFFE3A238, 0xFFCB8A20, 0xFFBA7108),
    Triple(0xFF92C330, 0xFF82AA20, 0xFF719218),
    Triple(0xFF30BA59, 0xFF20A249, 0xFF188230),
    Triple(0xFF18AAD3, 0xFF1892B2, 0xFF208292),
    Triple(0xFF4982F3, 0xFF3071E3, 0xFF2059CB),
    Triple(0xFFA259EB, 0xFF9249DB, 0xFF7938C3),
).map { (top, mid, bot) -> Triple(Color(top), Color(mid), Color(bot)) }

// One HeartGold palette per pocket colour; only the title gradient changes,
// filled with the pocket's light shade.
private val hgssBags: List<BagPalette> = HGSS_POCKET_COLORS.map { (top, _, _) ->
    HeartGoldBag.copy(titleGradient = top to top)
}

/**
 * Static local: reads get null when no provider is present. Changing the provided value recomposes
 * the whole subtree under the provider, not just the readers.
 */
private val LocalHgssBag = staticCompositionLocalOf<HgssBagState?> { null }

/**
 * Built once when the file's properties initialise, from the RED constant.
 */
private val PmdRedBag = pmdBag(PmdColors.RED)

private val PmdSkyBag = pmdBag(PmdColors.SKY)

private val PmdTdBag = pmdBag(PmdColors.TD)

/**
 * The base for the Crystal, CrystalClear, PolishedCrystal, RedBlue, Brown, PureRgb and GhostGrey
 * copies. Every field they do not name is taken from here, including frameStyle 2, the transparent
 * shadows and the null panelBgAlt.
 */
private val YellowBag = BagPalette(
    mixed = listOf(Color(0xFF181818) to 1, Color.White to 1, Color(0xFF181818) to 1, Color.White to 1),
    mixedOffset = 3,
    panelBg = Color.White, panelBgAlt = null,
    text = Color(0xFF181818), textShadow = Color.Transparent,
    selectedText = Color(0xFF181818), selectedTextShadow = Color.Transparent,
    accent = Color(0xFF181818),
    descBgMixed = listOf(Color(0xFF181818) to 1, Color.White to 1, Color(0xFF181818) to 1),
    descBg = Color.White, descText = Color(0xFF181818), descTextShadow = Color.Transparent,
    headerText = Color.White, headerBg = Color(0xFF181818),
    titleGradient = Color.White to Color.White,
    frameStyle = 2)

/**
 * Only accent and titleGradient differ from YellowBag. CrystalClear and PolishedCrystal follow the
 * same pattern.
 */
private val CrystalBag = YellowBag.copy(
    accent = Color(0xFFFF0000),
    titleGradient = Color(0xFF7B7BFF) to Color(0xFF0000FF))

private val CrystalClearBag = YellowBag.copy(
    accent = Color(0xFFFF0000),
    titleGradient = Color(0xFFFF0000) to Color(0xFFAD0000))

private val PolishedCrystalBag = YellowBag.copy(
    accent = Color(0xFFFF0000),
    titleGradient = Color(0xFFFF73FF) to Color(0xFFFF39FF))

/**
 * This copy keeps YellowBag's mixedOffset 3, which stays valid because mixed still has four
 * entries.
 */
private val RedBlueBag = YellowBag.copy(
    mixed = listOf(Color(0xFF181010) to 1, Color(0xFFFFEFFF) to 1, Color(0xFF181010) to 1, Color(0xFFFFEFFF) to 1),
    panelBg = Color(0xFFFFEFFF),
    text = Color(0xFF181010),
    selectedText = Color(0xFF181010),
    accent = Color(0xFF181010),
    descBgMixed = listOf(Color(0xFF181010) to 1, Color(0xFFFFEFFF) to 1, Color(0xFF181010) to 1),
    descBg = Color(0xFFFFEFFF),
    descText = Color(0xFF181010),
    headerText = Color(0xFFFFEFFF),
    headerBg = Color(0xFF181010),
    titleGradient = Color(0xFFFFEFFF) to Color(0xFFFFEFFF))

/**
 * mixed grows to five entries, so mixedOffset must rise to 4 with it. Dropping that override would
 * leave YellowBag's 3.
 */
private val BrownBag = YellowBag.copy(
    mixed = listOf(Color.Black to 1, Color(0xFFF7D67B) to 1, Color(0xFF4AA55A) to 1,
        Color.Black to 1, Color.White to 1),
    mixedOffset = 4,
    text = Color.Black,
    selectedText = Color.Black,
    accent = Color.Black,
    descBgMixed = listOf(Color.Black to 1, Color(0xFFF7D67B) to 1, Color(0xFF4AA55A) to 1, Color.Black to 1),
    descText = Color.Black,
    headerBg = Color.Black)

/**
 * mixed stays at four entries, so the inherited mixedOffset 3 still fits.
 */
private val PureRgbBag = YellowBag.copy(
    mixed = listOf(Color.Black to 1, Color.White to 1, Color.Black to 1, Color.White to 1),
    text = Color.Black,
    selectedText = Color.Black,
    accent = Color.Black,
    descBgMixed = listOf(Color.Black to 1, Color.White to 1, Color.Black to 1),
    descText = Color.Black,
    headerBg = Color.Black)

/**
 * Besides colours, this copy changes frameStyle to 4 and sets a panelBgAlt. All other YellowBag
 * copies keep frameStyle 2 and a null panelBgAlt.
 */
private val GhostGreyBag = YellowBag.copy(
    mixed = listOf(Color.Black to 1, Color.White to 1, Color.Black to 1, Color.White to 1),
    panelBgAlt = Color(0xFFADADAD),
    text = Color.Black,
    selectedText = Color.Black,
    accent = Color.Black,
    descBgMixed = listOf(Color.Black to 1, Color.White to 1, Color.Black to 1),
    descText = Color.Black,
    headerBg = Color.Black,
    frameStyle = 4)

/**
 * This palette and PlatinumBag are the only ones here that set pattern.
 */
private val BlackBag = BagPalette(
    mixed = listOf(Color(0xFF282828) to 1, Color(0xFFB2B2B2) to 1, Color(0xFF282828) to 1, Color(0xFF616161) to 2),
    mixedOffset = 3,
    panelBg = Color(0xFF303030), panelBgAlt = Color(0xFF2069D3),
    text = Color(0xFFFBFBFB), textShadow = Color(0xFF616161),
    selectedText = Color(0xFFFBFBFB), selectedTextShadow = Color(0xFF282828),
    accent = Color(0xFF088AFB),
    descBgMixed = listOf(Color(0xFF004192) to 1, Color(0xFF1871E3) to 1),
    descBg = Color(0xFF0049A2), descText = Color(0xFFFBFBFB), descTextShadow = Color(0xFF7992AA),
    headerText = Color(0xFFCBF3FB), headerBg = Color(0xFF71B2F3),
    titleGradient = Color(0xFF2069D3) to Color(0xFF00519A),
    tintAlpha = null,
    pattern = DsPattern.BLACK_BAG)

private val PlatinumBag = BagPalette(
    mixed = listOf(Color(0xFF717992) to 2, Color(0xFFBAD3DB) to 1, Color(0xFFDBEBEB) to 2),
    mixedOffset = 2,
    panelBg = Color(0xFFFBFBFB), panelBgAlt = null,
    text = Color(0xFF101820), textShadow = Color(0xFFAABABA),
    selectedText = Color(0xFF101820), selectedTextShadow = Color(0xFFAABABA),
    accent = Color(0xFFF3AA51),
    descBgMixed = listOf(Color(0xFF51619A) to 1, Color(0xFFA2AAF3) to 1),
    descBg = Color(0xFF7151F3), descText = Color(0xFFFBFBFB), descTextShadow = Color(0xFF303030),
    headerText = Color(0xFFFBFBFB), headerBg = Color(0xFF717992),
    titleGradient = Color(0xFFEBCB79) to Color(0xFFEBC369),
    pattern = DsPattern.PLATINUM_BAG)

/**
 * A reordering of 0..7, each value once. It has the same size as HGSS_POCKET_COLORS and hgssBags,
 * so adding or removing a pocket row means updating all three together.
 */
private val HGSS_POCKETS = listOf(0, 5, 1, 2, 3, 6, 7, 4)

/**
 * Maps one ImageBitmap to another, keyed by the source bitmap.
 */
private val hgssBlankButtons = LockedMap<ImageBitmap, ImageBitmap>()

private val HM_TAG = Color(0xFF7089AE)

/**
 * The shadow is a lighter shade of HM_TAG's blue-grey.
 */
private val HM_TAG_SHADOW = Color(0xFFA5B1C9)
