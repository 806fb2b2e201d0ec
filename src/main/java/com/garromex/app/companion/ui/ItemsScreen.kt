package com.garromex.app.companion.ui

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import com.garromex.app.companion.data.LockedMap
import kotlin.Triple

/**
 * Negative so it can never equal a pocket index, since HGSS_POCKETS holds only the list indices of
 * HGSS_POCKET_COLORS (0 to 3 for its four rows).
 */
private const val FAVORITES_TAB = -1
/**
 * Public so code outside this file can use the same notice duration, given in milliseconds.
 */
const val ITEM_NOTICE_MILLIS = 2600L
private const val SORT_ICON_U = 10

/** Item display names by id, provided to the items screen; null when none are available. */
private val LocalItemNames = staticCompositionLocalOf<((Int) -> String)?> { null }

/**
 * Dark paper under light ink. These are internal so other files in the module can use the same
 * pair.
 */
internal val GB_NIGHT_PAPER = Color(0xFF181818)
internal val GB_NIGHT_INK = Color(0xFFE8E8E8)

/** Night variants of bag palettes, cached per day palette. */
private val nightBags = LockedMap<BagPalette, BagPalette>()

/**
 * Positional colors run frame, face, ink, the same order hgssBags uses when it builds a palette
 * from a pocket's face, frame and ink.
 */
private val FireRedBag = BagPalette(
    Color(0xFF0E0606),
    Color(0xFFA8D078), Color(0xFF0E4818),
)
private val EmeraldBag = BagPalette(
    Color(0xFF0C0C0C),
    Color(0xFF68E070), Color(0xFF1F3A22),
)
private val MonomythBag = BagPalette(
    Color(0xFF061818),
    Color(0xFFC8E878), Color(0xFF143C10),
)
private val HeartAndSoulBag = BagPalette(
    Color(0xFF181008),
    Color(0xFF80B8C8), Color(0xFF10485C),
)
private val UnboundBag = BagPalette(
    Color(0xFF0C0A0A),
    Color(0xFF6830B0), Color(0xFF200C40),
)
private val AmethystBag = BagPalette(
    Color(0xFF1E1422),
    Color(0xFF8890F0), Color(0xFF18104C),
)
private val RadicalRedBag = BagPalette(
    Color(0xFF141414),
    Color(0xFFC04838), Color(0xFF58120E),
)

private val ModernBag = BagPalette(
    Color(0xFF0A0A0A),
    Color(0xFF7890D8), Color(0xFF14205C),
)

/** Resolved modern bag palettes, cached by state. */
private val modernBags = hashMapOf<Triple<Boolean, Float, Boolean>, BagPalette>()

private val ModernBagNight = BagPalette(
    Color(0xFF5C6CC8), Color(0xFFDCE8FC), Color(0xFF182264),
)

private val XyBag = BagPalette(
    Color(0xFF102030),
    Color(0xFF98B0C8), Color(0xFF2E4258),
)

private val OrasBag = BagPalette(
    Color(0xFF1A1F3C),
    Color(0xFF5888C0),
    Color(0xFF1A2E60),
    jitter = listOf(
        BagLift(Color(0xFF13182C), 5, Color(0xFF3A5E88), Color(0xFF972A4C)),
        BagLift(Color(0xFF1C2442), 4, Color(0xFF3A5E88), Color(0xFF972A4C)),
        BagLift(Color(0xFF72A0DE), 4, Color(0xFF87CEEB), Color(0xFFC2DCF6)),
        BagLift(Color(0xFF4478B4), 3, Color(0xFF28508A), Color(0xFF5A8CCA)),
    ),
)

/**
 * This palette passes a fourth positional color. Its first two lifts start from the face and from
 * that fourth color, so changing either one here leaves the matching lift out of step.
 */
private val SmBag = BagPalette(
    Color(0xFF1E1134),
    Color(0xFFF2CE90), Color(0xFF66402C),
    Color(0xFF4C40B0),
    jitter = listOf(
        BagLift(Color(0xFFF2CE90), 8, Color(0xFFFFDCA0), Color(0xFFE08840)),
        BagLift(Color(0xFF4C40B0), 26, Color(0xFF68E8BC), Color(0xFF2A9070)),
        BagLift(Color(0xFFE8D0B8), 24, Color(0xFFF2EEE0), Color(0xFFA09480)),
    ),
)

/**
 * The two lifts start from the fourth color and the face, in that order, so they must change along
 * with them.
 */
private val SwordShieldBag = BagPalette(
    Color(0xFF1A1A3C),
    Color(0xFF6878C8), Color(0xFF1A2050),
    Color(0xFFB01820),
    jitter = listOf(
        BagLift(Color(0xFFB01820), 36, Color(0xFF9A8ADC), Color(0xFF3C2C7E)),
        BagLift(Color(0xFF6878C8), 26, Color(0xFF2A9CAA), Color(0xFF143636)),
    ),

    bandSolids = listOf(Color(0xFFC81010)),
    padSegDy = 40,
)

private val GsChroniclesBag = BagPalette(
    Color(0xFF181A30),
    Color(0xFF98C0A8), Color(0xFF344830),
    jitter = listOf(
        BagLift(Color(0xFFE8D850), 24, Color(0xFFDCE0EC), Color(0xFF7C8494)),
        BagLift(Color(0xFF50D0C8), 26, Color(0xFF2A9070), Color(0xFF145048)),
        BagLift(Color(0xFF60D058), 22, Color(0xFF489890), Color(0xFF28585C)),
    ),
)

private val OdysseyBag = BagPalette(
    Color(0xFF484848),
    Color(0xFFEDEDF8), Color(0xFF9090B0),
    jitter = listOf(
        BagLift(Color(0xFFF0C858), 28, Color(0xFFFFDCA0), Color(0xFFCC4470)),
        BagLift(Color(0xFF50D0C8), 18, Color(0xFF2A9070), Color(0xFF145048)),
    ),
)

private val RogueBag = BagPalette(
    Color(0xFF6B88A8),
    Color(0xFFC0D4EC), Color(0xFF4A6480),
    leadNear = Color(0xFF0A1624),
    leadFar = Color(0xFF0E1E34),
)

private val PlainExpansionBag = BagPalette(
    Color(0xFF0C0C0A),
    Color(0xFFC0C0D4), Color(0xFF40404E),
    followField = true,
)

private val RoweBag = BagPalette(
    Color(0xFF3E2A1A),
    Color(0xFFD0A878), Color(0xFF584830),
)

private val MariomonBag = BagPalette(
    Color(0xFF6A6A86),
    Color(0xFFD4A090), Color(0xFFA08080),
    leadNear = Color(0xFF8A8098),
    jitter = listOf(
        BagLift(Color(0xFF50C868), 42, Color(0xFF342826), Color(0xFFAD5834)),
        BagLift(Color(0xFFD05848), 36, Color(0xFF2A9070), Color(0xFF145048)),
    ),
)

private val SoulGoldBag = BagPalette(
    Color(0xFF383C14), Color(0xFFB88C58), Color(0xFF664018),
    followField = true,
    jitter = listOf(BagLift(Color(0xFF38BCB0), 22, Color(0xFF7C8494), Color(0xFFDCE0EC))),
)

/**
 * Passes an explicit empty jitter list, so this bag has no lifts, unlike SoulGoldBag.
 */
private val HeartGoldBag = BagPalette(
    Color(0xFF404020), Color(0xFF88B850), Color(0xFF3E7818),
    followField = true,
    jitter = emptyList(),
)

/** Per-pocket HGSS colors: face, frame and ink. */
private val HGSS_POCKET_COLORS = listOf(
    Triple(Color(0xFFE09838), Color(0xFF261604), Color(0xFF6A4510)),
    Triple(Color(0xFF9878D0), Color(0xFF1A1430), Color(0xFF453668)),
    Triple(Color(0xFF98C878), Color(0xFF142008), Color(0xFF3A5828)),
    Triple(Color(0xFFE07878), Color(0xFF300E0E), Color(0xFF6A3838)),
)

/** One bag palette per HGSS pocket. */
private val hgssBags = HGSS_POCKET_COLORS.map { (face, frame, ink) -> BagPalette(frame, face, ink) }

/**
 * Reads outside a provider get null rather than throwing. Being static, a new provided value
 * recomposes the whole provided subtree, not just the readers.
 */
private val LocalHgssBag = staticCompositionLocalOf<HgssBagState?> { null }

private val PmdRedBag = BagPalette(
    Color(0xFF201010),
    Color(0xFFD86048), Color(0xFF581810),
)
private val PmdSkyBag = BagPalette(
    Color(0xFF101828),
    Color(0xFF78A8E0), Color(0xFF183058),
)
private val PmdTdBag = BagPalette(
    Color(0xFF181818),
    Color(0xFFA8A8B8), Color(0xFF383848),
)
private val YellowBag = BagPalette(
    Color(0xFF181808),
    Color(0xFFF0D858), Color(0xFF584810),
)
private val CrystalBag = BagPalette(
    Color(0xFF101820),
    Color(0xFF88C8D8), Color(0xFF204858),
)
private val CrystalClearBag = BagPalette(
    Color(0xFF101820),
    Color(0xFFB8E0E8), Color(0xFF285060),
)
private val PolishedCrystalBag = BagPalette(
    Color(0xFF101820),
    Color(0xFF98B8E8), Color(0xFF203868),
)
private val RedBlueBag = BagPalette(
    Color(0xFF181010),
    Color(0xFFD87070), Color(0xFF481818),
)
private val BrownBag = BagPalette(
    Color(0xFF181008),
    Color(0xFFB08858), Color(0xFF483018),
)
private val PureRgbBag = BagPalette(
    Color(0xFF101010),
    Color(0xFFD0D0D0), Color(0xFF383838),
)
private val GhostGreyBag = BagPalette(
    Color(0xFF101010),
    Color(0xFF989898), Color(0xFF282828),
)
private val BlackBag = BagPalette(
    Color(0xFF080808),
    Color(0xFF484848), Color(0xFFD8D8D8),
)
private val PlatinumBag = BagPalette(
    Color(0xFF101018),
    Color(0xFFB0B0C8), Color(0xFF303048),
)

/** Pocket indices shown in the HGSS bag. */
private val HGSS_POCKETS = HGSS_POCKET_COLORS.indices.toList()

/** Blank HGSS pocket buttons, cached per source bitmap. */
private val hgssBlankButtons = LockedMap<ImageBitmap, ImageBitmap>()

private val HM_TAG = Color(0xFFF8D030)
private val HM_TAG_SHADOW = Color(0xFF785818)
