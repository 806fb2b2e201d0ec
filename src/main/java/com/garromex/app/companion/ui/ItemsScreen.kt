/*
 * Renders the item bag and sends item actions through ItemUse. ItemsScreen gets a BagPalette for
 * the active game from bagPaletteFor, which adds the modern tint or a cached night copy. It then
 * filters the bag or PC list by tab and sort. It lays out either folder tabs with a list or, for
 * HeartGold/SoulSilver, HgssBagBody's pocket buttons and grid. Selection is two state cells, the
 * open ItemView and its id#n row key, which the rows, grid, description bar and PC helpers share.
 * ItemUse callbacks fill the message, notice and pick cells, and ItemsBackdrop reads the
 * HgssBagState that HgssBagBody fills.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import com.garromex.app.companion.data.LockedMap
import kotlin.Triple
import androidx.compose.runtime.Composable
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.activeGame
import com.garromex.app.companion.data.isGen2
import com.garromex.app.companion.data.itemName
import com.garromex.app.companion.data.itemNamesEmeraldGame
import com.garromex.app.companion.data.itemNamesFireRedGame
import com.garromex.app.companion.data.localText
import com.garromex.app.companion.data.pocketLabel
import com.garromex.app.companion.data.runningEmeraldHack
import com.garromex.app.companion.data.runningFireRedHack
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.AppColors
import com.garromex.app.companion.ui.theme.MODERN_FAMILY
import com.garromex.app.companion.ui.theme.rehued
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.garromex.app.companion.data.isGameBoyGame
import com.garromex.app.companion.data.isHgss
import com.garromex.app.companion.data.isN3ds
import com.garromex.app.companion.data.isPmd
import com.garromex.app.companion.data.runningGhostGrey
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.FavoriteItems
import com.garromex.app.companion.ItemUse
import com.garromex.app.companion.NewFeatures
import com.garromex.app.companion.data.ItemView
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.activePocketOrder
import com.garromex.app.companion.ui.theme.pixelFontFamily
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.times
import com.garromex.app.companion.data.ItemUseOutcome
import com.garromex.app.companion.data.ItemUseResult
import com.garromex.app.companion.data.NdsArt
import com.garromex.app.companion.data.PartyTarget
import com.garromex.app.companion.data.PcItemResult
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import com.garromex.app.companion.data.spriteAsset
import com.garromex.app.companion.ui.theme.gbaFocusRing
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import com.garromex.app.companion.data.OriginHeartGold
import com.garromex.app.companion.data.lookupMove
import com.garromex.app.companion.data.originHeartGold
import com.garromex.app.companion.data.tmMovesHeartGold
import androidx.compose.foundation.layout.wrapContentSize
import kotlin.math.min
import kotlin.math.roundToInt
import androidx.compose.ui.graphics.Path
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.PathEffect
import com.garromex.app.companion.data.bagHasCounts
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.ui.focus.focusProperties
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.focus.focusRequester
import com.garromex.app.companion.data.MAIL_ITEMS
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.graphics.lerp
import androidx.compose.runtime.State

/**
 * Marks the favourites tab. It sits beside real pocket numbers and null (the ALL tab) in every tab
 * list, so no real pocket may use -1.
 */
private const val FAVORITES_TAB = -1
/**
 * How long a notice stays up, in milliseconds. ItemNoticeHost's own default uses the same 2600.
 */
const val ITEM_NOTICE_MILLIS = 2600L
/**
 * Width of the sort icon canvas, in text units (u).
 */
private const val SORT_ICON_U = 10

internal val GB_NIGHT_PAPER = Color(0xFF181818)
internal val GB_NIGHT_INK = Color(0xFFE8E8E8)

/** Night variants of bag palettes, cached per day palette. */
private val nightBags = LockedMap<BagPalette, BagPalette>()

/**
 * Every palette in this file keeps tabLayerCount below panelLayers.size. Here it is 2 of 4 entries, and
 * the Int halves of panelLayers sum to 2+1+2+2 = 7.
 */
private val FireRedBag = BagPalette(
    panelLayers = listOf(Color(0xFF686868) to 2, Color(0xFFE8E0A8) to 1, Color(0xFFF0C870) to 2, Color(0xFFD0B050) to 2),
    tabLayerCount = 2, fill = Color(0xFFF8F8C8), divider = Color(0xFFE8E0A8),
    text = Color(0xFF606060), textShadow = Color(0xFFD0D0C8),
    tabText = Color(0xFFF8F8F8), tabTextShadow = Color(0xFF606060),
    tabUnderline = Color(0xFFD88848),
    descLayers = listOf(Color(0xFF005070) to 2, Color(0xFF10A8D8) to 1),
    descFill = Color(0xFF0078C0), descText = Color(0xFFF8F8F8), descTextShadow = Color(0xFF606060),
    iconBox = Color(0xFFF8F8F8), iconBoxEdge = Color(0xFFB8D0D0))

/**
 * Emerald, Monomyth, HeartAndSoul and Rogue share one layout: four panelLayers entries with offset 3, a
 * null divider, and 7B7B7B as both the single descLayers entry and iconBoxEdge. They differ
 * mainly in colours and title gradient.
 */
private val EmeraldBag = BagPalette(
    panelLayers = listOf(Color(0xFF335170) to 2, Color(0xFF2C3941) to 1,
        Color(0xFF636372) to 1, Color(0xFFFBE898) to 2),
    tabLayerCount = 3, fill = Color(0xFFFFFFD3), divider = null,
    text = Color(0xFF000000), textShadow = Color(0xFFD6D6CF),
    tabText = Color(0xFF000000), tabTextShadow = Color(0xFFB89D63),
    tabUnderline = Color(0xFFEC5F2A),
    descLayers = listOf(Color(0xFF7B7B7B) to 1),
    descFill = Color(0xFFFFFFFF), descText = Color(0xFF000000), descTextShadow = Color(0xFFD6D6CF),
    iconBox = Color(0xFFFFFFFF), iconBoxEdge = Color(0xFF7B7B7B),
    backdrop = Color(0xFFC871F7) to Color(0xFF5882F7))

/**
 * Same layout as EmeraldBag with a lighter, yellower panel. Its first panelLayers entry reuses
 * 7B7B7B, the same grey as descLayers and iconBoxEdge.
 */
private val MonomythBag = BagPalette(
    panelLayers = listOf(Color(0xFF7B7B7B) to 1, Color(0xFFE7DEA5) to 1,
        Color(0xFFF7CE73) to 2, Color(0xFFD6B54A) to 1),
    tabLayerCount = 3, fill = Color(0xFFFFFFCE), divider = null,
    text = Color(0xFF000000), textShadow = Color(0xFFD6D6CE),
    tabText = Color(0xFF000000), tabTextShadow = Color(0xFFD6B54A),
    tabUnderline = Color(0xFFFF5200),
    descLayers = listOf(Color(0xFF7B7B7B) to 1),
    descFill = Color(0xFFFFFFFF), descText = Color(0xFF000000), descTextShadow = Color(0xFFD6D6CE),
    iconBox = Color(0xFFFFFFFF), iconBoxEdge = Color(0xFF7B7B7B),
    backdrop = Color(0xFFC6E7FF) to Color(0xFFADCEE7))

/**
 * Differs from EmeraldBag only in colour values. Its grey backdrop gives ItemsBackdrop the stripe
 * colour (first) and the background colour (second).
 */
private val HeartAndSoulBag = BagPalette(
    panelLayers = listOf(Color(0xFF8C8C8C) to 2, Color(0xFF393139) to 1,
        Color(0xFF636373) to 1, Color(0xFFFFE78C) to 2),
    tabLayerCount = 3, fill = Color(0xFFFFFFCE), divider = null,
    text = Color(0xFF000000), textShadow = Color(0xFFD6D6CE),
    tabText = Color(0xFF000000), tabTextShadow = Color(0xFFBD9C5A),
    tabUnderline = Color(0xFFFF5200),
    descLayers = listOf(Color(0xFF7B7B7B) to 1),
    descFill = Color(0xFFFFFFFF), descText = Color(0xFF000000), descTextShadow = Color(0xFFD6D6CE),
    iconBox = Color(0xFFFFFFFF), iconBoxEdge = Color(0xFF7B7B7B),
    backdrop = Color(0xFFC6C6C6) to Color(0xFFADADAD))

/**
 * The first and last panelLayers entries are the same colour as fill. dividerDash is passed as null
 * explicitly rather than left at its default.
 */
private val UnboundBag = BagPalette(
    panelLayers = listOf(
        Color(0xFF3A3949) to 1, Color(0xFF4EA06F) to 1,
        Color(0xFF62C791) to 1, Color(0xFF3A3949) to 1
    ),
    tabLayerCount = 3,

    fill = Color(0xFF3A3949),
    divider = Color(0xFF4A4951),

    text = Color(0xFFFEFBFF),
    textShadow = Color(0xFF636163),
    tabText = Color(0xFFFEFBFF),
    tabTextShadow = Color(0xFF636163),
    tabUnderline = Color(0xFF62C791),

    descLayers = listOf(
        Color(0xFF3A3949) to 1,
        Color(0xFF62C791) to 1
    ),
    descFill = Color(0xFF3A3949),
    descText = Color(0xFFFEFBFF),
    descTextShadow = Color(0xFF636163),

    iconBox = Color(0xFFFEFBFF),
    iconBoxEdge = Color(0xFF4EA06F),
    backdrop = Color(0xFFE5E3E6) to Color(0xFFE5E3E6),

    dividerDash = null,
    dividerWidth = 1
)
/**
 * Only three panelLayers entries, so tabLayerCount 2 is the last index.
 */
private val AmethystBag = BagPalette(
    panelLayers = listOf(
        Color(0xFF061937) to 1,
        Color(0xFF4C8AF7) to 1,
        Color(0xFF061937) to 2
    ),
    tabLayerCount = 2,

    fill = Color(0xFFBBD5FB),
    divider = Color(0xFF4C8AF7),

    text = Color(0xFF636363),
    textShadow = Color(0xFFD6D6CF),
    tabText = Color(0xFFFFFFFF),
    tabTextShadow = Color(0xFF636363),
    tabUnderline = Color(0xFFEC5F2A),

    descLayers = listOf(
        Color(0xFF525252) to 1,
        Color(0xFF424242) to 1,
        Color(0xFF313131) to 1,
        Color(0xFF212121) to 1
    ),
    descFill = Color(0xFF080808),
    descText = Color(0xFFFFFFFF),
    descTextShadow = Color(0xFF636363),

    iconBox = Color(0xFFEFEFEF),
    iconBoxEdge = Color(0xFF848484),
    backdrop = Color(0xFF19418F) to Color(0xFF183877)
)

/**
 * This is the only palette here that passes a dividerDash pair (1 to 3), and it also sets dividerShadow.
 */
private val RadicalRedBag = BagPalette(
    panelLayers = listOf(
        Color(0xFF000000) to 1,
        Color(0xFFFFFFFF) to 1,
        Color(0xFF000000) to 1,
        Color(0xFF313131) to 2
    ),
    tabLayerCount = 3,

    fill = Color(0xFFFFFFFF),
    divider = Color(0xFF949494),

    text = Color(0xFF636363),
    textShadow = Color(0xFFD6D6CF),
    tabText = Color(0xFFFFFFFF),
    tabTextShadow = Color(0xFF636363),
    tabUnderline = Color(0xFFEC5F2A),

    descLayers = listOf(
        Color(0xFF000000) to 2,
        Color(0xFFFFFFFF) to 1,
        Color(0xFF000000) to 1
    ),
    descFill = Color(0xFF313131),
    descText = Color(0xFFFFFFFF),
    descTextShadow = Color(0xFF636363),

    iconBox = Color(0xFFFFFFFF),
    iconBoxEdge = Color(0xFF000000),
    backdrop = Color(0xFF19418F) to Color(0xFF183877),

    dividerDash = 1 to 3,
    dividerWidth = 1,
    dividerShadow = Color(0xFFCECECE)
)

/**
 * Shadows are Color.Transparent. ModernBagNight copies this value, so it inherits them along with
 * tabLayerCount 1, tabUnderline and dividerDash.
 */
private val ModernBag = BagPalette(
    panelLayers = listOf(Color(0xFFD5DCEA) to 1, Color(0xFF3D6FE0) to 2, Color(0xFFFFFFFF) to 1),
    tabLayerCount = 1,
    fill = Color(0xFFFFFFFF),
    divider = Color(0xFFE6EBF3),

    text = Color(0xFF232B40),
    textShadow = Color.Transparent,
    tabText = Color(0xFFFFFFFF),
    tabTextShadow = Color.Transparent,
    tabUnderline = Color(0xFFFFFFFF),
    descLayers = listOf(Color(0xFF2F5BC8) to 1),
    descFill = Color(0xFF3D6FE0),
    descText = Color(0xFFFFFFFF),
    descTextShadow = Color.Transparent,

    iconBox = Color(0xFFF0F3F9),
    iconBoxEdge = Color(0xFFD5DCEA),
    dividerDash = null,
    dividerWidth = 1
)

/**
 * Cache of tinted modern palettes, keyed by (dark mode, hue, hue came from the game skin).
 * modernBag fills it lazily, so each combination is tinted once.
 */
private val modernBags = HashMap<Triple<Boolean, Float, Boolean>, BagPalette>()

// Night variant of ModernBag: darker fill and description panel, light text.
private val ModernBagNight = ModernBag.copy(
    panelLayers = listOf(Color(0xFF333D55) to 1, Color(0xFF3560D0) to 2, Color(0xFF1C2333) to 1),
    fill = Color(0xFF1C2333),
    divider = Color(0xFF2E374C),
    text = Color(0xFFE8ECF5),
    descLayers = listOf(Color(0xFF2A4FB0) to 1),
    descFill = Color(0xFF3560D0),
    iconBox = Color(0xFF232B3E),
    iconBoxEdge = Color(0xFF333D55)
)

/**
 * Three panelLayers entries, so tabLayerCount 2 is the last index. backdrop is not passed, so it
 * takes BagPalette's default.
 */
private val XyBag = BagPalette(
    panelLayers = listOf(Color(0xFF2B8E26) to 1, Color(0xFF8ED46A) to 2, Color(0xFF5FB043) to 2),
    tabLayerCount = 2,
    fill = Color(0xFFF6F7F1),
    divider = Color(0xFFCFDCC4),

    text = Color(0xFF353535),
    textShadow = Color(0x22000000),
    tabText = Color(0xFFFFFFFF),
    tabTextShadow = Color(0xFF2B6E26),
    tabUnderline = Color(0xFFF08A1E),

    descLayers = listOf(Color(0xFF2B8E26) to 1),
    descFill = Color(0xFF2E6A28),
    descText = Color(0xFFFFFFFF),
    descTextShadow = Color(0xFF1C4418),

    iconBox = Color(0xFFE6EEDF),
    iconBoxEdge = Color(0xFF8ED46A)
)

/**
 * Text and selected text use the same colour and shadow. Selection therefore shows only through
 * other fields such as tabUnderline.
 */
private val OrasBag = BagPalette(
    panelLayers = listOf(Color(0xFF5C5C5C) to 1, Color(0xFF9797A3) to 2, Color(0xFFDFDFE1) to 1),
    tabLayerCount = 2,
    fill = Color(0xFFF6F6F9),
    divider = Color(0xFFDADAE6),

    text = Color(0xFF353535),
    textShadow = Color(0x22000000),
    tabText = Color(0xFF353535),
    tabTextShadow = Color(0x22000000),
    tabUnderline = Color(0xFFFFAA44),

    descLayers = listOf(Color(0xFF5C5C5C) to 1),
    descFill = Color(0xFF4A4A52),
    descText = Color(0xFFFFFFFF),
    descTextShadow = Color(0xFF222222),

    iconBox = Color(0xFFECECF2),
    iconBoxEdge = Color(0xFFFFAA44)
)

/**
 * Same shape as XyBag in blue and cyan: three panel rings, tab count 2 and no backdrop argument.
 */
private val SmBag = BagPalette(
    panelLayers = listOf(Color(0xFF2A3B90) to 1, Color(0xFF5768EC) to 2, Color(0xFF435CB7) to 2),
    tabLayerCount = 2,
    fill = Color(0xFFF5FCFF),
    divider = Color(0xFFC6E6F2),

    text = Color(0xFF373737),
    textShadow = Color(0x22000000),
    tabText = Color(0xFFFFFFFF),
    tabTextShadow = Color(0xFF21318C),
    tabUnderline = Color(0xFF00CACD),

    descLayers = listOf(Color(0xFF2A3B90) to 1),
    descFill = Color(0xFF21318C),
    descText = Color(0xFFFFFFFF),
    descTextShadow = Color(0xFF111430),

    iconBox = Color(0xFFE6F7FF),
    iconBoxEdge = Color(0xFF00CACD)
)

/**
 * The Int values of panelLayers sum to 2+1+3+2 = 8, the largest total in this file.
 */
private val SwordShieldBag = BagPalette(
    panelLayers = listOf(Color(0xFF393939) to 2, Color(0xFFA50018) to 1,
        Color(0xFFD60021) to 3, Color(0xFF292929) to 2),
    tabLayerCount = 2,
    fill = Color(0xFFF7E7D6),
    divider = Color(0xFFD6CEC6),
    text = Color(0xFF636363),
    textShadow = Color(0xFFD6D6CE),
    tabText = Color(0xFFFFFFFF),
    tabTextShadow = Color(0xFF636363),
    tabUnderline = Color(0xFFFF5200),
    descLayers = listOf(Color(0xFF393939) to 1),
    descFill = Color(0xFF000000),
    descText = Color(0xFFFFFFFF),
    descTextShadow = Color(0xFF636363),
    iconBox = Color(0xFFDEDED6),
    iconBoxEdge = Color(0xFFEFB518),
    backdrop = Color(0xFFDEDED6) to Color(0xFFDEDED6))

/**
 * panelLayers alternates 292929 with two light greys, and divider reuses the dark one.
 */
private val GsChroniclesBag = BagPalette(
    panelLayers = listOf(Color(0xFF292929) to 1, Color(0xFFB5B5B5) to 1,
        Color(0xFF292929) to 1, Color(0xFFC6CEDE) to 1),
    tabLayerCount = 3,
    fill = Color(0xFFC6CEDE), divider = Color(0xFF292929),
    text = Color(0xFF636363), textShadow = Color(0xFFD6D6CE),
    tabText = Color(0xFF636363), tabTextShadow = Color(0xFFD6D6CE),
    tabUnderline = Color(0xFFFF5200),
    descLayers = listOf(Color(0xFF29394A) to 1),
    descFill = Color(0xFF001031), descText = Color(0xFFFFFFFF), descTextShadow = Color(0xFF636363),
    iconBox = Color(0xFFC6CEDE), iconBoxEdge = Color(0xFF29394A),
    backdrop = Color(0xFF08397B) to Color(0xFF004AA5),
    dividerDash = null, dividerWidth = 1, dividerShadow = Color(0xFFB5B5B5))

/**
 * Two panelLayers entries, so tabLayerCount 1 is the last index. This is the only palette here with
 * dividerWidth = 2.
 */
private val OdysseyBag = BagPalette(
    panelLayers = listOf(Color(0xFFDDA839) to 2, Color(0xFF292929) to 2),
    tabLayerCount = 1,
    fill = Color(0xFFDEDED7), divider = Color(0xFFE6B743),
    text = Color(0xFF636363), textShadow = Color(0xFFD6D6CF),
    tabText = Color(0xFFFFFFFF), tabTextShadow = Color(0xFF636363),
    tabUnderline = Color(0xFFEC5F2A),
    descLayers = listOf(Color(0xFF292929) to 2),
    descFill = Color(0xFF393939), descText = Color(0xFFFFFFFF), descTextShadow = Color(0xFF636363),
    iconBox = Color(0xFFDEDED7), iconBoxEdge = Color(0xFFDDA839),
    backdrop = Color(0xFFE6B743) to Color(0xFFDDA839),
    dividerDash = null, dividerWidth = 2)

/**
 * Same layout as EmeraldBag, with a dark backdrop running from 21087B to 100042.
 */
private val RogueBag = BagPalette(
    panelLayers = listOf(Color(0xFF100042) to 2, Color(0xFF39315A) to 1,
        Color(0xFF636373) to 1, Color(0xFFEFB552) to 2),
    tabLayerCount = 3,
    fill = Color(0xFFEFDEBD), divider = null,
    text = Color(0xFF000000), textShadow = Color(0xFFD6D6CE),
    tabText = Color(0xFF000000), tabTextShadow = Color(0xFFBD9C5A),
    tabUnderline = Color(0xFFEC5F2A),
    descLayers = listOf(Color(0xFF7B7B7B) to 1),
    descFill = Color(0xFFFFFFFF), descText = Color(0xFF000000), descTextShadow = Color(0xFFD6D6CE),
    iconBox = Color(0xFFFFFFFF), iconBoxEdge = Color(0xFF7B7B7B),
    backdrop = Color(0xFF21087B) to Color(0xFF100042))

/**
 * Shared by LAZARUS and EMERALD_SEAGLASS. Both backdrop colours are equal, so ItemsBackdrop's
 * stripes cannot be seen against the background.
 */
private val PlainExpansionBag = BagPalette(
    panelLayers = listOf(Color(0xFF293942) to 1, Color(0xFFFFFFFF) to 1),
    tabLayerCount = 1,
    fill = Color(0xFFFFFFFF), divider = null,
    text = Color(0xFF000000), textShadow = Color.Transparent,
    tabText = Color(0xFF000000), tabTextShadow = Color.Transparent,
    tabUnderline = Color(0xFFEC5F2A),
    descLayers = listOf(Color(0xFF293942) to 1),
    descFill = Color(0xFFFFFFFF), descText = Color(0xFF000000), descTextShadow = Color.Transparent,
    iconBox = Color(0xFFFFFFFF), iconBoxEdge = Color(0xFF293942),
    backdrop = Color(0xFFFFFFCE) to Color(0xFFFFFFCE))

/**
 * Used for ROWE. Like PlainExpansionBag, it uses one colour for both backdrop ends, so the stripes
 * blend into the background.
 */
private val RoweBag = BagPalette(
    panelLayers = listOf(Color(0xFF181818) to 1, Color(0xFFBDBDBD) to 1, Color(0xFFD6D6D6) to 1),
    tabLayerCount = 2,
    fill = Color(0xFFEFEFEF), divider = null,
    text = Color(0xFF39394A), textShadow = Color(0xFFA5A5A5),
    tabText = Color(0xFF39394A), tabTextShadow = Color(0xFFA5A5A5),
    tabUnderline = Color(0xFFEC5F2A),
    descLayers = listOf(Color(0xFF181818) to 1, Color(0xFFBDBDBD) to 1),
    descFill = Color(0xFFEFEFEF), descText = Color(0xFF39394A), descTextShadow = Color(0xFFA5A5A5),
    iconBox = Color(0xFFEFEFEF), iconBoxEdge = Color(0xFF181818),
    backdrop = Color(0xFF292929) to Color(0xFF292929))

/**
 * White list text with a brown shadow on the blue fill. The description panel stays black on
 * white.
 */
private val MariomonBag = BagPalette(
    panelLayers = listOf(Color(0xFF293942) to 1, Color(0xFF9CBDFF) to 1, Color(0xFF638CDE) to 2),
    tabLayerCount = 2,
    fill = Color(0xFF9CBDFF), divider = null,
    text = Color.White, textShadow = Color(0xFF736B63),
    tabText = Color.White, tabTextShadow = Color(0xFF736B63),
    tabUnderline = Color(0xFFFF5200),
    descLayers = listOf(Color(0xFF7B7B7B) to 1),
    descFill = Color.White, descText = Color.Black, descTextShadow = Color(0xFFB5B5B5),
    iconBox = Color.White, iconBoxEdge = Color(0xFF7B7B7B),
    backdrop = Color(0xFFC69C7B) to Color(0xFFA57B63))

// SoulGold draws its bag body from a bitmap asset.
private val SoulGoldBag = BagPalette(
    panelLayers = listOf(Color(0xFF292929) to 2, Color(0xFF4A4A6B) to 1,
        Color(0xFF6373C6) to 1, Color(0xFF94A5DE) to 1),
    tabLayerCount = 3,
    fill = Color.White, divider = null,
    text = Color.Black, textShadow = Color(0xFFD6D6CE),
    tabText = Color.Black, tabTextShadow = Color(0xFFD6D6CE),
    tabUnderline = Color(0xFFEF5A29),
    descLayers = listOf(Color(0xFF292929) to 1, Color(0xFF4A4A6B) to 1),
    descFill = Color.White, descText = Color.Black, descTextShadow = Color(0xFFD6D6CE),
    iconBox = Color.White, iconBoxEdge = Color(0xFF292929),
    backdrop = Color(0xFF181842) to Color(0xFF181842),
    backdropArt = "bagbg/soulgold.png")

/**
 * Base for hgssBags and the HGSS fallback. It has exactly the three panelLayers entries that
 * drawHgssBand reads at indexes 0, 1 and 2.
 */
private val HeartGoldBag = BagPalette(
    panelLayers = listOf(Color(0xFF515151) to 2, Color(0xFFBABABA) to 2, Color(0xFFDBDBDB) to 1),
    tabLayerCount = 2,
    fill = Color(0xFFFBFBFB), divider = Color(0xFFDBDBDB),
    text = Color(0xFF515151), textShadow = Color(0xFFDBDBDB),
    tabText = Color(0xFF515151), tabTextShadow = Color(0xFFDBDBDB),
    tabUnderline = Color(0xFFE30000),
    descLayers = listOf(Color(0xFF000000) to 1, Color(0xFF717179) to 1),
    descFill = Color(0xFF92929A),
    descText = Color(0xFFFBFBFB),
    descTextShadow = Color(0xFF515959),
    iconBox = Color(0xFFFBFBFB), iconBoxEdge = Color(0xFF515151),
    backdrop = Color(0xFFDB82AA) to Color(0xFFCB6992))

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
    HeartGoldBag.copy(backdrop = top to top)
}

/**
 * Shared HGSS bag state, null outside an HGSS bag. When it is null, ItemsScreen keeps its own
 * remembered state, and ItemsBackdrop draws pocket 0 with no band.
 */
private val LocalHgssBag = staticCompositionLocalOf<HgssBagState?> { null }

/**
 * PMD palettes are built once from their frame palettes. bagPaletteFor returns them unchanged in
 * night mode.
 */
private val PmdRedBag = pmdBag(PmdColors.RED)

private val PmdSkyBag = pmdBag(PmdColors.SKY)

private val PmdTdBag = pmdBag(PmdColors.TD)

/**
 * The base for the Crystal, CrystalClear, PolishedCrystal, RedBlue, Brown, PureRgb and GhostGrey
 * copies. Every field they do not name is taken from here, including corner 2, the transparent
 * shadows and the null divider.
 */
private val YellowBag = BagPalette(
    panelLayers = listOf(Color(0xFF181818) to 1, Color.White to 1, Color(0xFF181818) to 1, Color.White to 1),
    tabLayerCount = 3,
    fill = Color.White, divider = null,
    text = Color(0xFF181818), textShadow = Color.Transparent,
    tabText = Color(0xFF181818), tabTextShadow = Color.Transparent,
    tabUnderline = Color(0xFF181818),
    descLayers = listOf(Color(0xFF181818) to 1, Color.White to 1, Color(0xFF181818) to 1),
    descFill = Color.White, descText = Color(0xFF181818), descTextShadow = Color.Transparent,
    iconBox = Color.White, iconBoxEdge = Color(0xFF181818),
    backdrop = Color.White to Color.White,
    corner = 2)

/**
 * Only tabUnderline and backdrop differ from YellowBag. CrystalClear and PolishedCrystal follow the
 * same pattern.
 */
private val CrystalBag = YellowBag.copy(
    tabUnderline = Color(0xFFFF0000),
    backdrop = Color(0xFF7B7BFF) to Color(0xFF0000FF))

/**
 * Red variant of the CrystalBag pattern, used for CRYSTAL_CLEAR.
 */
private val CrystalClearBag = YellowBag.copy(
    tabUnderline = Color(0xFFFF0000),
    backdrop = Color(0xFFFF0000) to Color(0xFFAD0000))

/**
 * Pink variant of the same pattern, used for POLISHED_CRYSTAL.
 */
private val PolishedCrystalBag = YellowBag.copy(
    tabUnderline = Color(0xFFFF0000),
    backdrop = Color(0xFFFF73FF) to Color(0xFFFF39FF))

/**
 * This copy keeps YellowBag's tabLayerCount 3, which stays valid because panelLayers still has four
 * entries.
 */
private val RedBlueBag = YellowBag.copy(
    panelLayers = listOf(Color(0xFF181010) to 1, Color(0xFFFFEFFF) to 1, Color(0xFF181010) to 1, Color(0xFFFFEFFF) to 1),
    fill = Color(0xFFFFEFFF),
    text = Color(0xFF181010),
    tabText = Color(0xFF181010),
    tabUnderline = Color(0xFF181010),
    descLayers = listOf(Color(0xFF181010) to 1, Color(0xFFFFEFFF) to 1, Color(0xFF181010) to 1),
    descFill = Color(0xFFFFEFFF),
    descText = Color(0xFF181010),
    iconBox = Color(0xFFFFEFFF),
    iconBoxEdge = Color(0xFF181010),
    backdrop = Color(0xFFFFEFFF) to Color(0xFFFFEFFF))

/**
 * panelLayers grows to five entries, so tabLayerCount must rise to 4 with it. Dropping that override would
 * leave YellowBag's 3.
 */
private val BrownBag = YellowBag.copy(
    panelLayers = listOf(Color.Black to 1, Color(0xFFF7D67B) to 1, Color(0xFF4AA55A) to 1,
        Color.Black to 1, Color.White to 1),
    tabLayerCount = 4,
    text = Color.Black,
    tabText = Color.Black,
    tabUnderline = Color.Black,
    descLayers = listOf(Color.Black to 1, Color(0xFFF7D67B) to 1, Color(0xFF4AA55A) to 1, Color.Black to 1),
    descText = Color.Black,
    iconBoxEdge = Color.Black)

/**
 * panelLayers stays at four entries, so the inherited tabLayerCount 3 still fits.
 */
private val PureRgbBag = YellowBag.copy(
    panelLayers = listOf(Color.Black to 1, Color.White to 1, Color.Black to 1, Color.White to 1),
    text = Color.Black,
    tabText = Color.Black,
    tabUnderline = Color.Black,
    descLayers = listOf(Color.Black to 1, Color.White to 1, Color.Black to 1),
    descText = Color.Black,
    iconBoxEdge = Color.Black)

/**
 * Besides colours, this copy changes corner to 4 and sets a divider. All other YellowBag
 * copies keep corner 2 and a null divider.
 */
private val GhostGreyBag = YellowBag.copy(
    panelLayers = listOf(Color.Black to 1, Color.White to 1, Color.Black to 1, Color.White to 1),
    divider = Color(0xFFADADAD),
    text = Color.Black,
    tabText = Color.Black,
    tabUnderline = Color.Black,
    descLayers = listOf(Color.Black to 1, Color.White to 1, Color.Black to 1),
    descText = Color.Black,
    iconBoxEdge = Color.Black,
    corner = 4)

/**
 * Used for Black, White and their sequels. pattern makes ItemsBackdrop call DsBackdrop, but
 * backdrop must still be non-null for ItemsBackdrop to get that far.
 */
private val BlackBag = BagPalette(
    panelLayers = listOf(Color(0xFF282828) to 1, Color(0xFFB2B2B2) to 1, Color(0xFF282828) to 1, Color(0xFF616161) to 2),
    tabLayerCount = 3,
    fill = Color(0xFF303030), divider = Color(0xFF2069D3),
    text = Color(0xFFFBFBFB), textShadow = Color(0xFF616161),
    tabText = Color(0xFFFBFBFB), tabTextShadow = Color(0xFF282828),
    tabUnderline = Color(0xFF088AFB),
    descLayers = listOf(Color(0xFF004192) to 1, Color(0xFF1871E3) to 1),
    descFill = Color(0xFF0049A2), descText = Color(0xFFFBFBFB), descTextShadow = Color(0xFF7992AA),
    iconBox = Color(0xFFCBF3FB), iconBoxEdge = Color(0xFF71B2F3),
    backdrop = Color(0xFF2069D3) to Color(0xFF00519A),
    dividerDash = null,
    pattern = DsPattern.BLACK_BAG)

/**
 * Three panel rings with tabLayerCount 2. Like BlackBag it sets a DS pattern, so its backdrop
 * colours only let the backdrop run; the stripe code never paints them.
 */
private val PlatinumBag = BagPalette(
    panelLayers = listOf(Color(0xFF717992) to 2, Color(0xFFBAD3DB) to 1, Color(0xFFDBEBEB) to 2),
    tabLayerCount = 2,
    fill = Color(0xFFFBFBFB), divider = null,
    text = Color(0xFF101820), textShadow = Color(0xFFAABABA),
    tabText = Color(0xFF101820), tabTextShadow = Color(0xFFAABABA),
    tabUnderline = Color(0xFFF3AA51),
    descLayers = listOf(Color(0xFF51619A) to 1, Color(0xFFA2AAF3) to 1),
    descFill = Color(0xFF7151F3), descText = Color(0xFFFBFBFB), descTextShadow = Color(0xFF303030),
    iconBox = Color(0xFFFBFBFB), iconBoxEdge = Color(0xFF717992),
    backdrop = Color(0xFFEBCB79) to Color(0xFFEBC369),
    pattern = DsPattern.PLATINUM_BAG)

/**
 * Pocket kinds in HGSS tab order. A kind's position in this list is the pocket index kept in
 * HgssBagState, and it selects the hgssBags palette, the HGSS_POCKET_COLORS triple and the pocket
 * art. Example: kind 5 sits at position 1, so it gets the second colour triple.
 */
private val HGSS_POCKETS = listOf(0, 5, 1, 2, 3, 6, 7, 4)

/**
 * Blanked button bitmaps, keyed by their source bitmap and filled by hgssBlankButton.
 */
private val hgssBlankButtons = LockedMap<ImageBitmap, ImageBitmap>()


/**
 * Optional item-name lookup supplied by an enclosing composable. When none is provided,
 * ownItemNames falls back to OwnItemNames.lookup.
 */
val LocalItemNames = staticCompositionLocalOf<((Int) -> String)?> { null }

/** Whether this game's bag draws its list labels in caps. */
private fun capsBagLabels(game: GameKind): Boolean =
    gameItemNames(game) != null || game == GameKind.HEART_AND_SOUL ||
        game == GameKind.ORANGE_ISLANDS ||
        (isGen2(game) && game != GameKind.PRISM && game != GameKind.POLISHED_CRYSTAL)

/** Caps pocket label, indexed by pocketLabel()'s slots
 *  (0 ITEMS, 4 KEY ITEMS, 1 POKé BALLS, 2 TMs & HMs, 3 BERRIES; `null` = every
 *  pocket; -1 = the favorites pocket). */
private fun capsPocketLabel(pocket: Int?): String = when {
    // null stands for the ALL tab. It is checked before the favourites marker and the fixed pocket
    // numbers.
    pocket == null -> tr("ALL")
    pocket == FAVORITES_TAB -> tr("FAVORITES")
    pocket == 0 -> tr("ITEMS")
    pocket == 4 -> tr("KEY ITEMS")
    pocket == 1 -> tr("POKé BALLS")
    pocket == 2 -> tr("TMs & HMs")
    pocket == 3 -> tr("BERRIES")
    else -> tr(pocketLabel(pocket).uppercase())
}

/**
 * Mixed-case pocket label.
 * Indexed by pocketLabel()'s slots (0 Items, 4 Key Items, 1 Poke Balls, 2
 * TMs & HMs, 3 Berries; `null` = every pocket, drawn "All"; -1 = Favorites).
 */
private fun titlePocketLabel(pocket: Int?): String = when {
    // Uses the same slot order as capsPocketLabel. Unknown slots fall back to pocketLabel,
    // translated but not upper-cased.
    pocket == null -> tr("All")
    pocket == FAVORITES_TAB -> tr("Favorites")
    pocket == 0 -> tr("Items")
    pocket == 4 -> tr("Key Items")
    pocket == 1 -> tr("Poke Balls")
    pocket == 2 -> tr("TMs & HMs")
    pocket == 3 -> tr("Berries")
    else -> tr(pocketLabel(pocket))
}

/**
 * Returns the composition's lookup when one is provided, otherwise OwnItemNames.lookup. A null
 * result makes ItemsScreen fall back to the game's item name table and to the counts suffix.
 */
@Composable
internal fun ownItemNames(): ((Int) -> String?)? =
    (LocalItemNames.current ?: OwnItemNames.lookup)


/**
 * Picks the day or night modern base, then tints it to a hue: the game skin's hue first, else the
 * app theme's. With neither hue the base is returned untinted. Example: dark mode with a skin hue
 * gives the key (true, hue, true), so switching back to that skin reuses the cached copy.
 */
private fun modernBag(): BagPalette {
    val base = if (OptionColors.dark) ModernBagNight else ModernBag
    val gameHue = CompanionSkins.gameHue
    val hue = gameHue ?: AppColors.theme.hue ?: return base
    return modernBags.getOrPut(Triple(OptionColors.dark, hue, gameHue != null)) {
        // rehued's last argument is true only when the hue comes from the app theme rather than
        // the game skin.
        fun tint(c: Color) = c.rehued(MODERN_FAMILY, hue, gameHue == null)
        // Only fill, divider, panel, description and icon-box colours are tinted. Text, tab text
        // and underline keep the base values.
        base.copy(
            fill = tint(base.fill), divider = base.divider?.let(::tint),
            panelLayers = base.panelLayers.map { tint(it.first) to it.second },
            descLayers = base.descLayers.map { tint(it.first) to it.second },
            descFill = tint(base.descFill),
            iconBox = tint(base.iconBox), iconBoxEdge = tint(base.iconBoxEdge),
        )
    }
}

/** Bag palette built from a PMD frame palette: the frame rings plus the fill
 *  form the panel layers, and the frame doubles as the description panel. */
private fun pmdBag(p: PmdPalette): BagPalette {
    // The fill is appended to the frame rings as a zero-width last layer, and tabLayerCount is the
    // frame size, so it indexes that fill layer. Example: a three-ring frame gives four
    // panelLayers and tabLayerCount 3. The frame must not be empty, because divider and
    // iconBoxEdge read its last and first entries.
    return BagPalette(
        panelLayers = p.frame + (p.fill to 0),
        tabLayerCount = p.frame.size,
        fill = p.fill,
        divider = p.frame.last().first, // innermost frame colour
        text = p.text,
        textShadow = p.shadow,
        tabText = p.text,
        tabTextShadow = p.shadow,
        tabUnderline = p.name,
        descLayers = p.frame,
        descFill = p.fill,
        descText = p.text, descTextShadow = p.shadow,
        iconBox = p.fill, iconBoxEdge = p.frame[0].first,
        backdrop = null,
        corner = 1,
    )
}

/**
 * True when the game's palette has a backdrop, checked at pocket 0 under the current modern and
 * night settings. ItemsBackdrop draws nothing when it is false.
 */
internal fun hasItemsBackdrop(game: GameKind) = bagPaletteFor(game).backdrop != null

@Composable
fun ItemsBackdrop(game: GameKind, modifier: Modifier = Modifier) {
    // The HGSS state supplies the pocket index that picks the palette. Outside an HGSS bag, pocket
    // 0 is used.
    val hgss = LocalHgssBag.current
    val pal = bagPaletteFor(game, hgss?.pocket ?: 0)
    // backdrop's first colour is the stripe line and its second the background. A palette without
    // a backdrop returns before any drawing, pattern or not.
    val dk = pal.backdrop ?: return
    val bg = dk.second; val line = dk.first
    // Palettes with a DS pattern draw that pattern instead of the canvas below.
    if (pal.pattern != null) {
        DsBackdrop(pal.pattern, modifier)
        return
    }
    // The text metrics supply m.px, the pixel scale used for both the art tiles and the stripes.
    val m = rememberGbaTextMetrics()
    // Re-read the art whenever the art generation changes.
    val artGen = rememberArtGeneration()
    // Only palettes with backdropArt load a bitmap; SoulGoldBag is the only one here. Keying the
    // remember on the art generation makes a reload pick up new art.
    val art = remember(pal.backdropArt, artGen) { pal.backdropArt?.let { GameArt.get(it) } }
    // The scrim strength is applied only over loaded art. The plain stripe backdrop is never
    // dimmed here.
    val scrim = OptionColors.backdropScrim
    // Top of the pane in root coordinates, so the HGSS band can be drawn
    // relative to the screen rather than to the pane.
    val topPx = remember { mutableStateOf(0f) }
    // The band is drawn only for HeartGold/SoulSilver, and only after HgssBagBody has reported a
    // band position.
    val band = hgss?.band?.takeIf { game.isHgss() }
    // shades is the colour triple for the current pocket index. An index past the eight triples
    // gives null, which turns the band off.
    val shades = HGSS_POCKET_COLORS.getOrNull(hgss?.pocket ?: 0)
    // The modifier order sets the drawing order. The scrim wrapper is outermost, so its
    // drawContent paints the art, then the band, and the scrim rect lands over both.
    Canvas(modifier.onGloballyPositioned { topPx.value = it.positionInRoot().y }
        .then(if (scrim > 0f && art != null) Modifier.drawWithContent {
            // Dim the art with the night colour at the scrim strength.
            drawContent(); drawRect(NIGHT.copy(alpha = scrim))
        } else Modifier)
        .then(if (band != null && shades != null) Modifier.drawWithContent {
            // band.first is a root y coordinate; subtracting the pane's own root top turns it into
            // a pane-local y. band.second is the per-unit pixel size.
            drawContent(); drawHgssBand(band.first - topPx.value, band.second, pal, shades)
        } else Modifier)) {
        if (art != null) {
            // Tile the art over the whole pane at the text pixel scale,
            // with nearest filtering.
            val tileW = art.width * m.px; val tileH = art.height * m.px
            // Example: 16-pixel-wide art at m.px 3 becomes 48 px tiles. Each tile starts at a
            // whole multiple of the tile size, and the last row and column may overflow the pane.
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
            // Stripes are two text pixels tall and repeat every four. At m.px 3, each stripe is 6
            // px with 6 px of background between stripes.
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
    // top is pane-local and k is the per-unit pixel size. The fill covers everything above top +
    // 12k, then stripes of 2, 12, 2, 2, 2 and 2 rows follow. Example: k = 3 and top = 40 end the
    // fill at 76 and the stripes 66 px lower, at 142.
    val fillEnd = top + 12 * k
    drawRect(pal.fill, Offset.Zero, Size(size.width, fillEnd))
    var y = fillEnd
    // Each call draws one full-width stripe at the running y and then advances y. The call order
    // below is therefore the top-to-bottom order.
    fun line(color: Color, rows: Int) {
        val h = rows * k
        drawRect(color, Offset(0f, y), Size(size.width, h))
        y += h
    }
    // Indexes 0 to 2 need at least three panelLayers entries. HeartGoldBag and its copies have
    // exactly three.
    line(pal.panelLayers[2].first, 2)
    line(pal.panelLayers[1].first, 12)
    val grey = Color(0xFF8A8A8A)
    // In dark mode the grey stripe is drawn at 60% alpha so it does not glare against the darker
    // palette.
    line(if (OptionColors.dark) grey.copy(alpha = 0.6f) else grey, 2)
    line(pal.panelLayers[0].first, 2)
    // The pocket's dark shade sits above its mid shade at the bottom of the band. The light shade
    // is used only as the hgssBags backdrop.
    line(shades.third, 2)
    line(shades.second, 2)
}

/**
 * Modern view replaces the palette for every game except 3DS titles. Otherwise the light palette
 * is returned unchanged in day mode and for PMD games. In night mode, the night copy is built once
 * per light palette and cached in nightBags.
 */
private fun bagPaletteFor(game: GameKind, hgssPocket: Int = 0): BagPalette {
    if (modernView && !isN3ds(game)) return modernBag()
    val base = lightBagFor(game, hgssPocket)
    if (!OptionColors.dark || game.isPmd) return base
    return nightBags[base] ?: run {
        // Game Boy palettes use turnedRound(0.9f); the others use night() with the current
        // backdrop scrim. The scrim is read only when an entry is first built, because the cache
        // is keyed by the light palette alone.
        val night = if (isGameBoyGame(game)) base.turnedRound(0.9f) else base.night(OptionColors.backdropScrim)
        // If another caller stored a night palette first, the value putIfAbsent returns is used,
        // so both callers get the same instance.
        nightBags.putIfAbsent(base, night) ?: night
    }
}

/**
 * Maps each game to its day palette. FIRERED switches to GhostGreyBag while runningGhostGrey is
 * set, and any game not listed gets FireRedBag.
 */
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
    // CRYSTAL, PRISM, GOLD, SILVER and CRYSTAL_LEGACY all share CrystalBag.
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
    // CERULEUM, RECORDKEEPERS and the hacks listed after them all reuse EmeraldBag.
    GameKind.CERULEUM -> EmeraldBag
    GameKind.RECORDKEEPERS -> EmeraldBag
    GameKind.DREAMSTONE, GameKind.TMT2, GameKind.GLAZED, GameKind.IMPERIUM,
    GameKind.QUETZAL, GameKind.ELITE_REDUX, GameKind.TEAM_ROCKET, GameKind.WISHES -> EmeraldBag
    else -> FireRedBag
}

/**
 * The item bag. Pocket tabs are ALL, FAVORITES (while a bag item is a favourite)
 * and each pocket that has items; HGSS uses its own fixed pocket layout. When
 * [pcItems] is given and [use] supports it, a PC toggle shows the stored PC
 * items instead of the bag. Favourites sort first by default; the sort button
 * cycles through the sort orders.
 */
@Composable
fun ItemsScreen(
    items: List<ItemView>, modifier: Modifier = Modifier,
    use: ItemUse? = null,
    notice: ItemNotice? = null,
    selectedItemId: Int? = null,
    // Extra content for the description bar, given the item and the text colours.
    onItemColor: (@Composable (ItemView, Color, Color) -> Unit)? = null,
    // Text appended to an item's name, keyed by item id.
    counts: Map<Int, String> = emptyMap(),
    party: List<MonView> = emptyList(),
    /** When non-null, a pick for the initially selected item starts with this give flag. */
    pickGive: Boolean? = null,
    /** The PC's stored items; null = no PC toggle. */
    pcItems: List<ItemView>? = null,
    startInPc: Boolean = false,
    openPcMove: Boolean = false
) {
    // The PC toggle needs both a PC list and an ItemUse that reports canPcItems. pcMode also needs
    // the toggle on, so losing either condition shows the bag again without changing showPc.
    val pcAvailable = pcItems != null && use?.canPcItems() == true
    var showPc by remember { mutableStateOf(startInPc) }
    val pcMode = showPc && pcAvailable
    // Everything below reads from this list, either the PC contents or the bag.
    val list = if (pcMode) (pcItems ?: emptyList()) else items
    // The tab is kept in its own State object so pocketFolderTab can write to it. null is the ALL
    // tab.
    val categoryState = remember { mutableStateOf<Int?>(null) }
    var category by categoryState
    var sort by remember { mutableStateOf(ItemSort.DEFAULT) }
    // The initial selection is the first entry whose id equals selectedItemId. This remember has
    // no keys, so later changes to selectedItemId or to the list do not reselect.
    val descState = remember { mutableStateOf(list.firstOrNull { selectedItemId != null && it.itemId == selectedItemId }) }
    var desc by descState
    // The initial row key uses ordinal 0, which is the key viewKeys gives the first entry with
    // that id.
    val selectedIndexState = remember { mutableStateOf(desc?.let { "${it.itemId}#0" }) }
    val selectedIndex by selectedIndexState
    val inputModes = LocalInputModeManager.current
    val selectedRequester = remember { FocusRequester() }
    // Uses the shared HGSS state when an enclosing screen provides one, so ItemsBackdrop sees the
    // same pocket. Otherwise this screen remembers a local state.
    val bag = LocalHgssBag.current ?: remember { HgssBagState() }
    // The palette follows the HGSS pocket index, so changing pockets recolours the whole bag.
    val pal = bagPaletteFor(activeGame, bag.pocket)
    val ownName = ownItemNames()
    // Without the save's own names, fall back to the game's item name table.
    val gameNames = if (ownName != null) null else gameItemNames(activeGame)

    // Each row's name comes from the game table when one is in use, otherwise from the row itself.
    // The counts suffix is appended after a space, and only when the save has no own names. Every
    // row is a new copy; viewSorted reorders these same objects, and startPcMove relies on that
    // identity.
    val view = list.map { v ->
        val base = gameNames?.get(v.itemId) ?: v.name
        val suffix = if (ownName != null) null else counts[v.itemId]
        v.copy(name = suffix?.let { "$base $it" } ?: base)
    }

    val m = rememberGbaTextMetrics()
    val u = m.u
    // Holds an override description together with the row key it was made for. The say helper
    // fills it.
    val descriptionState = remember { mutableStateOf<Pair<String?, String>?>(null) }
    val description by descriptionState
    // The stored text only applies to the row it was made for.
    val copied = description?.takeIf { it.first == selectedIndex }?.second
    // Starts with the notice passed in. Later notices come from item actions, and the host clears
    // the notice when it times out or is tapped.
    val noticeState = remember { mutableStateOf(notice) }
    var shownNotice by noticeState
    val pickState = remember { mutableStateOf<ItemPick?>(null) }
    var pick by pickState
    // A keyless remember runs its block only on the first composition. An initial pick therefore
    // starts at most once, even though the screen recomposes many times.
    remember {
        if (pickGive != null) desc?.let { startPick(use, pickState, selectedIndexState, descriptionState, it, pickGive) }
        true
    }

    // Pocket tabs follow the active pocket order, trimmed to the pockets that have items.
    val pockets = activePocketOrder
    // Pockets holding at least one bag item, in the active pocket order; always empty in PC mode.
    // It tests items, not the filtered view.
    val presentPockets = if (pcMode) emptyList() else pockets.filter { p -> items.any { it.pocket == p } }
    val favorites = FavoriteItems.ids
    // Favourites count only in bag mode. In PC mode the favourites tab never appears.
    val hasFav = !pcMode && items.any { it.itemId in favorites }
    // Leaves the favourites tab when the last favourite disappears. The effect restarts whenever
    // hasFav changes.
    LaunchedEffect(hasFav) { if (!hasFav && category == FAVORITES_TAB) category = null }
    // Outside HGSS, a null category or an unavailable favourites tab gives activeTab null, the ALL
    // tab; in HGSS both give pocket 0. HGSS shows its eight fixed pockets plus FAVORITES.
    // Elsewhere the tabs are ALL, FAVORITES if there are any, and pocket tabs only when two or
    // more pockets hold items. Example: a bag whose items all sit in pocket 0 shows just ALL.
    val hgss = activeGame.isHgss()
    // HGSS always has a pocket selected; elsewhere null is the ALL tab.
    val activeTab = (category ?: 0.takeIf { hgss })?.takeUnless { it == FAVORITES_TAB && !hasFav } ?: 0.takeIf { hgss }
    // -1 is the FAVORITES tab.
    val tabs: List<Int?> = if (hgss) HGSS_POCKETS + listOfNotNull(FAVORITES_TAB.takeIf { hasFav })
    else listOf<Int?>(null) + listOfNotNull(FAVORITES_TAB.takeIf { hasFav }) + (presentPockets.takeIf { it.size > 1 } ?: emptyList())
    val caps = capsBagLabels(activeGame)
    // In PC mode there is a single PC label. Outside HGSS, tabs is then just [null], because
    // presentPockets is empty and hasFav is false, so labels and tabs stay the same length.
    val labels = if (pcMode) listOf(tr("PC"))
    else tabs.map { if (caps) capsPocketLabel(it) else titlePocketLabel(it) }
    val fmt: (ItemSort) -> String = { s -> tr(s.label).let { if (caps) it.uppercase() else it } }
    // PC mode ignores the tab and shows the whole list.
    val shownView = when (if (pcMode) null else activeTab) {
        null -> view
        FAVORITES_TAB -> view.filter { it.itemId in favorites }
        else -> view.filter { it.pocket == activeTab }
    }
    // DEFAULT is a stable sort on a Boolean, so favourites (false) come first and each group keeps
    // the source order. COUNT puts larger quantities first and breaks ties by name. TYPE ranks by
    // position in the pocket order, sends unknown pockets last, then sorts by name.
    val viewSorted = when (sort) {
        // Favourites first, otherwise the source order.
        ItemSort.DEFAULT -> shownView.sortedBy { it.itemId !in favorites }
        ItemSort.NAME -> shownView.sortedBy { it.name }
        ItemSort.COUNT -> shownView.sortedWith(compareByDescending<ItemView> { it.quantity }.thenBy { it.name })
        ItemSort.TYPE -> shownView.sortedWith(
            compareBy<ItemView> { pockets.indexOf(it.pocket).let { i -> if (i < 0) Int.MAX_VALUE else i } }.thenBy { it.name })
    }

    val family = pixelFontFamily()
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val scaleX = gameFontScaleX(m)
    // The tab column fits the widest pocket label and the widest sort label.
    val tabWidth = remember(labels, caps, m, family, scaleX) {
        val style = gbaTextStyle(family, m, scaleX)
        val labelWidth = labels.maxOf { measurer.measure(it, style).size.width }
        val sortWidth = ItemSort.entries.maxOf { measurer.measure(fmt(it), style).size.width }
        maxOf(with(density) { labelWidth.toDp() } + 20 * u, with(density) { sortWidth.toDp() } + 31 * u)
    }
    // frame is panelFrame scaled by u. It pads the list panel and also widens the tab column, so
    // the tabs overlap the panel edge by that amount.
    val frame = pal.panelFrame * u
    // Repeated item ids get an ordinal so row keys stay unique.
    val viewKeys = remember(viewSorted) {
        // Example: ids 5, 5 and 7 give the keys 5#0, 5#1 and 7#0. Ordinals follow the sorted
        // order, so a sort change can change which duplicate gets ordinal 0.
        val seen = HashMap<Int, Int>()
        viewSorted.map { iv ->
            val c = seen.getOrDefault(iv.itemId, 0); seen[iv.itemId] = c + 1; "${iv.itemId}#$c"
        }
    }

    val lazyListState = rememberLazyListState()
    // Measured height of the description bar, written by its onSizeChanged. It stays 0 until the
    // bar has been laid out.
    var descHeight by remember { mutableStateOf(0.dp) }
    // Scroll the selected row into view once the list has been laid out.
    LaunchedEffect(desc, favorites) {
        // Keyed by desc and favorites, so it runs on a new selection and when favourites reorder
        // the DEFAULT sort. A key that is not in the list stops the effect.
        val index = viewKeys.indexOf(selectedIndex)
        if (index < 0) return@LaunchedEffect
        // Waiting two frames lets layoutInfo reflect the list after the change. The scroll is
        // skipped when the row is already fully visible above the viewport end.
        withFrameNanos { }
        withFrameNanos { }
        val visible = lazyListState.layoutInfo.visibleItemsInfo
        val end = lazyListState.layoutInfo.viewportEndOffset
        if (visible.any { it.index == index && it.offset + it.size <= end }) return@LaunchedEffect
        lazyListState.animateScrollToItem(index)
    }
    // Any sort change, and the first composition, return the list to its top.
    LaunchedEffect(sort) { lazyListState.scrollToItem(0) }

    // Pending deposit/withdraw.
    val pcAskState = remember { mutableStateOf<PcItemAsk?>(null) }
    var pcAsk by pcAskState
    // Runs once, on the first composition, when the caller asks to open the PC move dialog
    // directly. pcMode is passed as the withdraw flag.
    remember {
        if (openPcMove) startPcMove(
            viewKeys, view, selectedIndexState, viewSorted, list, pcAskState, use, descState, descriptionState,
            noticeState, pcMode
        )
        true
    }

    // While a pick is pending, the party picker replaces the whole bag. The function returns
    // before the Box, so no notice host, dialog or description bar is composed.
    val current = pick
    if (current != null) {
        val name = gameNames?.get(current.item.itemId) ?: current.item.name
        // The move-choice and PP flags apply only when the item is used, never when it is given.
        // The picker's cancel clears the pick, and a chosen target goes to onPartyTarget.
        ItemPartyPicker(
            current, party, m, modifier, name,
            !current.give && use?.picksMove(current.item.itemId) == true,
            !current.give && use?.boostsPp(current.item.itemId) == true,
            { pick = null },
            { target, slot ->
                onPartyTarget(use, party, current, pickState, selectedIndexState, descriptionState, noticeState, target, slot)
            }
        )
        return
    }

    Box(modifier) {
        if (hgss) {
            // onPocketSelected sets the tab and closes any open item. The selection key reaches
            // the grid only while an item is open. The bottom spacing leaves room for the
            // description bar plus 2u.
            HgssBagBody(
                tabs, activeTab, { c -> category = c; desc = null }, viewSorted, viewKeys,
                tr(if (items.isEmpty()) "No items" else "No items in this pocket"),
                selectedIndex.takeIf { desc != null }, favorites,
                { id -> !pcMode && use != null && use.marked(id) },
                pal, m, fmt(sort), { sort = ItemSort.entries[(sort.ordinal + 1) % ItemSort.entries.size] },
                use?.takeIf { it.canPc() }?.let { pcUse -> { onOpenPcFromFolder(pcUse, noticeState) } },
                if (desc != null) descHeight + 2 * u else 0.dp,
                bag
            ) { item, key ->
                onItemFocus(inputModes, this@Box, descState, selectedIndexState, selectedRequester, item, key)
            }
        } else {
            // The list starts at tabWidth, while the tab column is tabWidth + frame wide, so the
            // tabs overlap the panel by frame.
            Column(Modifier.fillMaxSize().padding(start = tabWidth)) {
                Box(
                    Modifier.fillMaxWidth().weight(1f)
                        .drawBehind {
                            // Layer widths are converted from units to pixels at draw time, and
                            // the corner radius is corner units.
                            drawLayeredBox(inPx(pal.panelLayers, u.toPx()), pal.fill, pal.corner * u.toPx())
                        }
                        .padding(frame + 3 * u)
                ) {
                    // The empty text tells apart an empty PC, an empty bag and an empty tab.
                    if (list.isNotEmpty() && viewSorted.isNotEmpty()) {
                        Column(Modifier.fillMaxSize()) {
                            LazyColumn(Modifier.fillMaxWidth().weight(1f), state = lazyListState) {
                                itemsList(
                                    viewSorted, viewKeys, pcMode, favorites, use, pal, m, inputModes, descState,
                                    selectedIndexState, selectedRequester
                                )
                            }
                            // The legend appears only when at least one shown row is marked by the
                            // ItemUse.
                            if (use != null && !pcMode && viewSorted.any { use.marked(it.itemId) }) MarkLegend(pal)
                        }
                    } else GbaText(
                        if (pcMode) tr("No items in the PC") else if (items.isEmpty()) tr("No items") else tr("No items in this pocket"),
                        pal.text, pal.textShadow, m, Modifier.padding(start = 8 * u, top = u * 2)
                    )
                }
                // Keep the list clear of the description bar.
                if (desc != null) Spacer(Modifier.height(descHeight + u * 2))
            }
            Column(Modifier.width(tabWidth + frame).fillMaxHeight()) {
                // pocketFolderTab receives tabWidth as the tab's reserve, frame as FolderTab's
                // offset and u as the gap, so 2u of space follows each tab.
                val pocketTab: @Composable (Int) -> Unit = { index ->
                    pocketFolderTab(labels, pal, m, activeTab, tabs, tabWidth, frame, u, categoryState, descState, index)
                }
                // The first tab stays fixed; the rest scroll.
                if (tabs.isNotEmpty()) pocketTab(0)
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    for (i in 1 until tabs.size) pocketTab(i)
                }
                Column(Modifier.padding(top = u * 2), verticalArrangement = Arrangement.spacedBy(u * 4)) {
                    // With a PC list, the button switches between bag and PC. Otherwise, if the
                    // ItemUse can open the in-game PC, the button opens it instead.
                    if (pcAvailable) {
                        PcButton(
                            pal, m, tabWidth - u * 4, NewFeatures.badge("pc_items"),
                            tr(if (pcMode) "BAG" else "PC"), false
                        ) {
                            // Switching views clears the selection and the tab, because row keys
                            // and pockets from one list mean nothing in the other.
                            showPc = !pcMode
                            desc = null
                            category = null
                        }
                    } else if (use != null && use.canPc()) {
                        PcButton(pal, m, tabWidth - u * 4, use.actionBadge) { onOpenPcFromUse(use, noticeState) }
                    }
                    SortButton(fmt(sort), pal, m, tabWidth - u * 4) {
                        // Sorts cycle through ItemSort.entries and wrap to the first after the
                        // last.
                        sort = ItemSort.entries[(sort.ordinal + 1) % ItemSort.entries.size]
                    }
                }
            }
        }

        ItemNoticeHost(
            shownNotice,
            m,
            Modifier.align(Alignment.TopCenter).padding(start = u * 8, top = u * 6, end = u * 8)
        ) { shownNotice = null }

        // The amount starts at the full stack and is created anew for each ask. The slider runs
        // from 1 to the stack's quantity in steps of 1.
        pcAsk?.let { ask: PcItemAsk ->
            val amountState = remember(ask) { mutableStateOf(ask.item.quantity) }
            var amount by amountState
            OptionSliderPopup(
                tr(if (ask.withdraw) "WITHDRAW" else "DEPOSIT"),
                "×$amount",
                SettingSlider(amount, 1..ask.item.quantity, 1) { amount = it },
                m,
                { pcAsk = null },
                {
                    onConfirmPcAsk(
                        ask, pcAskState, amountState, use, descState, selectedIndexState, descriptionState, noticeState
                    )
                }
            )
        }

        // While an item is open, back closes it instead of leaving the screen.
        desc?.let { item ->
            CompanionBackHandler { desc = null }
            val isFavorite = item.itemId in favorites
            // Favouriting is offered only for bag entries, never for PC entries.
            val onFavorite: (() -> Unit)? = if (pcMode) null else {
                { FavoriteItems.toggle(item.itemId) }
            }
            val badge = use?.useBadge(item.itemId)
            // USE and GIVE need bag mode, the ItemUse's permission and an entry with the same id
            // still in the bag. A stale selection therefore shows no action buttons.
            val onUse: (() -> Unit)? = use
                ?.takeIf { !pcMode && it.canUse(item.itemId) && items.any { v -> v.itemId == item.itemId } }
                ?.let { user ->
                    { onUseItem(item, user, use, pickState, selectedIndexState, descriptionState, noticeState) }
                }
            val onGive: (() -> Unit)? = use
                ?.takeIf { !pcMode && it.canGive(item.itemId) && items.any { v -> v.itemId == item.itemId } }
                ?.let { { onGiveItem(item, use, pickState, selectedIndexState, descriptionState) } }
            // WITHDRAW in PC mode. DEPOSIT in bag mode, only for pockets the ItemUse accepts. No
            // PC action without a PC list.
            val pcAction: Pair<String, () -> Unit>? = when {
                !pcAvailable -> null
                pcMode -> tr("WITHDRAW") to {
                    startPcMove(
                        viewKeys, view, selectedIndexState, viewSorted, list, pcAskState, use, descState,
                        descriptionState, noticeState, true
                    )
                }
                use?.depositsPcItem(item.pocket) == true -> tr("DEPOSIT") to {
                    startPcMove(
                        viewKeys, view, selectedIndexState, viewSorted, list, pcAskState, use, descState,
                        descriptionState, noticeState, false
                    )
                }
                else -> null
            }
            // The bar's measured height drives the spacer under the list and the HGSS bottom
            // spacing. selectedRequester is attached to the bar's first action button.
            ItemDescriptionBar(
                item, pal, m, { desc = null },
                Modifier.align(Alignment.BottomCenter).onSizeChanged { descHeight = with(density) { it.height.toDp() } },
                isFavorite, onFavorite, copied, badge, onUse, onGive, pcAction, onItemColor, selectedRequester
            )
        }
    }
}

/** Accessors for the screen's hoisted state cells. */
private fun readFlag(state: MutableState<Boolean>) = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readIndex(state: MutableState<Int?>) = state.value

private fun readSort(state: MutableState<ItemSort>) = state.value

internal fun readSelectedItem(state: MutableState<ItemView?>) = state.value

internal fun readSelectedKey(state: MutableState<String?>) = state.value

private fun readMessage(state: MutableState<Pair<String?, String>?>) = state.value

/**
 * Each message carries the row key that was current when it was set. ItemsScreen shows the text
 * only while that row is still selected, so moving to another row hides it.
 */
private fun say(
    selectedKey: MutableState<String?>,
    message: MutableState<Pair<String?, String>?>,
    text: String,
) { setMessage(message, readSelectedKey(selectedKey) to text) }

private fun readNotice(state: MutableState<ItemNotice?>) = state.value

/**
 * IN_GAME outcomes skip the bar message. USED, GIVEN and IN_GAME raise a notice with the item's
 * icon. Any other result only sets the bar message, so a refusal appears in the bar with no
 * notice.
 */
private fun report(
    selectedKey: MutableState<String?>,
    message: MutableState<Pair<String?, String>?>,
    notice: MutableState<ItemNotice?>,
    out: ItemUseOutcome, itemId: Int, text: String,
) {
    if (out.result != ItemUseResult.IN_GAME) say(selectedKey, message, text)
    val landed = out.result == ItemUseResult.USED || out.result == ItemUseResult.GIVEN ||
        out.result == ItemUseResult.IN_GAME
    if (landed) setNotice(notice, ItemNotice(itemId, text))
}

private fun readPick(state: MutableState<ItemPick?>) = state.value

private fun setMessage(state: MutableState<Pair<String?, String>?>, value: Pair<String?, String>?) { state.value = value }

private fun setNotice(state: MutableState<ItemNotice?>, value: ItemNotice?) { state.value = value }

private fun setPick(state: MutableState<ItemPick?>, value: ItemPick?) { state.value = value }

private fun setSelectedItem(state: MutableState<ItemView?>, value: ItemView?) { state.value = value }

private fun setSelectedKey(state: MutableState<String?>, value: String?) { state.value = value }

private fun setSelectedIndex(state: MutableState<Int?>, value: Int?) { state.value = value }

private fun setPcAsk(state: MutableState<PcItemAsk?>, value: PcItemAsk?) { state.value = value }

/**
 * Asks the ItemUse for targets through a callback. A USED outcome opens the party picker with
 * those targets and the move. Any other result becomes a bar message built from the result alone.
 * A null ItemUse does nothing.
 */
private fun startPick(
    itemUse: ItemUse?, selectedPick: MutableState<ItemPick?>, selectedKey: MutableState<String?>,
    message: MutableState<Pair<String?, String>?>, s: ItemView, give: Boolean,
) {
    itemUse?.targets(s.itemId, give) { outcome ->
        if (outcome.result == ItemUseResult.USED) {
            setPick(selectedPick, ItemPick(s, give, outcome.targets, outcome.move))
        } else {
            say(selectedKey, message, itemUseMessage(ItemUseOutcome(outcome.result)))
        }
    }
}

private fun readDp(widthState: MutableState<Dp>) = widthState.value.value

private fun writeDp(widthState: MutableState<Dp>, dp: Float) {
    widthState.value = Dp(dp)
}

private fun readPcAsk(state: MutableState<PcItemAsk?>) = state.value

/**
 * Runs the move through the ItemUse and reports the result. On MOVED the selection closes;
 * otherwise the text becomes the bar message. Either way a notice with the item icon is set, and
 * its ok flag is true only for MOVED.
 */
private fun runPcMove(
    itemUse: ItemUse?,
    selectedItem: MutableState<ItemView?>,
    selectedKey: MutableState<String?>,
    message: MutableState<Pair<String?, String>?>,
    notice: MutableState<ItemNotice?>,
    move: PcItemAsk, quantity: Int,
) {
    // Without an ItemUse nothing happens and no message is set.
    val use = itemUse ?: return
    val withdraw = move.withdraw
    val item = move.item
    val itemName = bagItemName(item.itemId)
    val withdrawn = move.stack
    val onPcItem: (PcItemResult) -> Unit = lambda@{ result ->
        val text = pcItemMessage(result, withdraw, itemName, quantity)
        if (result == PcItemResult.MOVED) setSelectedItem(selectedItem, null) else say(selectedKey, message, text)
        // The outcome also shows as a notice over the item's tile.
        setNotice(notice, ItemNotice(move.item.itemId, text, result == PcItemResult.MOVED))
    }
    if (withdraw) use.withdrawPcItem(item.itemId, quantity, withdrawn, onPcItem)
    else use.depositPcItem(item.itemId, quantity, item.pocket, withdrawn, onPcItem)
}

/** Moves the selected bag entry to or from the PC: a stack outside pocket 4 asks for a
 *  quantity first, anything else moves one item outright. */
private fun startPcMove(
    filteredKeys: List<String>,
    filteredIndices: List<ItemView>,
    selectedKey: MutableState<String?>,
    itemSlots: List<ItemView>,
    bag: List<ItemView>,
    pcAsk: MutableState<PcItemAsk?>,
    itemUse: ItemUse?,
    selectedItem: MutableState<ItemView?>,
    message: MutableState<Pair<String?, String>?>,
    notice: MutableState<ItemNotice?>,
    withdraw: Boolean,
) {
    // The selected key gives a row in sorted order. That row's object is then found by identity in
    // view, whose indexes match the raw list because view is list.map. Example: a bag holds a
    // Potion stack, an Antidote, then another Potion stack in the same pocket. Selecting the
    // second Potion gives bagIndex 2 and movedSoFar 1. Withdrawals count matching ids in any
    // pocket.
    val i = filteredKeys.indexOf(selectedKey.value).takeIf { it >= 0 } ?: return
    val item = itemSlots[i] ?: return
    val bagIndex = filteredIndices.indexOfFirst { it === item }.takeIf { it >= 0 } ?: return
    val movedSoFar = (0 until bagIndex).count {
        bag[it].itemId == item.itemId && (withdraw || bag[it].pocket == item.pocket)
    }
    val ask = PcItemAsk(item, withdraw, movedSoFar)
    // Stacks above one outside pocket 4 open the amount dialog. Pocket 4 entries and single items
    // move one at once.
    if (item.quantity > 1 && item.pocket != 4) {
        setPcAsk(pcAsk, ask)
    } else runPcMove(itemUse, selectedItem, selectedKey, message, notice, ask, 1)
}

/**
 * The target's name falls back to an empty string when the slot is outside the party list. The
 * picker closes when the result arrives, or at once without an ItemUse. A give and a use call
 * different ItemUse methods, and only the use takes the quantity.
 */
private fun onPartyTarget(
    itemUse: ItemUse?, party: List<MonView>, pending: ItemPick,
    selectedPick: MutableState<ItemPick?>, selectedKey: MutableState<String?>,
    message: MutableState<Pair<String?, String>?>, notice: MutableState<ItemNotice?>,
    slot: PartyTarget, quantity: Int,
) {
    val name = party.getOrNull(slot.slot)?.name ?: ""
    val onItemUsed: (ItemUseOutcome) -> Unit = { outcome ->
        setPick(selectedPick, null)
        report(selectedKey, message, notice, outcome, pending.item.itemId, itemUseMessage(outcome, name, bagItemName(pending.item.itemId), slot.heldItem))
    }
    when {
        itemUse == null -> setPick(selectedPick, null)
        pending.give -> itemUse.give(pending.item.itemId, slot, onItemUsed)
        else -> itemUse.useOn(pending.item.itemId, slot, quantity, onItemUsed)
    }
}

/** Opens the PC; only a failure is surfaced, as a notice. */
private fun onOpenPcFromUse(itemUse: ItemUse, notice: MutableState<ItemNotice?>) {
    // itemId 0 tells ItemNoticeWindow to show no item icon, and ok false hides the check mark.
    itemUse.openPc { out ->
        if (out.result != ItemUseResult.USED) setNotice(notice, ItemNotice(0, itemUseMessage(out), false))
    }
}

/** Selects a bag entry; reaching the already open entry again moves focus away in keyboard
 *  mode or closes it otherwise. */
private fun onItemFocus(
    inputModeManager: InputModeManager,
    listState: BoxScope?,
    selectedItem: MutableState<ItemView?>,
    selectedKey: MutableState<String?>,
    deselectIcon: FocusRequester,
    it: ItemView, key: String,
) {
    if (readSelectedItem(selectedItem) != null && key == readSelectedKey(selectedKey)) {
        if (inputModeManager.inputMode == InputMode.Keyboard) {
            // runCatching absorbs the exception requestFocus throws when the requester is not
            // attached. In keyboard mode this moves focus to the description bar's first action.
            runCatching { deselectIcon.requestFocus() }
        } else {
            when {
                else -> setSelectedItem(selectedItem, null)
            }
        }
        return
    }
    // A new row stores both the item and its key. Both must match for a row to count as selected,
    // because duplicates share an item id.
    setSelectedItem(selectedItem, it)
    setSelectedKey(selectedKey, key)
}

/** The bag list rows, each keyed by its entry's selection key. */
private fun LazyListScope.itemsList(
    items: List<ItemView>,
    keys: List<String>,
    showHeaders: Boolean,
    matching: Set<Int>,
    itemUse: ItemUse?,
    bagPalette: BagPalette,
    text: GbaTextMetrics,
    inputModeManager: InputModeManager,
    selectedItem: MutableState<ItemView?>,
    selectedKey: MutableState<String?>,
    deselectIcon: FocusRequester,
) {
    // Rows are keyed by the precomputed keys, so each row keeps its state when the list is
    // re-sorted. With nothing selected, the first row is marked highlighted, which ItemRow passes
    // to focusStart.
    itemsIndexed(
        items,
        key = { i, _ -> keys[i] },
    ) { position, item ->
        val key = keys[position]
        // The PC list (showHeaders) shows no favourites or marks; focus selects only in keyboard mode.
        ItemRow(
            item, bagPalette, text,
            selected = readSelectedItem(selectedItem) != null && key == readSelectedKey(selectedKey),
            favorite = !showHeaders && item.itemId in matching,
            hasAction = !showHeaders && itemUse != null && itemUse.marked(item.itemId),
            onFocus = {
                if (inputModeManager.inputMode == InputMode.Keyboard) {
                    setSelectedItem(selectedItem, item); setSelectedKey(selectedKey, key)
                }
            },
            highlighted = readSelectedItem(selectedItem) == null && position == 0,
        ) { onItemFocus(inputModeManager, null, selectedItem, selectedKey, deselectIcon, item, key) }
    }
}

/** One pocket tab of the folder strip, followed by its gap; a tap selects the pocket and
 *  clears the selected item. */
@Composable
private fun pocketFolderTab(
    labels: List<String>,
    bagPalette: BagPalette,
    text: GbaTextMetrics,
    pocket: Int?,
    pockets: List<Int?>,
    tabWidth: Dp,
    tabHeight: Dp,
    gap: Dp,
    selectedIndex: MutableState<Int?>,
    selectedItem: MutableState<ItemView?>,
    index: Int,
) {
    // The click handler is remembered per tab list and index. It writes the tab's value from
    // pockets, not its label, and closes any open item.
    val onClick = remember(pockets, index) {
        {
            setSelectedIndex(selectedIndex, pockets[index])
            setSelectedItem(selectedItem, null)
        }
    }
    // Only the first tab is drawn squared to the bar. A tab is selected when the active tab equals
    // this tab's value.
    FolderTab(labels[index], bagPalette, text, pocket == pockets[index], index == 0, tabWidth, tabHeight, onClick)
    Spacer(Modifier.height(2 * gap))
}

/** Opens the PC from the folder strip; only a failure is surfaced, as a notice. */
private fun onOpenPcFromFolder(itemUse: ItemUse, notice: MutableState<ItemNotice?>) {
    itemUse.openPc { out ->
        if (out.result != ItemUseResult.USED) {
            setNotice(notice, ItemNotice(0, itemUseMessage(out), false))
        }
    }
}

/** The quantity chosen in the PC move dialog. */
private fun readPocketIndex(state: MutableState<Int>) = state.value

private fun writePocketIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun onConfirmPcAsk(
    move: PcItemAsk,
    pcAsk: MutableState<PcItemAsk?>,
    pcPocket: MutableState<Int>,
    itemUse: ItemUse?,
    selectedItem: MutableState<ItemView?>,
    selectedKey: MutableState<String?>,
    message: MutableState<Pair<String?, String>?>,
    notice: MutableState<ItemNotice?>,
) {
    // The dialog state is cleared first. The move then runs with the amount read from the slider
    // state.
    setPcAsk(pcAsk, null)
    runPcMove(itemUse, selectedItem, selectedKey, message, notice, move, readPocketIndex(pcPocket))
}

private fun onUseItem(
    it: ItemView,
    itemUse: ItemUse,
    pickUse: ItemUse?,
    selectedPick: MutableState<ItemPick?>,
    selectedKey: MutableState<String?>,
    message: MutableState<Pair<String?, String>?>,
    notice: MutableState<ItemNotice?>,
) {
    // Items that need a party member go through startPick with give false. All others are used at
    // once and reported with a message built from the outcome.
    if (itemUse.picksMon(it.itemId)) {
        startPick(
            itemUse = pickUse,
            selectedPick = selectedPick,
            selectedKey = selectedKey,
            message = message,
            s = it,
            give = false,
        )
    } else {
        itemUse.use(it.itemId) { out ->
            report(
                selectedKey = selectedKey,
                message = message,
                notice = notice,
                out = out,
                itemId = it.itemId,
                text = itemUseMessage(out),
            )
        }
    }
}

/**
 * GIVE always opens a party pick with the give flag set.
 */
private fun onGiveItem(
    it: ItemView,
    itemUse: ItemUse?,
    selectedPick: MutableState<ItemPick?>,
    selectedKey: MutableState<String?>,
    message: MutableState<Pair<String?, String>?>,
) = startPick(
    itemUse = itemUse,
    selectedPick = selectedPick,
    selectedKey = selectedKey,
    message = message,
    s = it,
    give = true,
)

/**
 * A fixed item id for each HGSS pocket kind 0 to 7. It is used only for the fallback icon when no
 * button art loads. Any other value, such as the favourites tab, gives null.
 */
private fun hgssPocketItem(pocketKind: Int?): Int? = when (pocketKind) {
    0 -> 92
    1 -> 4
    2 -> 328
    3 -> 155
    4 -> 450
    5 -> 17
    6 -> 137
    7 -> 57
    else -> null
}

/** HeartGold pocket art, reloaded whenever the art generation changes. */
@Composable
private fun hgssPocketArt(pocketKind: Int, hgss: Boolean): ImageBitmap? {
    // Keyed by pocket position, selection and art generation, so switching pockets, toggling
    // selection or reloading art fetches a new bitmap. The result is null when GameArt has none.
    val epoch = rememberArtGeneration()
    return remember(pocketKind, hgss, epoch) {
        GameArt.get("${NdsArt.heartGoldPocket(pocketKind, hgss)}.png")
    }
}

/** The button art with its inner area blanked; each source is walked once and memoised. */
private fun hgssBlankButton(src: ImageBitmap): ImageBitmap {
    // Example with a 24-pixel-wide button: rows 3 to height - 4 get columns 3 to 20 set to that
    // row's pixel at column 3. A bitmap 6 pixels or smaller on either side comes back as a plain
    // copy.
    hgssBlankButtons[src]?.let { return it }
    val w = src.width
    val px = IntArray(w * src.height)
    src.readPixels(px, 0, 0, w, src.height)
    // Fill every row inside a 3-pixel border with that row's own colour at x = 3.
    for (y in 3 until src.height - 3) {
        val fill = px[y * w + 3]
        for (x in 3 until w - 3) px[y * w + x] = fill
    }
    return imageBitmapOf(px, w, src.height).also {
        // When another call stored a result first, that result is returned and the new bitmap is
        // dropped.
        hgssBlankButtons.putIfAbsent(src, it)?.let { raced -> return raced }
    }
}

/** HGSS bag body: the row of pocket buttons and the gap below it. All geometry is derived from a whole-number cell
 *  scale computed from the available width, and every [Image] uses `FilterQuality.None`. */
@Composable
private fun BoxWithConstraintsScope.hgssBagBodyContent(
    density: Density, list: List<Int?>, state: HgssBagState, selected: Int?, onPick: (Int?) -> Unit, f: Dp,
    palette: BagPalette, metrics: GbaTextMetrics,
) {
    // The cell scale is the available width in px, divided by the larger of the pocket count and
    // 8, divided by 26, floored and kept at least 1. Example: 1080 px and 9 pockets give about
    // 4.6, so a scale of 4, 96 px cells and h = 4. h then sizes the paddings and the 14h gap
    // below.
    val cellScale = maxOf(1, (with(density) { maxWidth.toPx() } / maxOf(list.size, 8) / 26).toInt())
    val cell = cellScale * 24   // one pocket button cell, in px
    val h = cell / 24f
    // The pocket row reports its root top and h to the bag state. ItemsBackdrop uses that pair as
    // its band, so the stripes stay aligned under the buttons wherever the pane sits.
    Column {
        // pocket row: one button per pocket, spaced across the full width; its position is reported to the bag state
        Row(
            Modifier.fillMaxWidth().padding(start = with(density) { (h * 3).toDp() },
                top = with(density) { (h * 4).toDp() }, end = with(density) { (h * 3).toDp() })
                .onGloballyPositioned { band -> state.setBand(band.positionInRoot().y to h) },
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically,
        ) {
            list.forEach { id ->
                val isSel = selected == id
                val interaction = remember { MutableInteractionSource() }
                val focused by interaction.collectIsFocusedAsState()
                // pi is the pocket's position in HGSS_POCKETS. Ids outside that list, such as the
                // favourites tab, borrow position 0's art, blanked through hgssBlankButton.
                val pi = HGSS_POCKETS.indexOf(id)
                val art = hgssPocketArt(if (pi >= 0) pi else 0, isSel)
                val m = Modifier.size(with(density) { cell.toDp() })
                    .gbaFocusRing(focused, PixelRoundedShape(with(density) { (cell / 6f).toDp() }))
                    .soundClickable(interaction, null, onClick = { onPick(id) })
                    .semantics { contentDescription = titlePocketLabel(id) }
                Box(m, contentAlignment = Alignment.Center) {
                    if (art != null) {
                        Image(if (pi >= 0) art else hgssBlankButton(art), null, Modifier.fillMaxSize(),
                            filterQuality = FilterQuality.None)
                    } else {
                        // no art available — a stroked round-rect button in the tab accent (selected) / chrome (idle)
                        Box(Modifier.fillMaxSize().drawBehind {
                            // f is the text unit, so the fallback button has a 2-unit edge and
                            // corner radii of 4 and 3 units.
                            val pxSize = f.toPx()
                            val edge = if (isSel) palette.tabUnderline else palette.panelLayers[0].first
                            drawPixelRoundRect(edge, radius = 4 * pxSize)
                            val fill = if (isSel) palette.fill else palette.panelLayers.last().first
                            drawPixelRoundRect(fill, Offset(2 * pxSize, 2 * pxSize),
                                Size(size.width - 4 * pxSize, size.height - 4 * pxSize), 3 * pxSize)
                        })
                    }
                    // The star is cellScale * 360 / 24 / 10 px in integer arithmetic, at least 1.
                    // A scale of 4 gives 6 px.
                    if (id == FAVORITES_TAB) {
                        // Favourites pocket: a star icon
                        val starSize = with(density) { maxOf(1, cellScale * 360 / 24 / 10).toDp() }
                        ShadowedPixelIcon(PixelIcons.star, OptionColors.favorite, palette.textShadow, metrics,
                            pixelSize = starSize)
                    } else if (art == null) {
                        // no button art — show the pocket's item icon instead
                        hgssPocketItem(id)?.let { pid ->
                            ItemIcon(spriteAsset("items", pid), with(density) { cell.toDp() } * 5 / 6f)
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(with(density) { (h * 14).toDp() }))
    }
}

// Grid cell drawing a single bag entry of the HG/SS bag.
@Composable
private fun hgssBagItem(hgssGroup: List<ItemView>, bagPockets: List<String>, palette: BagPalette, gbaMetrics: GbaTextMetrics, iconMetrics: GbaTextMetrics, origin: String?, selected: Set<Int>, hgssActionMask: (Int) -> Boolean, onApply: (ItemView, String) -> Unit, itemsIn: LazyGridItemScope, index: Int) {
                        // bagPockets holds the row keys, so comparing a key with origin, the open
                        // row's key, marks the open card. selected holds favourite ids. With
                        // nothing open, the first card is flagged as focused.
                        val i = hgssGroup[index]
                        val pocket = bagPockets[index]
                        val isE = pocket == origin
                        val isT = i.itemId in selected
                        val mask = hgssActionMask(i.itemId)
                        HgssItemCard(i, palette, gbaMetrics, iconMetrics, isE, isT, mask, origin == null && index == 0, { onApply(i, pocket) })
                    }

// Maps an item id to its machine move name, whether it is an HM, and the TM/HM number.
private fun hgssMachine(itemId: Int): Triple<String, Boolean, Int>? {
    // When originHeartGold is set, machine data comes from OriginHeartGold instead of the fixed
    // range below.
    if (originHeartGold) {
        return OriginHeartGold.machine(itemId)?.let { (moveId, isHm, number) ->
            Triple(lookupMove(moveId).name, isHm, number)
        }
    }
    // Example: item 328 is index 0, TM 1. Item 420 is index 92, the first HM, numbered 420 - 419 =
    // 1. Ids before 328 or past the table return null.
    val index = itemId - 328
    if (index >= 0 && index < tmMovesHeartGold.size) {
        // The first 92 slots from item 328 are TMs; the slots after them are HMs.
        val isHm = index >= 92
        return Triple(lookupMove(tmMovesHeartGold[index]).name, isHm, if (isHm) itemId - 419 else itemId - 327)
    }
    return null
}

private val HM_TAG = Color(0xFFDFE0DB)
private val HM_TAG_SHADOW = Color(0xFF4A4C4A)

@Composable
private fun HgssItemCard(view: ItemView, palette: BagPalette, metrics: GbaTextMetrics, iconMetrics: GbaTextMetrics, selected: Boolean, favorite: Boolean, showAction: Boolean, focused: Boolean, onClick: () -> Unit) {
    val unit = metrics.u
    val heightMetrics = rememberGbaTextMetrics()
    val fontPx = with(LocalDensity.current) { heightMetrics.fontPixel.toDp() }
    val iconFontPx = with(LocalDensity.current) { iconMetrics.fontPixel.toDp() }
    val interaction = remember { MutableInteractionSource() }
    // The card is two text rows tall; the icon is a whole multiple of 32px,
    // about 85% of the card height but never taller than the card.
    val rowH = heightMetrics.lineHeight + 6 * unit
    val cardH = rowH * 2
    val slotH = with(LocalDensity.current) { cardH.toPx() * 0.85f }
    // Example: a 100 px card gives an 85 px slot, and round(85/32) = 3 and floor(100/32) = 3 make
    // a 96 px icon. An 80 px card gives 64 px.
    val iconS = with(LocalDensity.current) { (min((slotH / 32f).roundToInt(), (cardH.toPx() / 32f).toInt()).coerceAtLeast(1) * 32).toDp() }
    val machine = remember(view.itemId) { hgssMachine(view.itemId) }
    // Unselected: a 3-unit outline in panelLayers[0] around a body in panelLayers[1]. Selected: a
    // tabUnderline outline, a fill ring from 3 to 4 units in, then the body from 4 units in. The
    // remember keys cover everything the lambda reads.
    val background = remember<DrawScope.() -> Unit>(unit, selected, palette, rowH) {
        {
            val t = unit.toPx(); val cut = 8 * t
            drawPixelRoundRect(if (selected) palette.tabUnderline else palette.panelLayers[0].first, radius = cut)
            // Border width: thicker when selected, where an inset fill sits inside the outline.
            val b = if (selected) 4f * t else 3f * t
            if (selected) drawPixelRoundRect(palette.fill, Offset(3 * t, 3 * t), Size(size.width - 6 * t, size.height - 6 * t), cut - 2 * t)
            val inner = Size(size.width - 2 * b, size.height - 2 * b)
            drawPixelRoundRect(palette.panelLayers[1].first, Offset(b, b), inner, cut - b / 2)
            // Header band behind the name row, squared off at its bottom, with a divider line below it.
            drawPixelRoundRect(palette.fill, Offset(b, b), Size(inner.width, rowH.toPx() - b), cut - b / 2)
            // This rect squares off the header band's rounded bottom corners over the last cut
            // pixels above rowH, so the divider below meets a straight edge.
            drawRect(palette.fill, topLeft = Offset(b, rowH.toPx() - cut), size = Size(size.width - 2 * b, cut))
            drawRect(palette.panelLayers[2].first, topLeft = Offset(b, rowH.toPx()), size = Size(size.width - 2 * b, 2f * t))
        }
    }
    val hmTag = remember<DrawScope.() -> Unit>(unit) {
        { drawPixelRoundRect(HM_TAG, radius = 2 * unit.toPx()) }
    }
    // Machines show their move name instead of the item name.
    val displayName = machine?.first ?: view.name

    Box(
        modifier = Modifier
            .focusStart(selected || focused)
            .fillMaxWidth().height(cardH)
            .drawBehind(background)
            .soundClickable(interaction, indication = null, onClick = onClick),
    ) {
        Row(
            modifier = Modifier.fillMaxSize().padding(start = 3 * unit + 6 * unit),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Item icon, centred in a slot three quarters as wide as it is tall.
            Box(Modifier.size(iconS * 0.75f, iconS), contentAlignment = Alignment.Center) {
                ItemIcon(
                    asset = view.iconAsset, size = iconS, modifier = Modifier.wrapContentSize(unbounded = true), true,
                )
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(start = 6 * unit, end = 8 * unit),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Name, with the favourite star after it.
                Row(modifier = Modifier.height(rowH), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    GbaText(displayName, color = palette.text, shadow = palette.textShadow, metrics = heightMetrics, modifier = Modifier.weight(1f, fill = false), truncate = true)
                    if (favorite) {
                        ShadowedPixelIcon(PixelIcons.star, OptionColors.favorite, palette.textShadow, heightMetrics,
                            modifier = Modifier.padding(start = 3 * unit), pixelSize = fontPx)
                    }
                }
                // Machine number row, or the quantity for ordinary items.
                Row(modifier = Modifier.fillMaxWidth().height(rowH), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    when {
                        machine == null -> {
                            // Ordinary item: optional action badge, then the quantity.
                            Spacer(Modifier.weight(1f))
                            if (showAction) ShadowedPixelIcon(PixelIcons.itemAction, palette.text, palette.textShadow, iconMetrics, modifier = Modifier.padding(end = 3 * unit), pixelSize = iconFontPx)
                            GbaText("×" + view.quantity, color = palette.text, shadow = palette.textShadow, metrics = heightMetrics, truncate = true)
                        }
                        machine.second -> {  // HM: tagged label, then the number
                            Box(Modifier.drawBehind(hmTag).padding(horizontal = 3 * unit), contentAlignment = Alignment.TopStart) {
                                GbaText("HM", color = Color(0xFFFBFBFB), shadow = HM_TAG_SHADOW, metrics = metrics, truncate = true)
                            }
                            Spacer(Modifier.width(2 * unit))
                            GbaText(machine.third.toString(), color = palette.text, shadow = palette.textShadow, metrics = heightMetrics, truncate = true)
                        }
                        else -> {  // TM: number on the left, quantity on the right
                            // TM numbers are padded to two digits, so 5 shows as No.05.
                            GbaText("No." + machine.third.toString().padStart(2, '0'), color = palette.text, shadow = palette.textShadow, metrics = heightMetrics, truncate = true)
                            Spacer(Modifier.weight(1f))
                            GbaText("×" + view.quantity, color = palette.text, shadow = palette.textShadow, metrics = heightMetrics, truncate = true)
                        }
                    }
                }
            }
        }
    }
}

// Focusable sort button with GBA focus ring and click sound
@Composable
private fun SortButton(
    label: String,
    palette: BagPalette,
    metrics: GbaTextMetrics,
    width: Dp,
    onClick: () -> Unit,
) {
    val cellPx = metrics.u
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    val rowShape = PixelRoundedShape(cellPx * 6)
    Row(
        Modifier
            .padding(start = cellPx * 2)
            .width(width)
            .gbaFocusRing(isFocused, rowShape)
            .drawBehind {
                // The radius is corner * 3 / 2 units in integer arithmetic. corner 2 gives 3
                // units, 1 gives 1 and 4 gives 6.
                drawLayeredBox(
                    inPx(palette.descLayers, cellPx.toPx()),
                    palette.descFill, palette.corner.times(3).div(2).times(cellPx.toPx()),
                )
            }
            .soundClickable(interactionSource, null, onClick = onClick)
            .padding(horizontal = cellPx * 6, vertical = cellPx * 6),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SortIcon(palette, metrics)
        Spacer(Modifier.width(cellPx * 4))
        GbaText(label, palette.descText, palette.descTextShadow, metrics)
    }
}

@Composable
private fun PcButton(
    p: BagPalette,
    tm: GbaTextMetrics,
    width: Dp,
    badge: String? = null,
    label: String = tr("PC"),
    selected: Boolean = true,
    onClick: () -> Unit
) {
    // selected decides whether the pointer icon follows the label. The bag/PC toggle in
    // ItemsScreen passes false, while the open-PC buttons keep the default true.
    val unit = tm.u
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val padX = unit * 6
    val padY = unit * 6
    val glowShape = PixelRoundedShape(unit * 6)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
        modifier =
            Modifier
                .padding(start = unit * 2)
                .width(width)
                .gbaFocusRing(focused, glowShape)
                .drawBehind {
                    // Uses the same integer radius rule as SortButton, so both buttons in a column
                    // get matching corners.
                    drawLayeredBox(
                        layers = inPx(p.descLayers, unit.toPx()),
                        fill = p.descFill,
                        radius = p.corner * 3 / 2 * unit.toPx(),
                    )
                }
                .soundClickable(interaction, null, onClick = onClick)
                .padding(horizontal = padX, vertical = padY)
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (badge != null) {
                OptionBadge(
                    text = badge,
                    m = tm,
                    color = OptionColors.newBadge
                )
            }
            // Label, followed by the in-game pointer icon when selected.
            Row(verticalAlignment = Alignment.CenterVertically) {
                GbaText(label, p.descText, p.descTextShadow, tm)
                if (selected) {
                    Spacer(Modifier.width(unit * 3))
                    ShadowedPixelIcon(
                        bitmap = PixelIcons.inGame,
                        color = p.descText,
                        shadowColor = p.descTextShadow,
                        m = tm,
                        pixelSize = with(LocalDensity.current) { tm.fontPixel.toDp() }
                    )
                }
            }
        }
    }
}

@Composable
private fun SortIcon(
    p: BagPalette,
    tm: GbaTextMetrics
) {
    Canvas(modifier = Modifier.size(tm.u * SORT_ICON_U, tm.lineHeight)) {
        val unit = tm.fontPixel
        val cx = size.width / 2
        // Each triangle's shadow is drawn first, offset one font pixel right and down, and then
        // its face.
        listOf(true, false).forEach { isUp ->
            drawPath(sortIconTriangle(cx, unit, unit, unit, isUp), p.descTextShadow)
            drawPath(sortIconTriangle(cx, unit, 0f, 0f, isUp), p.descText)
        }
    }
}

/**
 * One triangle of the sort glyph, centred horizontally on [cx] and shifted by ([x], [y]) so the
 * same shape can be drawn as a shadow copy. [ascending] picks an up- or down-pointing triangle.
 */
private fun sortIconTriangle(
    cx: Float,
    u: Float,
    x: Float,
    y: Float,
    ascending: Boolean
): Path =
    Path().apply {
        val w = GbaSize.optionSortIcon * u
        val h = GbaSize.optionSortIcon * u
        val left = cx - w / 2
        // Both directions share the same square box, vertically centred on 4u plus y and
        // horizontally on cx plus x.
        val top = (u * 4 - h / 2 + y)
        val half = w / 2
        if (ascending) {
            moveTo(left + half + x, top)
            lineTo(left + w + x, top + h)
            lineTo(left + x, top + h)
            close()
        } else {
            moveTo(left + x, top)
            lineTo(left + w + x, top)
            lineTo(left + half + x, top + h)
            close()
        }
    }

@Composable
private fun ItemRow(
    view: ItemView,
    palette: BagPalette,
    metrics: GbaTextMetrics,
    selected: Boolean,
    favorite: Boolean,
    hasAction: Boolean = false,
    onFocus: () -> Unit = {},
    highlighted: Boolean = false,
    onClick: () -> Unit,
) {
    val unit = metrics.u
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // rememberUpdatedState lets the effect call the latest onFocus without restarting. The effect
    // fires only when focus is gained.
    val latestOnFocus = rememberUpdatedState(onFocus)
    LaunchedEffect(focused) {
        if (focused) latestOnFocus.value()
    }
    val separator = remember(unit, palette) {
        // Divider from past the cursor column to the row's end, with an optional
        // shadow line drawn one unit below it.
        val separatorDraw: DrawScope.() -> Unit = separator@{
            // A null divider skips the whole separator, shadow included.
            val divider = palette.divider ?: return@separator
            val px = unit.toPx()
            val dividerThickness = palette.dividerWidth * px
            val shadowThickness = if (palette.dividerShadow != null) px else 0f
            // The line's centre sits half its thickness above the bottom, raised one more unit
            // when a shadow follows. Dash lengths are scaled from units to px. Example for
            // RadicalRedBag at 3 px per unit: dashes of 3 px on and 9 px off, and the shadow
            // centre 3 px below the divider's.
            val dividerY = size.height - dividerThickness / 2 - shadowThickness
            val dash = palette.dividerDash
            val stroke = if (dash != null) {
                PathEffect.dashPathEffect(floatArrayOf(dash.first * px, dash.second * px))
            } else {
                null
            }
            palette.dividerShadow?.let { shadow ->
                val shadowY = dividerY + (dividerThickness + px) / 2
                drawLine(
                    shadow,
                    Offset(8 * px, shadowY),
                    Offset(size.width, shadowY),
                    strokeWidth = px,
                    pathEffect = stroke,
                )
            }
            drawLine(
                divider,
                Offset(8 * px, dividerY),
                Offset(size.width, dividerY),
                strokeWidth = dividerThickness,
                pathEffect = stroke,
            )
        }
        separatorDraw
    }
    Row(
        modifier = Modifier
            .focusStart(selected || highlighted)
            .fillMaxWidth()
            .height(metrics.rowHeight)
            .drawBehind(separator)
            .soundClickable(interaction, null, onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 8-unit cursor column is always reserved, so names stay aligned whether or not a row
        // is selected.
        Box(Modifier.width(8 * unit), contentAlignment = Alignment.TopStart) {
            if (selected) BagCursor(palette, metrics)
        }
        val iconSize = with(LocalDensity.current) { metrics.fontPixel.toDp() }
        if (favorite) {
            ShadowedPixelIcon(
                PixelIcons.star,
                OptionColors.favorite,
                palette.textShadow,
                metrics,
                Modifier.padding(end = 4 * unit),
                iconSize,
            )
        }
        GbaText(view.name, palette.text, palette.textShadow, metrics, Modifier.weight(1f))
        if (hasAction) {
            ShadowedPixelIcon(
                PixelIcons.itemAction,
                palette.text,
                palette.textShadow,
                metrics,
                Modifier.padding(end = 4 * unit),
                iconSize,
            )
        }
        // Quantities appear only when bagHasCounts is set.
        if (bagHasCounts) {
            GbaText(
                "× ${view.quantity}",
                palette.text,
                palette.textShadow,
                metrics,
                Modifier.padding(end = 4 * unit),
            )
        }
    }
}

// Composables that draw the bag's mark legend and the bag cursor arrow.
@Composable
private fun MarkLegend(palette: BagPalette) {
    // Drawn at MARK_TEXT_SCALE, so the legend is smaller than the row text.
    val metrics = rememberGbaTextMetrics(MARK_TEXT_SCALE)
    val iconSide = with(LocalDensity.current) { metrics.fontPixel.toDp() }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = metrics.u * 8, top = metrics.u * 3, bottom = metrics.u),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ShadowedPixelIcon(
            bitmap = PixelIcons.itemAction,
            color = palette.text,
            shadowColor = palette.textShadow,
            m = metrics,
            pixelSize = iconSide,
        )
        GbaText(
            text = tr("USE or GIVE it from here"),
            color = palette.text,
            shadow = palette.textShadow,
            metrics = metrics,
            modifier = Modifier.padding(start = metrics.u * 4),
        )
    }
}

@Composable
private fun BagCursor(palette: BagPalette, metrics: GbaTextMetrics) {
    Canvas(Modifier.size(metrics.u * 8, metrics.lineHeight)) {
        // s is one font pixel. The arrow spans 9s in height and 5s in width, and its shadow,
        // offset one pixel right and down, is drawn first.
        val s = metrics.fontPixel

        // Right-pointing triangle, offset by (x, y) in pixels.
        fun DrawScope.arrow(x: Float, y: Float, color: Color) {
            val path = Path().apply {
                moveTo(x, y + 4 * s)
                lineTo(x + 5 * s, y + 8.5f * s)
                lineTo(x, y + 13 * s)
                close()
            }
            drawPath(path, color)
        }
        arrow(s, s, palette.textShadow)
        arrow(0f, 0f, palette.text)
    }
}

private const val MARK_TEXT_SCALE = 0.8f

@Composable
private fun ItemDescriptionBar(
    view: ItemView,
    palette: BagPalette,
    metrics: GbaTextMetrics,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isFavorite: Boolean = false,
    onFavorite: (() -> Unit)? = null,
    description: String? = null,
    useHint: String? = null,
    onUse: (() -> Unit)? = null,
    onGive: (() -> Unit)? = null,
    extra: Pair<String, () -> Unit>? = null,
    extraContent: (@Composable (ItemView, Color, Color) -> Unit)? = null,
    requester: FocusRequester? = null,
) {
    val u = metrics.u
    val interaction = remember { MutableInteractionSource() }
    val margin = u * 7
    val actionGap = u * 6
    val hasIcon = view.iconAsset != null

    Column(
        modifier
            .fillMaxWidth()
            .drawBehind { drawLayeredBox(palette.descLayers.inPx(u.toPx()), palette.descFill, palette.corner * u.toPx()) }
            // Non-focusable container.
            .focusProperties { canFocus = false }
            .soundClickable(interaction, null, onClick = onClick)
            .padding(margin),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Top-aligned row sized to its tallest child.
        Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Square icon frame with the item icon centered.
            if (hasIcon) {
                Box(
                    Modifier.size(u * 28).drawBehind {
                        // Edge frame, then the inset fill.
                        val p = u.toPx()
                        drawPixelRoundRect(palette.iconBoxEdge, radius = 3 * p)
                        drawPixelRoundRect(palette.iconBox, topLeft = Offset(p, p), size = size.copy(width = size.width - 2 * p, height = size.height - 2 * p), radius = 2 * p)
                    },
                    contentAlignment = Alignment.Center,
                ) { ItemIcon(view.iconAsset, u * 24) }
            }
            // Falls back to the name when the item has no description.
            val text = description ?: if (view.description.isEmpty()) view.name else view.description
            // Unlimited lines: let the text take all the room it needs.
            GbaText(
                text, palette.descText, palette.descTextShadow, metrics,
                // Start after the icon without centering.
                modifier = Modifier.padding(start = if (hasIcon) u * 8 else 0.dp).weight(1f),
                maxLines = Int.MAX_VALUE,
            )
            // The action column appears only when at least one action exists.
            if (onFavorite != null || onUse != null || onGive != null || extra != null) {
                Column(
                    Modifier.fillMaxHeight().padding(start = actionGap),
                    verticalArrangement = Arrangement.spacedBy(u * 4),
                    horizontalAlignment = Alignment.End,
                ) {
                    // The favourites button takes the focus requester only when there is no USE,
                    // GIVE or PC action.
                    if (onFavorite != null) {
                        val label = tr(if (isFavorite) "UNFAVORITE" else "FAVORITE")
                        // Star-only button; the localized label goes to the content description.
                        OptionButton(
                            null,
                            metrics,
                            onFavorite,
                            itemDescriptionBarAction(Modifier, requester, onUse == null && onGive == null && extra == null)
                                .semantics(mergeDescendants = false) { contentDescription = label },
                            iconLayers = PixelIcons.star,
                            iconColor = if (isFavorite) OptionColors.favorite else OptionColors.muted,
                        )
                    }
                    // The requester goes to the first button present in the order USE, GIVE,
                    // extra, so at most one button holds it.
                    if (onUse != null || onGive != null || extra != null) {
                        // Action buttons share one row at the bottom of the column.
                        Spacer(Modifier.weight(1f))
                        Row(horizontalArrangement = Arrangement.spacedBy(actionGap), verticalAlignment = Alignment.Top) {
                            if (onUse != null) OptionButton("USE", metrics, onUse, itemDescriptionBarAction(Modifier, requester, true), badge = useHint)
                            if (onGive != null) OptionButton("GIVE", metrics, onGive, itemDescriptionBarAction(Modifier, requester, onUse == null))
                            if (extra != null) OptionButton(extra.first, metrics, extra.second, itemDescriptionBarAction(Modifier, requester, onUse == null && onGive == null))
                        }
                    }
                }
            }
        }
        // extraContent runs below the row and gets the description text colours.
        extraContent?.invoke(view, palette.descText, palette.descTextShadow)
    }
}

private fun itemDescriptionBarAction(modifier: Modifier, requester: FocusRequester?, enabled: Boolean): Modifier =
    if (enabled && requester != null) modifier.focusRequester(requester) else modifier

/**
 * NOT_NOW and IN_BATTLE reuse itemUseMessage's wording. For MOVED, tr fills {0} with the item name
 * and {1} with the quantity.
 */
fun pcItemMessage(r: PcItemResult, withdraw: Boolean, item: String, quantity: Int): String =
    when (r) {
        PcItemResult.MOVED ->
            if (withdraw) tr("Withdrew {0} ×{1}.", item, quantity) else tr("Deposited {0} ×{1}.", item, quantity)
        PcItemResult.NOT_NOW -> itemUseMessage(ItemUseOutcome(ItemUseResult.NOT_NOW))
        PcItemResult.IN_BATTLE -> itemUseMessage(ItemUseOutcome(ItemUseResult.IN_BATTLE))
        PcItemResult.PACK_FULL -> tr("There's no room in the bag for it.")
        PcItemResult.PC_FULL -> tr("There's no room in the PC for it.")
        PcItemResult.CHANGED -> tr("The items have changed. Try again.")
        PcItemResult.FAILED -> tr("It can't be moved here.")
    }

/**
 * Shows [notice] in a pixel-style box; it auto-hides after [millis]
 * and disappears on a tap.
 */
@Composable
fun ItemNoticeHost(notice: ItemNotice?, m: GbaTextMetrics, modifier: Modifier, millis: Long = 2_600, onGone: () -> Unit) {
    if (notice == null) return
    // Keyed by notice and millis: a new notice restarts the timer. Leaving composition cancels the
    // timer before onGone runs.
    LaunchedEffect(notice, millis) {
        kotlinx.coroutines.delay(millis)
        onGone()
    }
    ItemNoticeWindow(notice, m, modifier, onGone)
}

@Composable
private fun ItemNoticeWindow(notice: ItemNotice, metrics: GbaTextMetrics, modifier: Modifier, onGone: () -> Unit) {
    val u = metrics.u
    Row(
        modifier
            .widthIn(max = Dp(560f))
            .drawBehind { drawLayeredBox(OptionColors.titleLayers.inPx(u.toPx()), OptionColors.titleFill, 3 * u.toPx()) }
            .focusProperties { canFocus = false }
            .soundClickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onGone)
            .padding(horizontal = u * 10, vertical = u * 6),
        horizontalArrangement = Arrangement.spacedBy(u * 6), verticalAlignment = Alignment.CenterVertically) {
        val box = with(LocalDensity.current) { metrics.fontPixel.toDp() }
        // ok adds a check mark, and itemId 0 leaves out the item icon. The text wraps to at most
        // three lines within 560 dp.
        if (notice.ok) ShadowedPixelIcon(PixelIcons.check, OptionColors.success, OptionColors.titleShadow, metrics, pixelSize = box)
        if (notice.itemId != 0) ItemIcon(spriteAsset("items", notice.itemId), metrics.lineHeight)
        GbaText(notice.text, OptionColors.titleText, OptionColors.titleShadow, metrics, maxLines = 3)
    }
}

/**
 * HGSS bag body: the pocket header, the item grid or the empty-state text,
 * the sort and PC buttons, and the bottom spacing.
 */
@Composable
private fun HgssBagBody(
    pockets: List<Int?>,
    selectedPocket: Int?,
    onPocketSelected: (Int?) -> Unit,
    bagItems: List<ItemView>,
    itemKeys: List<String>,
    emptyLabel: String,
    query: String?,
    selectedIds: Set<Int>,
    canSelect: (Int) -> Boolean,
    palette: BagPalette,
    metrics: GbaTextMetrics,
    sortLabel: String,
    onSort: () -> Unit,
    onPc: (() -> Unit)?,
    bottomSpacing: Dp,
    state: HgssBagState,
    onItemClick: (ItemView, String) -> Unit,
) {
    val unit = metrics.u
    val smallMetrics = rememberGbaTextMetrics(0.8f)
    val density = LocalDensity.current
    // Keep the bag state's pocket in step with the selected pocket, if it is a known one.
    val pocketIndex = HGSS_POCKETS.indexOf(selectedPocket)
    // SideEffect runs after every successful composition, so the pocket index updates even when
    // only the selection changed. Unknown pockets, such as favourites, leave the index as it was.
    SideEffect {
        if (pocketIndex >= 0) {
            state.setPocket(pocketIndex)
        }
    }
    // The state is cleared when the body leaves composition or when state is replaced.
    DisposableEffect(state) { onDispose { state.clear() } }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // unit is passed as the fallback button's pixel size.
            hgssBagBodyContent(density, pockets, state, selectedPocket, onPocketSelected, unit, palette, metrics)
        }
        if (bagItems.isEmpty()) {
            GbaText(
                emptyLabel,
                palette.text,
                palette.textShadow,
                metrics,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 8 * unit, top = 4 * unit),
            )
        } else {
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(4 * unit),
                horizontalArrangement = Arrangement.spacedBy(4 * unit),
            ) {
                // Two fixed columns, keyed by row key, with 4 units of spacing in both directions.
                items(bagItems.size, { itemKeys[it] }) { index ->
                    hgssBagItem(bagItems, itemKeys, palette, metrics, smallMetrics, query, selectedIds, canSelect, onItemClick, this, index)
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(top = 4 * unit),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The sort and PC buttons use the 0.8-scale text and fixed widths of 64 and 34 units.
            SortButton(sortLabel, palette, smallMetrics, 64 * unit, onSort)
            Spacer(Modifier.weight(1f))
            if (onPc != null) {
                PcButton(palette, smallMetrics, unit * 34, onClick = onPc)
            }
        }
        Spacer(Modifier.height(bottomSpacing))
    }
}

/** A focusable folder tab. The selected tab widens by its fill reach; with [squareToBar]
 *  its layers are carried out toward the bar. [offsetY] is the bar lift. */
@Composable
private fun FolderTab(
    label: String,
    palette: BagPalette,
    metrics: GbaTextMetrics,
    selected: Boolean,
    squareToBar: Boolean,
    reserve: Dp,
    offsetY: Dp,
    onClick: () -> Unit,
) {
    KeepCaps {
        val u = metrics.u
        val interactionSource = remember { MutableInteractionSource() }
        // A selected tab widens by selectedFillReach units, and its end padding grows by the same
        // amount, so the label stays where it was.
        val selectedExtra = if (selected) palette.selectedFillReach else 0
        val isFocused by interactionSource.collectIsFocusedAsState()

        // Modern view draws a rounded tab and returns before the layered drawing below. The
        // unselected tab colour is the fill mixed 10% toward headerFill.
        if (modernView) {
            val r = u * 6
            Box(
                modifier = Modifier
                    .width(reserve)
                    .drawBehind {
                        drawModernFolderTab(
                            false,
                            palette.fill,
                            // Unselected: the fill mixed 10% toward headerFill.
                            if (selected) OptionColors.headerFill else
                                lerp(palette.fill, OptionColors.headerFill, 0.10f),
                            palette.panelLayers.first().first,
                            u.toPx() * 6,
                            offsetY.toPx() + 2.dp.toPx(),
                        )
                    }
                    .soundClickable(interactionSource = interactionSource, indication = null, onClick = onClick)
                    .gbaFocusRing(
                        isFocused,
                        RoundedCornerShape(topStart = r, bottomStart = r),
                    )
                    .padding(start = u * 7, top = u * 5, end = u * 4, bottom = u * 5),
                contentAlignment = Alignment.CenterStart,
            ) {
                GbaText(
                    text = label,
                    color = if (selected) OptionColors.headerText else palette.text,
                    shadow = Color.Transparent,
                    metrics = rememberGbaTextMetrics(1f),
                    singleLine = true,
                )
            }
            return@KeepCaps
        }

        Box(
            modifier = Modifier
                .width(reserve + (u * selectedExtra))
                .drawBehind {
                    val unitPx = u.toPx()
                    val corner = palette.corner * unitPx
                    val layers = palette.tabLayers.inPx(unitPx)

                    // Unselected tabs are a plain layered box inside the reserve width.
                    if (!selected) {
                        drawLayeredBox(layers, palette.tabFill, corner)
                        return@drawBehind
                    }

                    val reservePx = reserve.toPx()
                    val (outerColor, outerWidth) = layers.first()
                    // The outer layer stops selectedBorderReach units past the reserve. The inner
                    // layers have no right inset and run to the right edge, so the selected tab
                    // opens toward the panel.
                    val bandEnd = reservePx + palette.selectedBorderReach * unitPx

                    // Outer layer only up to the selected border band; the inner layers
                    // are inset on the left, top and bottom and run to the right edge.
                    clipRect(0f, 0f, bandEnd, size.height, ClipOp.Intersect) {
                        drawLayeredBox(emptyList(), outerColor, corner)
                    }
                    inset(outerWidth, outerWidth, 0f, outerWidth) {
                        drawLayeredBox(layers.drop(1), palette.tabFill, corner - outerWidth)
                    }

                    if (squareToBar) {
                        // Carry each layer's row on past the tab toward the bar.
                        val reachEnd = reservePx + corner + unitPx
                        var y = 0f
                        layers.forEachIndexed { index, (color, width) ->
                            val start = if (index == 0) bandEnd else size.width
                            if (reachEnd > start) {
                                drawRect(color, Offset(start, y), Size(reachEnd - start, width))
                            }
                            y += width
                        }
                        val rest = corner - y
                        if (rest > 0f) {
                            drawRect(palette.tabFill, Offset(size.width, y), Size(rest, rest))
                        }
                    }
                }
                .soundClickable(interactionSource = interactionSource, indication = null, onClick = onClick)
                .gbaFocusRing(isFocused, PixelRoundedShape(3 * u))
                .padding(start = u * 10, top = u * 6, end = u * (10 + selectedExtra), bottom = u * 6),
            contentAlignment = Alignment.CenterStart,
        ) {
            GbaText(
                text = label,
                color = palette.tabText,
                shadow = palette.tabTextShadow,
                metrics = metrics,
                modifier = Modifier
                    .fillMaxWidth()
                    .drawBehind {
                        // Underline the selected tab.
                        if (selected) {
                            // The underline is 4 units thick, centred 14 font pixels below the top
                            // of the label.
                            val thickness = 4 * u.toPx()
                            drawPixelRoundRect(
                                color = palette.tabUnderline,
                                topLeft = Offset(0f, 14 * metrics.fontPixel - thickness / 2f),
                                size = Size(size.width, thickness),
                                radius = thickness / 2f,
                            )
                        }
                    },
            )
        }
    }
}

// Readers of Compose state used by the item row.
private fun readItemRowFlag(state: State<Boolean>): Boolean = state.value

private fun readItemRowAction(state: State<() -> Unit>): () -> Unit = state.value
