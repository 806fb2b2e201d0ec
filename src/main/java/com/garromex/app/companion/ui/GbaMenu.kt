package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.ui.unit.times
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.garromex.app.companion.i18n.tr
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.Dp
import com.garromex.app.companion.ui.theme.FontChoice
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import com.garromex.app.companion.NewFeatures
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import com.garromex.app.companion.ui.theme.AppFonts
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import com.garromex.app.companion.ui.theme.gbaFocusRing
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garromex.app.companion.i18n.tk
import androidx.compose.foundation.Image
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.battleRevolution
import com.garromex.app.companion.data.isN3ds
import com.garromex.app.companion.data.isHgss
import com.garromex.app.companion.data.isGameBoyGame
import com.garromex.app.companion.ui.theme.AppColors
import com.garromex.app.companion.ui.theme.KeyColors
import com.garromex.app.companion.ui.theme.LookBackdrop
import com.garromex.app.companion.ui.theme.rememberGameBackground
import kotlin.math.max
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.garromex.app.companion.ui.theme.pixelFontFamily
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusState

/** Option look in effect; defaults to the live look. */
val LocalOptionLook = staticCompositionLocalOf<OptionLook> { OptionLook.Live }

/** Offsets from the options content out to the page scrim's edges. */
val LocalScrimBleed = staticCompositionLocalOf { PaddingValues(0.dp) }

/** Start overlay state of the enclosing screen (null elsewhere). */
val LocalOverlayStart = staticCompositionLocalOf<OverlayStart?> { null }

/** True where text is set dense: subtitles keep at least one pixel. */
val LocalDenseText = staticCompositionLocalOf { false }

/** Overlay stack of the enclosing screen (null elsewhere). */
val LocalOverlayStack = staticCompositionLocalOf<OverlayStack?> { null }

private const val SLIDER_MAX = 110

/** Backdrop color of the HGSS palette. */
private val HGSS_BACKDROP = Color(0xFF8ADBDB)

/** Darkest night-blue tone. */

val optionLook: OptionLook
    @Composable get() = LocalOptionLook.current

/** Nested rounded frames, outermost layer first: each layer is a color and its
 *  thickness, and the next layer starts inside the previous one. */
fun DrawScope.drawLayeredFrame(layers: List<Pair<Color, Float>>, radius: Float) {
    var off = 0f
    var r = radius
    for ((color, t) in layers) {
        // A radius can go below zero once the thicknesses add up past it, so it is clamped to 0
        // here.
        drawPixelRoundFrame(color, Offset(off, off),
            Size(size.width - 2 * off, size.height - 2 * off),
            r.coerceAtLeast(0f), t)
        // Each layer starts inside the previous one and its radius shrinks by the same thickness,
        // so the corners stay concentric. With radius 10 and thicknesses 2 and 3, the layers sit
        // at offset 0, 2 and 5 with radii 10, 8 and 5.
        off += t; r -= t
    }
}

@Composable
fun OptionTitleWindow(title: String, metrics: GbaTextMetrics, modifier: Modifier = Modifier,
                                         title2: String? = null, onBack: (() -> Unit)? = null, content: (@Composable () -> Unit)? = null, lines: Int = 1, header: Boolean = false,
                                         trailing: @Composable RowScope.() -> Unit = {}) = KeepCaps {
    // The header joins the window under it when the look joins its windows; [content] stands
    // before the title in place of the back icon.
    OptionTitleWindowContent(
        joined = header, metrics = metrics, modifier = modifier, backIcon = content, onBack = onBack,
        trailing = title2, title = title, trailingContent = trailing, titleLines = lines,
    )
}

// Content of the option title window: a row with an optional back icon and a title.
@Composable
private fun OptionTitleWindowContent(
    joined: Boolean,
    metrics: GbaTextMetrics,
    modifier: Modifier,
    backIcon: (@Composable () -> Unit)?,
    onBack: (() -> Unit)?,
    trailing: String?,
    title: String,
    trailingContent: @Composable RowScope.() -> Unit,
    titleLines: Int,
) {
    // Bordered header box: layered frame and fill.
    val joinedEdge = joined && OptionColors.joined
    val u = metrics.u
    Row(
        modifier = modifier
            .fillMaxWidth()
            .drawBehind {
                // drawBehind works in pixels, so the unit u is converted here. The frame then
                // scales with the same unit as the padding.
                drawLayeredBox(
                    OptionColors.headerLayers.inPx(u.toPx()),
                    OptionColors.headerFill,
                    2 * u.toPx(),
                )
            }
            .padding(horizontal = u * 12, vertical = u * 6),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // backIcon and onBack are independent; if both are set, the icon comes before the arrow.
        backIcon?.let {
            it()
            Spacer(Modifier.width(u * 6))
        }
        // The back handler is registered only while onBack is non-null. The arrow cannot take
        // focus, so key and D-pad navigation skip it, but a click still calls the same callback.
        onBack?.let {
            // Back affordance: arrow at the start of the header.
            CompanionBackHandler(onBack = it)
            Box(
                modifier = Modifier
                    .focusProperties { canFocus = false }
                    .soundClickable(onClick = it)
                    .padding(end = u * 6),
                contentAlignment = Alignment.TopStart,
            ) {
                // The box matches the title text line height so the arrow sits on the
                // same line as the title.
                val fontPixel = with(LocalDensity.current) { metrics.fontPixel.toDp() }
                // A square of one line height holds the arrow, which is drawn at the font's pixel
                // size.
                Box(
                    modifier = Modifier
                        .size(metrics.lineHeight)
                        .semantics { contentDescription = tr("Back") },
                    contentAlignment = Alignment.Center,
                ) {
                    ShadowedPixelIcon(
                        bitmap = PixelIcons.arrowBack,
                        color = OptionColors.headerText,
                        shadowColor = OptionColors.headerShadow,
                        m = metrics,
                        pixelSize = fontPixel,
                    )
                }
            }
        }
        // With trailing text, only the trailing box is weighted. The title keeps its natural width
        // with no line limit, and the trailing text fills what is left after an 8u gap. Trailing
        // text is shown as given, without tr.
        if (trailing == null) {
            // Title alone takes the remaining width, up to titleLines lines.
            Box(Modifier.weight(1f)) {
                GbaText(
                    text = tr(title),
                    color = OptionColors.headerText,
                    shadow = OptionColors.headerShadow,
                    metrics = metrics,
                    maxLines = titleLines,
                )
            }
        } else {
            // Title followed by the trailing text, aligned to the end of the row.
            GbaText(
                text = tr(title),
                color = OptionColors.headerText,
                shadow = OptionColors.headerShadow,
                metrics = metrics,
            )
            Box(Modifier.weight(1f).padding(start = u * 8), contentAlignment = Alignment.CenterEnd) {
                GbaText(
                    text = trailing,
                    color = OptionColors.headerText,
                    shadow = OptionColors.headerShadow,
                    metrics = metrics,
                )
            }
        }
        // Row measures unweighted children first, so trailingContent keeps its natural size at the
        // end. The weighted box before it only gets the leftover width.
        trailingContent()
    }
}

/** Vertical gap between option windows; left out when the windows are joined. */
@Composable
fun WindowGap(m: GbaTextMetrics) {
    if (!OptionColors.joined) Spacer(Modifier.height(m.u * 4))
}

/**
 * Null outside any OptionListWindow.
 */
val LocalWindowInset = staticCompositionLocalOf<WindowEdge?>() { null }

/**
 * Option list window: the look's layered rings drawn behind the content,
 * padded by the ring width plus the look's side padding.
 */
@Composable
fun OptionListWindow(
    metrics: GbaTextMetrics,
    modifier: Modifier = Modifier,
    // Fill of the window body; defaults to the current option look's list fill.
    fill: Color = optionLook.listFill,
    // Extra padding, in units, around the content.
    extra: Int = 0,
    content: @Composable () -> Unit,
) {
    val u = metrics.u
    val look = optionLook
    val layers = look.listLayers
    // Ring width in units, plus a two-unit margin.
    val ring = layers.sumOf { it.second } + 2
    Box(
        modifier = modifier
            .drawBehind {
                // drawBehind comes before padding in the chain, so the rings cover the whole box,
                // padding included, beneath the content.
                drawLayeredBox(layers.inPx(u.toPx()), fill, 2f * u.toPx())
            }
            .padding(
                horizontal = u * (ring + look.windowPadSides + extra),
                vertical = u * (ring + extra),
            ),
    ) {
        // Publish this window's inner edges, in pixels, to the content.
        val d = LocalDensity.current
        // Pixel width of the drawn ring. Subtracting it from the padding gives the space between
        // the ring's inner edge and the content, not the distance from the box's outer edge.
        val ringPx = layers.inPx(with(d) { u.toPx() }).sumOf { it.second.toDouble() }.toFloat()
        val u2p = with(d) { u.toPx() }
        // The corner radius is the two units the rings are drawn with.
        val inset = WindowEdge(
            side = u2p * (ring + look.windowPadSides + extra) - ringPx,
            top = u2p * (ring + extra) - ringPx,
            radius = 2f * u2p,
        )
        CompositionLocalProvider(
            LocalWindowInset provides inset,
            content = content,
        )
    }
}

@Composable
internal fun OptionLine(
    label: String,
    value: String?,
    selected: Boolean,
    m: GbaTextMetrics,
    modifier: Modifier = Modifier,
    rowHeight: Dp = m.rowHeight,
    labelWidth: Float = 0.58f,
    /** 1px divider under the row when no style palette is active */
    divider: Boolean = false,
    secondaryValue: String? = null,
    leading: (@Composable () -> Unit)? = null,
    indent: Dp? = null,
    description: String? = null,
    /** false -> not clickable, takes no keys and is not registered with the overlay */
    focusable: Boolean = true,
    /** optional sub-line beneath the label */
    subtitle: String? = null,
    /** called whenever the row gains focus */
    onFocus: (() -> Unit)? = null,
    /** chevron drawn at the row's right edge */
    showChevron: Boolean = false,
    /** bottom padding inside the row */
    bottomInset: Dp = 0.dp,
    /** optional control drawn before the row's content, 6u apart from it */
    prefix: (@Composable () -> Unit)? = null,
    /** when non-null, receives the row's key events while the row is focusable */
    slider: SettingSlider? = null,
    /** paint this row on the striped surface when it isn't highlighted */
    striped: Boolean = false,
    /** left-pointing cursor drawn at the row's right edge */
    showCursor: Boolean = false,
    /** draw the selection arrow on the highlighted row even without a style arrow colour */
    showArrow: Boolean = false,
    font: FontChoice? = null,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    if (onFocus != null) {
        // rememberUpdatedState lets the effect, keyed only on focus, call the newest onFocus. The
        // callback fires when focus is gained, not on every recomposition.
        val current by rememberUpdatedState(onFocus)
        LaunchedEffect(isFocused) {
            if (isFocused) current()
        }
    }

    // focusable rows register their FocusRequester with the surrounding overlay, if any
    val overlayStack = LocalOverlayStack.current
    val rowFocus = remember { FocusRequester() }
    // Only focusable rows register, and registration runs on every composition with the current
    // selected flag.
    if (focusable) LocalOverlayStart.current?.register(rowFocus, selected)

    val density = LocalDensity.current
    val pixel = with(density) { m.fontPixel.toDp() }
    // room for the widest chevron row plus one pixel, and 4u of padding
    val chevronColumn = if (showChevron || showCursor) {
        val longest = PixelIcons.chevronRight.maxOf { it.length }
        // Widest chevron row plus one pixel, then 4u of gap. A longest row of 5 gives 6 pixels +
        // 4u.
        pixel * (longest + 1) + m.u * 4
    } else {
        0.dp
    }
    val rowBg = OptionColors.style
    // A selected row is highlighted even when another row holds focus.
    val highlighted = selected || isFocused

    // the subtitle's line height is left out when centring the arrow
    val subtitleExtra = if (subtitle != null) {
        subtitleMetrics(m).lineHeight
    } else {
        0.dp
    }

    val contentAlignment = Alignment.CenterStart
    val clipModifier = modifier.focusRequester(rowFocus).fillMaxWidth().height(rowHeight).background(
        if (highlighted) OptionColors.rowSelected
        else if (striped) OptionColors.rowStripe else Color.Transparent)
    val bgAccentModifier = when {
        // The rule is a 1u strip along the bottom edge, inset 2u on each side.
        rowBg?.rule != null -> Modifier.drawBehind {
            val u = m.u.toPx()
            drawRect(OptionColors.tint(rowBg.rule), Offset(2 * u, size.height - u), Size(size.width - 4 * u, u))
        }
        // An active style without a rule draws nothing here and also suppresses the divider,
        // because a style always takes precedence.
        rowBg != null -> Modifier
        // 1px edge so two text-only rows don't fuse into one slab
        divider -> Modifier.drawBehind { drawRowDivider(OptionColors.divider, m.u.toPx(), 4 * m.u.toPx()) }
        else -> Modifier
    }
    // The arrow only appears on the highlighted row and never on a non-focusable one. showArrow
    // supplies it when the style has no arrow colour.
    val gateChevron = (rowBg?.arrow != null || showArrow) && highlighted && focusable
    val chevronGlyph = if (gateChevron) {
        Modifier.drawBehind {
            val u = m.u.toPx()
            // Arrow centre in whole u units, measured without the bottom inset and subtitle so it
            // lines up with the label. Truncation snaps it to the pixel grid: a 40u row with no
            // inset or subtitle gives cy = 20.
            val cy = ((size.height - bottomInset.toPx() - subtitleExtra.toPx()) / u / 2).toInt()
            val c = rowBg?.arrow?.let { OptionColors.tint(it) } ?: OptionColors.label
            if (modernView) {
                // filled right-pointing triangle, 7u tall
                val mid = (cy + 0.5f) * u
                val path = Path().apply {
                    moveTo(2 * u, mid - 3.5f * u)
                    lineTo(6 * u, mid)
                    lineTo(2 * u, mid + 3.5f * u)
                    close()
                }
                drawPath(path, c)
            } else {
                // 4 columns tapering from 7u to 1u tall, centred on the row
                for (i in 0 until 4) {
                    // Column heights are 7, 5, 3 and 1u, each starting one u lower, so every
                    // column is centred on cy + 0.5u, the same centre as the triangle.
                    drawRect(c, Offset((i + 2) * u, (cy - 3 + i) * u), Size(u, (7 - i * 2) * u))
                }
            }
        }
    } else {
        Modifier
    }
    val clickModifier = if (focusable) {
        // The click is recorded with the overlay stack before onClick runs. Outside an overlay
        // only onClick runs.
        Modifier.soundClickable(interactionSource, null, onClick = {
            overlayStack?.lastClicked = rowFocus
            onClick()
        })
    } else {
        Modifier
    }
    // The preview handler sees keys before the row's content does, so the slider can consume them
    // first.
    val keys = if (focusable && slider != null) {
        Modifier.onPreviewKeyEvent { slider.onKey(it) }
    } else {
        Modifier
    }
    // Padding comes last, so the background, rule and arrow span the full row while the content
    // sits 8u in from each side and above bottomInset.
    val hairline = clipModifier.then(bgAccentModifier).then(chevronGlyph).then(clickModifier).then(keys).padding(start = m.u * 8, end = m.u * 8, bottom = bottomInset)
    Box(modifier = hairline, contentAlignment = contentAlignment) {
        val content: @Composable () -> Unit = {
            optionLineContent(
                subtitle,
                labelWidth,
                slider,
                chevronColumn,
                value,
                leading,
                highlighted,
                label,
                m,
                font,
                description,
                indent,
                secondaryValue,
            )
        }
        if (prefix == null) {
            content()
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                prefix()
                Spacer(Modifier.width(m.u * 6))
                content()
            }
        }
        if (showCursor) {
            ShadowedPixelIcon(
                PixelIcons.cursorLeft,
                OptionColors.value,
                OptionColors.valueShadow,
                m,
                Modifier.align(Alignment.CenterEnd),
                pixel
            )
        }
        if (showChevron) {
            ShadowedPixelIcon(
                PixelIcons.chevronRight,
                if (focusable) OptionColors.label else OptionColors.muted,
                if (focusable) OptionColors.labelShadow else OptionColors.mutedShadow,
                m,
                Modifier.align(Alignment.CenterEnd),
                pixel
            )
        }
    }
}

/** Body of an option line: the label row (optional icon, label, badge, then a slider or a value)
 *  followed by an optional subtitle. */
@Composable
private fun optionLineContent(
    subtitle: String?,
    labelWeight: Float,
    slider: SettingSlider?,
    gap: Dp,
    value: String?,
    content: (@Composable () -> Unit)?,
    highlighted: Boolean,
    label: String,
    metrics: GbaTextMetrics,
    font: FontChoice?,
    badge: String?,
    iconSize: Dp?,
    valueBadge: String?,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Row(
                modifier = Modifier.weight(labelWeight),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                if (content != null) {
                    Box(
                        modifier = Modifier.size(iconSize ?: metrics.lineHeight),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        content()
                    }
                    Spacer(Modifier.width(metrics.u * 4))
                }
                // Only the highlighted line uses the label colours. All others are drawn muted.
                val lineColor = if (highlighted) OptionColors.label else OptionColors.muted
                val lineShadow = if (highlighted) OptionColors.labelShadow else OptionColors.mutedShadow
                GbaText(tr(label), lineColor, lineShadow, metrics, font = font?.family())
                if (badge != null) {
                    // Only a badge equal to NewFeatures.NEW_TAG gets the new-badge colour. Every
                    // other badge text uses the value colour.
                    val isReleaseTag = badge == NewFeatures.NEW_TAG
                    val badgeColor = if (isReleaseTag) OptionColors.newBadge else OptionColors.value
                    OptionBadge(
                        badge,
                        metrics,
                        Modifier.padding(start = metrics.u * 6),
                        color = badgeColor,
                    )
                }
            }
            // Only rows without a slider show valueBadge. A slider row ignores it.
            if (slider != null) {

                Row(
                    modifier = Modifier.weight(1.0f - labelWeight).padding(end = gap),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    GbaSlider(
                        slider,
                        metrics,
                        highlighted,
                        Modifier.weight(1.0f, fill = false)
                            .widthIn(max = metrics.u * SLIDER_MAX)
                            .fillMaxWidth(),
                    )

                    Spacer(Modifier.width(metrics.u * 6))
                    Box(contentAlignment = Alignment.CenterEnd) {
                        // Invisible text reserves the width of the widest value so the slider does not shift.
                        GbaText(
                            "100%",
                            Color.Transparent,
                            Color.Transparent,
                            metrics,
                        )
                        // The value is drawn over the placeholder and aligned to its end. Values
                        // no wider than "100%" leave the slider in place, but a wider one grows
                        // the box.
                        if (value != null) {
                            if (highlighted) {
                                GbaText(
                                    tr(value),
                                    OptionColors.value,
                                    OptionColors.valueShadow,
                                    metrics,
                                )
                            } else {
                                GbaText(
                                    tr(value),
                                    OptionColors.muted,
                                    OptionColors.mutedShadow,
                                    metrics,
                                )
                            }
                        }
                    }
                }
            } else {
                // With neither a slider nor a value, the row holds only the label part.
                if (value != null) {
                    Row(
                        modifier = Modifier.weight(1.0f - labelWeight).padding(end = gap),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        if (highlighted) {
                            GbaText(
                                tr(value),
                                OptionColors.value,
                                OptionColors.valueShadow,
                                metrics,
                            )
                        } else {
                            GbaText(
                                tr(value),
                                OptionColors.muted,
                                OptionColors.mutedShadow,
                                metrics,
                            )
                        }
                        if (valueBadge != null) {
                            OptionBadge(
                                valueBadge,
                                metrics,
                                Modifier.padding(start = metrics.u * 6),
                            )
                        }
                    }
                }
            }
        }
        // The subtitle uses smaller metrics and is always muted, even on the highlighted line. Its
        // end padding equals the value column's, so both stop at the same edge.
        if (subtitle != null) {
            val smallMetrics = subtitleMetrics(metrics)
            val subColor = OptionColors.muted
            val subShadow = OptionColors.mutedShadow
            GbaText(
                tr(subtitle),
                subColor,
                subShadow,
                smallMetrics,
                Modifier.padding(end = gap),
            )
        }
    }
}

/** Metrics for subtitle text: 80% of the given metrics, independent of the user font size. */
@Composable
fun subtitleMetrics(m: GbaTextMetrics): GbaTextMetrics {
    val chrome: Float = 0.80f
    val s = AppFonts.currentSize.factor
    // In dense mode the subtitle never drops below one pixel.
    val dense = LocalDenseText.current
    return rememberGbaTextMetrics(
        unit = if (dense) {
            // The floor of 1 applies before the division by s. With fontPixel 5 and px 4, 5 × 0.8
            // / 4 = 1.0 stays; with fontPixel 2, 0.4 becomes 1.
            maxOf(1f, m.fontPixel * chrome / m.px) / s
        } else {
            m.fontPixel * chrome / m.px / s
        },
    )
}

/** Small tag box shown next to an option. */
@Composable
fun OptionBadge(
    text: String,
    m: GbaTextMetrics,
    modifier: Modifier = Modifier,
    color: Color = OptionColors.value,
    shadow: Color = if (OptionColors.gen1) Color.Transparent else TAG_SHADOW,
) {
    KeepCaps {
        GameTagBox(
            text = tr(text),
            color = color,
            pixelSize = m.px,
            modifier = modifier,
            textColor = OptionColors.badgeText,
            shadow = shadow,
        )
    }
}

@Composable
fun OptionRows(
    rows: List<Triple<String, String?, () -> Unit>>,
    m: GbaTextMetrics,
    modifier: Modifier = Modifier,
    selectedIndex: Int = -1,
    // Rows share the available height, never shorter than maxRowHeight and
    // never taller than the larger of minRowHeight and maxRowHeight.
    maxRowHeight: Dp = m.rowHeight * 1.20f,
    minRowHeight: Dp = m.lineHeight * 2.4f,
    labelWeight: Float = 0.58f,
    showCursor: Boolean = true,
    optionTag: (Int) -> String? = { null },
    optionTagEnabled: (Int) -> Boolean = { true },
    optionValue: (Int) -> String? = { null },
    onFocus: ((Int) -> Unit)? = null,
) = BoxWithConstraints(modifier = modifier) {
    // Dividing by rows.size is guarded by isNotEmpty, so an empty list never divides by zero.
    // coerceAtLeast keeps the upper bound at or above maxRowHeight, so coerceIn never gets an
    // inverted range. For example, with 300dp over 5 rows, 60dp clamps to 40dp when the bounds are
    // 24dp and 40dp.
    val rowHeight = if (rows.isNotEmpty() && maxHeight != Dp.Infinity) {
        (maxHeight / rows.size).coerceIn(maxRowHeight, minRowHeight.coerceAtLeast(maxRowHeight))
    } else {
        // Unbounded parent (measuring into an infinite height): fall back to
        // the original glyph-derived row height.
        maxRowHeight
    }
    // The rows scroll when they don't fit.
    val optionScroll = rememberScrollState()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(optionScroll),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        rows.forEachIndexed { index, (main, sub, action) ->
            val focused = index == selectedIndex
            OptionLine(
                label = main,
                subtitle = sub,
                selected = focused,
                m = m,
                modifier = Modifier.focusStart(focused),
                rowHeight = rowHeight,
                labelWidth = labelWeight,
                divider = showCursor && index < rows.lastIndex,
                value = optionValue(index),
                secondaryValue = optionTag(index)?.takeIf { optionTagEnabled(index) },
                onFocus = onFocus?.let { f -> { f(index) } },
                striped = index % 2 == 1,
                onClick = action,
            )
        }
    }
}

/**
 * A GBA-style menu row: a boxed, focusable button with an optional icon,
 * label and badge, coloured by its state and the active skin.
 */
@Composable
fun OptionButton(
    label: String?,
    metrics: GbaTextMetrics,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    value: Boolean = false,
    active: Boolean = true,
    contentDescription: String? = label,
    iconLayers: List<String>? = null,
    iconColor: Color? = null,
    colorPair: Pair<Color, Color>? = null,
    frameLayers: List<Pair<Color, Int>>? = null,
    widthUnits: Int = 8,
    padUnits: Int = 4,
    registerFocus: Boolean = false,
    rainbow: Boolean = true,
    badge: String? = null,
    labelOffset: Int = 0,
    forceFocus: Boolean = false,
    // Lines the label may wrap to.
    maxLines: Int = 1,
) {
    val m = metrics
    val unit = m.u
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // forceFocus draws the ring and focused colours without the row holding real focus.
    val renderFocused = focused || forceFocus
    val overlayStack = LocalOverlayStack.current
    // Enabled rows register with the enclosing overlay, if any.
    val focusRequester = remember { FocusRequester() }
    // Registration runs on every recomposition while active. Disabled rows never register, so the
    // overlay cannot pick them as a focus target.
    if (active) LocalOverlayStart.current?.register(focusRequester, registerFocus)
    // The slot is taken once per remembered row, so a row keeps its rainbow colour across
    // recompositions.
    val slot = remember { OptionColors.nextRainbowSlot() }
    // The rainbow recolours enabled rows that set neither their own colours
    // (colorPair) nor their own frame (frameLayers).
    val stamp = if (rainbow && active && colorPair == null && frameLayers == null) {
        OptionColors.rainbow(slot)
    } else null
    // A skin's button palette applies only to rows without rainbow or own
    // colours, and only while no game hue is set.
    val triad = CompanionSkins.current.activeColors
        ?.takeIf {
            stamp == null && colorPair == null && frameLayers == null &&
                it.buttonFill != null && CompanionSkins.gameHue == null
        }
    // The key pill is used only when no rainbow, frame or skin palette applies. A row with
    // colorPair but no frameLayers still gets the key pill, drawn with its own text colours.
    val fixed = if (stamp == null && frameLayers == null && triad == null) OptionColors.buttonKey else null
    // Text and shadow follow the row's state; disabled rows are muted.
    val radius = 3 * unit.value
    // Precedence matters: disabled beats everything, then colorPair, rainbow and value. So value
    // only recolours rows with neither rainbow nor colorPair.
    val fill = when {
        !active -> OptionColors.muted
        colorPair != null -> colorPair.first
        stamp != null -> stamp.text
        value -> OptionColors.value
        triad?.buttonText != null -> triad.buttonText!!
        fixed != null -> fixed.text
        else -> OptionColors.label
    }
    val shadow = when {
        !active -> OptionColors.mutedShadow
        colorPair != null -> colorPair.second
        stamp != null -> stamp.shadow
        value -> OptionColors.valueShadow
        triad?.buttonShadow != null -> triad.buttonShadow!!
        fixed != null -> fixed.shadow
        else -> OptionColors.labelShadow
    }
    // Rows drawn as a key pill get two extra units of bottom padding below the label.
    Row(
        modifier = modifier
            .focusRequester(focusRequester)
            .gbaFocusRing(renderFocused, PixelRoundedShape(radius.dp))
            // Tight rows (padUnits < 4) are at least one line tall, others a
            // full row.
            .heightIn(if (padUnits < 4) m.lineHeight else m.rowHeight)
            .drawBehind {
                if (fixed != null) {
                    // The key pill, in its low colour while focused.
                    drawKey(fixed, round = unit.toPx(), lowRadius = 3 * unit.toPx(),
                        fill = if (renderFocused) fixed.low else fixed.face)
                } else {
                    // The outline falls back from the row's own frame, to the rainbow frame, to
                    // the skin's layers, to the title layers.
                    val outline = (frameLayers ?: stamp?.frame ?: triad?.buttonLayers ?: OptionColors.titleLayers)
                        .inPx(unit.toPx())
                    val pill = when {
                        stamp != null -> if (renderFocused) stamp.focusFill else stamp.fill
                        // A focused skin fill is lightened a quarter of the way to white. For
                        // example, a black fill becomes a dark grey at 25% white.
                        triad?.buttonFill != null -> if (renderFocused) lerp(triad.buttonFill!!, Color.White, 0.25f) else triad.buttonFill!!
                        renderFocused -> OptionColors.listFill
                        else -> OptionColors.titleFill
                    }
                    // The corner radius is three units. For example, a 2dp unit gives 6dp corners.
                    drawLayeredBox(outline, pill, radius.dp.toPx())
                }
            }
            .soundClickable(interaction, null, active) {
                // Record the clicked row so the overlay can restore focus to it.
                overlayStack?.lastClicked = focusRequester
                // The clicked row is recorded before onClick runs, so it is already set if onClick
                // opens an overlay.
                onClick()
            }
            // Icon-only rows carry their description on the whole row.
            .let {
                // An ImageVector icon carries its own description. Only pixel icons on label-less
                // rows need one on the whole row.
                if (label == null && iconLayers != null && contentDescription != null)
                    it.semantics { this.contentDescription = contentDescription }
                else it
            }
            .padding(horizontal = widthUnits * unit)
            .padding(top = padUnits * unit, bottom = (padUnits + if (fixed != null) 2 else 0) * unit),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(
                icon,
                contentDescription = contentDescription,
                modifier = Modifier.size(m.lineHeight),
                tint = fill,
            )
        }
        // Both kinds of icon may be given; each is drawn if set.
        if (iconLayers != null) {
            ShadowedPixelIcon(
                iconLayers,
                iconColor ?: fill,
                shadow,
                m,
                pixelSize = with(LocalDensity.current) { m.fontPixel.toDp() },
            )
        }
        // The gap appears only when an icon sits beside a label.
        if ((icon != null || iconLayers != null) && label != null) Spacer(Modifier.width(4 * unit))
        if (label != null) {
            GbaText(
                tr(label),
                color = fill, shadow = shadow, metrics = m,
                // labelOffset lifts the label by that many units.
                modifier = if (labelOffset != 0) Modifier.offset(y = -labelOffset * unit) else Modifier,
                bold = gameBoldLabels(), maxLines = maxLines,
            )
        }
        // New-content tag.
        if (badge != null) {
            OptionBadge(
                badge,
                m,
                Modifier.padding(start = 4 * unit),
                color = OptionColors.newBadge,
            )
        }
    }
}

/** A key pill: the [k] outline around a body whose lower edge shows the key's depth (none while
 *  pressed), the face in [fill], and a shine line under the top edge when the key has one. */
private fun DrawScope.drawKey(k: KeyColors, round: Float, lowRadius: Float, fill: Color) {
    val depth = if (k.pressed) 0f else 2 * round
    val inner = Size(size.width - 2 * round, size.height - 2 * round)
    drawPixelRoundRect(k.outline, Offset.Zero, size, lowRadius, round)
    drawPixelRoundRect(k.depth, Offset(round, round), inner, lowRadius - round, round)
    drawPixelRoundRect(fill, Offset(round, round), Size(inner.width, inner.height - depth), lowRadius - round, round)
    k.shine?.let { drawRect(it, Offset(lowRadius, 2 * round), Size(size.width - 2 * lowRadius, round)) }
}

// Fills [color] behind the content, grown outwards on each side by LocalScrimBleed.
@Composable
fun Modifier.bleedingScrim(color: Color): Modifier {
    val bleed = LocalScrimBleed.current
    val layoutDirection = LocalLayoutDirection.current
    // Remembered on bleed, layout direction and colour, so the lambda is rebuilt only when one of
    // them changes.
    val drawScrim: DrawScope.() -> Unit = remember(bleed, layoutDirection, color) {
        {
            // Left and right come from the layout direction, so start and end bleed swap sides in
            // right-to-left layouts.
            val left = bleed.calculateLeftPadding(layoutDirection).toPx()
            val top = bleed.calculateTopPadding().toPx()
            val right = bleed.calculateRightPadding(layoutDirection).toPx()
            val bottom = bleed.calculateBottomPadding().toPx()
            // The rect starts at a negative offset and outgrows the bounds, e.g. a 4dp bleed on a
            // 100x50dp box draws 108x58dp from (-4, -4).
            drawRect(
                color = color,
                topLeft = Offset(-left, -top),
                size = Size(size.width + left + right, size.height + top + bottom),
            )
        }
    }
    return drawBehind(drawScrim)
}

@Composable
fun BackdropText(
    text: String,
    m: GbaTextMetrics,
    modifier: Modifier = Modifier,
) {
    GbaText(
        text,
        OptionColors.onBackdrop,
        OptionColors.onBackdropShadow,
        m,
        modifier,
    )
}

/**
 * A themed overlay: back handling plus a translucent background scrim that
 * dismisses the overlay when tapped. The content panel is inset 16dp inside
 * the scrim and swallows its own clicks.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun OptionOverlay(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Back dismisses this overlay.
    CompanionBackHandler(onBack = onDismiss)
    // Shared by the scrim and the panel; both clicks use no indication.
    val overlayInteractionSource = remember { MutableInteractionSource() }
    // Focus on open: this overlay advertises where its focus starts (the preferred
    // option, else the first focusable) and moves focus there once registered.
    val stack = LocalOverlayStack.current
    val startAt = remember { OverlayStart() }
    val starts = LocalFocusStarts.current
    if (stack != null && starts != null) DisposableEffect(startAt) {
        optionOverlayStartEffect(starts, startAt, this)
    }
    // This overlay's dismiss entry; it always calls the latest onDismiss.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    // Remembered once, so stack.lastClicked is captured at first composition and is not updated
    // afterwards.
    val entry = if (stack != null) remember {
        OverlayStack.Entry({ currentOnDismiss() }, stack.lastClicked)
    } else null
    // Register while composed and unregister on leave.
    if (stack != null && entry != null) {
        DisposableEffect(entry) {
            // Entries are appended on enter, so the last entry is the newest open overlay; the
            // exit rule above depends on this order.
            stack.entries.add(entry)
            onDispose { stack.entries.remove(entry) }
        }
        val inputModes = LocalInputModeManager.current
        LaunchedEffect(entry) {
            // Wait one frame, then move focus to the overlay's start.
            withFrameNanos { }
            // A preferred start wins over the first focusable; if neither was set, focus is left
            // where it is.
            val requester = startAt.preferred ?: startAt.first
            if (requester != null) {
                if (inputModes.inputMode == InputMode.Touch) {
                    // Under touch input the target is only noted for a later jump.
                    FocusJump.target = requester
                } else {
                    // Clears any target noted under touch input so a later jump cannot pull focus
                    // away from this overlay.
                    FocusJump.target = null
                    // A failing request is swallowed, so focus simply stays where it was.
                    runCatching { requester.requestFocus() }
                }
            }
        }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .bleedingScrim(Color(0xE6000000))
            // The scrim itself never takes focus; a tap on it dismisses.
            .focusProperties { canFocus = false }
            .soundClickable(
                interactionSource = overlayInteractionSource,
                indication = null,
                onClick = onDismiss,
            )
            .padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = modifier
                // Focus may leave the panel only while a newer overlay sits on top of this one;
                // otherwise leaving is cancelled.
                .focusProperties {
                    // Without a stack the condition is false, so focus can never leave the panel;
                    // with one, it may leave only when this entry is not the last one registered.
                    exit = {
                        if (stack != null && stack.entries.lastOrNull() != entry) FocusRequester.Default
                        else FocusRequester.Cancel
                    }
                }
                .focusGroup()
                // Swallow clicks so the panel is not treated as a scrim tap.
                .focusProperties { canFocus = false }
                .clickable(indication = null, interactionSource = overlayInteractionSource, onClick = {}),
            contentAlignment = Alignment.TopStart,
        ) {
            // The content sees this overlay's focus start only when an overlay stack is present.
            CompositionLocalProvider(
                LocalOverlayStart provides if (stack != null) startAt else null,
            ) {
                content()
            }
        }
    }
}

// Registers the overlay's focus target while the effect is active.
private fun optionOverlayStartEffect(
  starts: FocusStarts,
  start: OverlayStart,
  scope: DisposableEffectScope,
): DisposableEffectResult = with(scope) {
    // Read lazily, so a preferred target set after registration is still picked up. The same
    // lambda instance is what onDispose removes.
    val target: () -> FocusRequester? = { start.preferred ?: start.first }
    starts.entries.add(target)
    onDispose { starts.entries.remove(target) }
}

/** Inside an overlay stack, moves focus to the page's preferred (or first) target after the first frame. */
@Composable
fun OverlayPage(key: Any?, content: @Composable () -> Unit) {
    val stack = LocalOverlayStack.current
    // A new key gives a fresh OverlayStart and relaunches the focus effect.
    val start = remember(key) { OverlayStart() }
    if (stack != null) {
        LaunchedEffect(start) {
            // Waits one frame so the page's content has composed and set its preferred or first
            // requester before focus is requested.
            withFrameNanos {}
            (start.preferred ?: start.first)?.let { runCatching { it.requestFocus() } }
        }
    }
    // Outside an overlay stack, children get null here and nothing is registered.
    CompositionLocalProvider(
        LocalOverlayStart provides if (stack == null) null else start,
    ) { content() }
}

@Composable
fun <T> OptionSelector(
    title: String,
    options: List<T>,
    selected: T,
    label: (T) -> String,
    m: GbaTextMetrics,
    onPick: (T) -> Unit,
    onDismiss: () -> Unit,
    subtitleOf: (T) -> String? = { null },
    hint: String? = null,
    isEnabled: (T) -> Boolean = { true },
    detailOf: (T) -> String? = { null },
    fontOf: (T) -> FontChoice? = { null },
    contentOf: (T) -> (@Composable () -> Unit)? = { null },
    initialIndex: Int? = null,
) {
    val alternate = rememberGbaTextMetrics(1.25f)
    OptionOverlay(onDismiss = onDismiss, modifier = Modifier.widthIn(min = 360.dp, max = 480.dp)) {
        OptionSelectorContent(
            metrics = m, title = title, subtitle = hint, options = options, selectedValue = selected,
            selectedIndex = initialIndex, label = label, detail = detailOf, secondary = subtitleOf,
            content = contentOf, font = fontOf, enabled = isEnabled, alternateMetrics = alternate,
            onSelect = { onPick(it); onDismiss() }, onBack = onDismiss,
        )
    }
}

// Content of the option selector: a title window above a scrolling list of
// option lines, with an optional subtitle and a trailing cancel line.
@Composable
private fun <T> OptionSelectorContent(
    metrics: GbaTextMetrics,
    title: String,
    subtitle: String?,
    options: List<T>,
    selectedValue: T,
    selectedIndex: Int?,
    label: (T) -> String,
    detail: (T) -> String?,
    secondary: (T) -> String?,
    content: (T) -> (@Composable () -> Unit)?,
    font: (T) -> FontChoice?,
    enabled: (T) -> Boolean,
    alternateMetrics: GbaTextMetrics,
    onSelect: (T) -> Unit,
    onBack: () -> Unit,
) {
    BoxWithConstraints {
        val u = metrics.u
        // Two subtitle lines plus the 4u vertical padding on each side; no subtitle takes no
        // space.
        val subtitleHeight = subtitle?.let { subtitleMetrics(metrics).lineHeight * 2 + (8 * u) } ?: 0.dp
        // Under an unbounded height constraint, assume room for twenty rows instead of subtracting
        // from infinity.
        val availableListHeight = if (maxHeight == Dp.Infinity) {
            metrics.rowHeight * 20
        } else {
            maxHeight - (40 * u) - metrics.lineHeight - subtitleHeight
        }
        // Space shared evenly between the options and the cancel line.
        val smallestAutoSpacing = availableListHeight / (options.size + 1)
        // Tight spacing keeps the base metrics; only roomier lists switch to alternateMetrics.
        val itemHeightMetrics = if (
            smallestAutoSpacing <= metrics.rowHeight * 1.12f
        ) metrics else alternateMetrics
        // Clamped to 1.12–1.35 rows; with a 20dp row this gives 22.4dp to 27dp, so the list
        // scrolls rather than shrinking further.
        val itemHeight = smallestAutoSpacing.coerceIn(
            metrics.rowHeight * 1.12f,
            metrics.rowHeight * 1.35f,
        )
        val cancelLabel = tk("CANCEL")
        // -1 means no line has been described yet; options.size stands for the cancel line.
        var focusedIndex by remember { mutableStateOf(-1) }
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            OptionTitleWindow(
                title = title,
                metrics = metrics,
                onBack = onBack,
            )
            Spacer(modifier = Modifier.height(4 * u))
            OptionListWindow(metrics = metrics, modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    subtitle?.let {
                        GbaText(
                            text = tr(it),
                            color = OptionColors.muted,
                            shadow = OptionColors.mutedShadow,
                            metrics = subtitleMetrics(metrics),
                            modifier = Modifier.padding(horizontal = 8 * u, vertical = 4 * u),
                            maxLines = Int.MAX_VALUE,
                        )
                    }
                    options.forEachIndexed { index, option ->
                        val isSelected = option == selectedValue
                        val label = label(option)
                        // A non-null selectedIndex overrides focus; otherwise the selected value
                        // stays highlighted until another line is described.
                        val focused = selectedIndex?.let { it == index }
                            ?: (isSelected && (focusedIndex < 0 || focusedIndex == index))
                        // A line with detail text grows by one subtitle line.
                        val optionHeight = itemHeight + if (detail(option) == null) {
                            0.dp
                        } else {
                            subtitleMetrics(itemHeightMetrics).lineHeight
                        }
                        // Keyed on index so the callback keeps its identity across recompositions.
                        val onShowDescription = remember(index) {
                            { focusedIndex = index }
                        }
                        // Rebuilt only when the handler or the option changes.
                        val onSelected = remember(onSelect, option) {
                            { onSelect(option) }
                        }
                        OptionLine(
                            label = label,
                            null,
                            selected = focused,
                            m = itemHeightMetrics,
                            secondaryValue = secondary(option),
                            subtitle = detail(option),
                            leading = content(option),
                            onFocus = onShowDescription,
                            labelWidth = 0.85f,
                            focusable = enabled(option),
                            font = font(option),
                            rowHeight = optionHeight,
                            striped = index % 2 == 1,
                            showArrow = isSelected,
                            onClick = onSelected,
                        )
                    }
                    // Index options.size is one past the last option, matching the cancel line's
                    // selectedIndex check.
                    val onCancelDescription = remember(options) {
                        { focusedIndex = options.size }
                    }
                    OptionLine(
                        label = cancelLabel,
                        null,
                        selected = selectedIndex == options.size,
                        m = itemHeightMetrics,
                        rowHeight = itemHeight,
                        onFocus = onCancelDescription,
                        onClick = onBack,
                    )
                }
            }
        }
    }
}

/**
 * Generic confirmation dialog. Two buttons: Cancel on the left, Confirm on the
 * right. The confirm button uses a filled style so it reads as the
 * "primary intent" of the dialog.
 */
@Composable
fun OptionConfirm(
    title: String,
    message: String,
    confirmLabel: String,
    m: GbaTextMetrics,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    cancelLabel: String? = tk("CANCEL"),
    /** What to do when the cancel button is tapped. Defaults to
     *  [onDismiss] so the dialog just closes. */
    cancelAction: () -> Unit = onDismiss,
    /**
     * Which button is shown as selected.
     * `false` = cancel, `true` = confirm, `null` (default) = neither.
     */
    focusCancel: Boolean? = null,
    /**
     * Optional secondary line shown in the title window.
     */
    note: String? = null
) {
    // The overlay is given onDismiss, not cancelAction, so a custom cancel action runs only when
    // the cancel button itself is tapped.
    OptionOverlay(onDismiss = onDismiss, modifier = Modifier.widthIn(max = 480.dp)) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            OptionTitleWindow(
                title = title,
                metrics = m,
                title2 = note
            )
            // The gap scales with m.u; for example, m.u = 2dp gives an 8dp gap.
            Spacer(Modifier.height(m.u * 4))
            OptionListWindow(metrics = m, modifier = Modifier.fillMaxWidth()) {
                val labelFill = OptionColors.label
                val labelShadow = OptionColors.labelShadow
                // Both flags are false when focusCancel is null, so neither button is drawn as
                // selected.
                val cancelFocused = focusCancel == false
                val confirmFocused = focusCancel == true
                // Scrollable message text, with the buttons directly
                // beneath in a horizontal row that fills the dialog
                // width — left button = cancel, right button = confirm.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // weight(1f, fill = false) lets a long message shrink and scroll so the button
                    // row below stays on screen, while a short message keeps only its own height
                    // instead of stretching to fill the column.
                    GbaText(
                        text = message,
                        color = labelFill, shadow = labelShadow,
                        metrics = m,
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = m.u * 8, vertical = m.u * 4),
                        maxLines = Int.MAX_VALUE
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(m.u * 4),
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = m.u * 4, vertical = m.u * 4)
                    ) {
                        // Buttons are taller than list rows
                        // (rowHeight * 1.4) and share the dialog
                        // width equally via weight(1f).
                        if (cancelLabel != null) {
                            // Tapping this button runs cancelAction, which falls back to onDismiss
                            // when the caller passes none.
                            OptionButton(
                                label = cancelLabel,
                                metrics = m,
                                onClick = cancelAction,
                                forceFocus = cancelFocused,
                                modifier = Modifier
                                    .weight(1f)
                                    .height(m.rowHeight * 1.4f)
                            )
                        }
                        // The confirm button is always shown. When cancelLabel is null, it is the
                        // only weighted child, so it takes the whole row width instead of half.
                        OptionButton(
                            label = confirmLabel,
                            metrics = m,
                            onClick = onConfirm,
                            value = true,
                            forceFocus = confirmFocused,
                            modifier = Modifier
                                .weight(1f)
                                .height(m.rowHeight * 1.4f)
                        )
                    }
                }
            }
        }
    }
}


/** The backdrop behind a game's screens: the PBR backdrop on Battle
 * Revolution, a hand-drawn one for 3DS games with their own look, a flat
 * tone for Heart Gold and Soul Silver, a party pattern for DS games,
 * otherwise the game's background image. A game with no background draws
 * nothing. */
@Composable
fun GameBackdrop(game: GameKind, modifier: Modifier = Modifier.fillMaxSize()) {
    // A look's own backdrop, when it draws one, replaces everything below.
    if (LookBackdrop(true, modifier, OptionColors.backdropScrim)) return
    // The modern look draws its own backdrop, except for 3DS games with
    // their own look and in Battle Revolution.
    val ownLook = isN3ds(game) && CompanionSkins.n3dsOwnLook
    // This returns before the wash and dim are built, so the modern backdrop never gets them.
    if (modernView && !ownLook && !battleRevolution) {
        ModernBackdrop(modifier)
        return
    }
    // The theme's ambience dims the whole backdrop and the active game's
    // wash tints it. Game Boy games get a fixed, heavier dim whenever the
    // ambience is on.
    var scrim = OptionColors.backdropScrim
    // This replaces the theme's amount outright, but only when the ambience is on at all.
    if (scrim > 0f && isGameBoyGame(game)) scrim = 0.9f
    val wash = AppColors.theme.gameWash
    // The draw layer is only added when there is a wash or a dim to draw.
    val backgroundModifier = if (scrim > 0f || wash != null) {
        modifier.drawWithContent {
            // The game's image is drawn first so the wash and dim below apply on top of it.
            drawContent()
            // The wash multiplies before the dim is laid over, so the tint is darkened along with
            // the image.
            if (wash != null) drawRect(wash, blendMode = BlendMode.Multiply)
            if (scrim > 0f) drawRect(NIGHT.copy(alpha = scrim))
        }
    } else modifier
    if (battleRevolution) {
        Box(backgroundModifier, contentAlignment = Alignment.TopStart) { PbrBackdrop() }
        return
    }
    // 3DS games with their own look get a hand-drawn backdrop tinted per game.
    if (ownLook) {
        Box(backgroundModifier, contentAlignment = Alignment.TopStart) { XyBackdrop(tint = XyTint.forGame(game)) }
        return
    }
    // Heart Gold and Soul Silver get a flat signature tone.
    if (game.isHgss()) {
        Canvas(backgroundModifier) { drawRect(HGSS_BACKDROP) }
        return
    }
    // DS games get a composed party pattern.
    dsPartyPattern(game)?.let { base ->
        DsBackdrop(base, backgroundModifier, 0f)
        return
    }
    val backdrop = rememberGameBackground(game) ?: return
    if (backdrop.tiled) {
        Canvas(backgroundModifier) {
            // Tiles scale up by whole steps of 240 px of canvas width.
            val scale = max(1, (size.width / 240f).toInt())
            val tile = backdrop.image.width * scale
            // The last row and column start inside the canvas and may run past its edge, so no gap
            // is left.
            for (y in 0 until size.height.toInt() step backdrop.image.height * scale) {
                for (x in 0 until size.width.toInt() step tile) {
                    drawImage(
                        image = backdrop.image,
                        dstOffset = IntOffset(x, y),
                        dstSize = IntSize(tile, backdrop.image.height * scale),
                        filterQuality = FilterQuality.None,
                    )
                }
            }
        }
    } else {
        // Crop fills the whole area, trimming overflow, and no filtering keeps pixel art sharp.
        Image(
            backdrop.image,
            null,
            backgroundModifier,
            contentScale = ContentScale.Crop,
            filterQuality = FilterQuality.None,
        )
    }
}

/**
 * The whole-app backdrop drawn behind the pages. [double] is passed on to
 * the backdrop page.
 */
@Composable
fun AppBackdrop(double: Boolean = false) {
    AppBackdropPage(double)
}

/**
 * App backdrop: the look-picture backdrop if one is shown, else the modern
 * backdrop, else the daisy backdrop outside palette-gen mode. In palette-gen
 * mode it paints two-colour stripes tinted by the theme's game wash.
 */
@Composable
private fun AppBackdropPage(overlay: Boolean) {
    // Look-picture mode: the chosen image is the page backdrop.
    if (LookBackdrop(companion = OptionColors.inGame, scrim = OptionColors.backdropScrim)) return
    // Modern-GBA view mode.
    if (modernView) { ModernBackdrop(); return }
    // Outside palette-gen mode the daisy backdrop is used.
    if (!OptionColors.inGame) { DaisyBackdrop(overlay); return }
    // Palette-gen mode: fixed stripe colours tinted by the theme's game wash.
    val metrics = rememberGbaTextMetrics()
    val a = appBackdropPageWashed(AppColors.theme.gameWash, Color(0xFF4AADA5))
    val b = appBackdropPageWashed(AppColors.theme.gameWash, Color(0xFF398C8C))
    // A positive backdrop scrim pulls both stripe colours toward NIGHT.
    val darken = OptionColors.backdropScrim
    // Only a positive scrim tints; at 0.5 each channel sits halfway to NIGHT.
    val aa = if (darken > 0f) lerp(a, NIGHT, darken) else a
    val bg2 = if (darken > 0f) lerp(b, NIGHT, darken) else b
    Canvas(Modifier.fillMaxSize()) {
        val px = metrics.px
        // This full fill provides the bg2 rows left between the stripes.
        drawRect(bg2)
        var y = 0f
        // Rows of aa, px high, alternate with bg2 rows of the same height, so the pattern repeats
        // every 2*px; with px = 3, stripes start at y = 0, 6, 12 and stop once y reaches the
        // height.
        while (y < size.height) {
            drawRect(aa, topLeft = Offset(0f, y), size = Size(size.width, px.toFloat()))
            y += 2 * px
        }
    }
}

// Multiplies the raw colour's channels by the wash colour's; no wash leaves it unchanged.
private fun appBackdropPageWashed(washed: Color?, raw: Color): Color =
    washed?.let { w -> Color(raw.red * w.red, raw.green * w.green, raw.blue * w.blue) } ?: raw

/**
 * Theme backdrop: the themed look-picture backdrop if one is shown, else the
 * modern backdrop, else the daisy backdrop without overlay.
 */
@Composable
fun ThemeBackdrop() {
    // Unlike the page backdrop, the look picture is always requested themed here.
    if (LookBackdrop(companion = true, scrim = OptionColors.backdropScrim)) return
    if (modernView) { ModernBackdrop(); return }
    DaisyBackdrop(overlay = false)
}

@Composable
fun OptionTextField(
    value: String,
    onValueChange: (String) -> Unit,
    m: GbaTextMetrics,
    modifier: Modifier = Modifier,
    label: String? = null,
    isPassword: Boolean = false,
    minLines: Int = 1,
    asciiOnly: Boolean = false,
    isNumber: Boolean = false,
    suggestions: List<String>? = null,
    /** Start in editing mode and ask for the field's focus right away. */
    startEditing: Boolean = false,
) {
    val u = m.u
    var isFocused by remember { mutableStateOf(false) }
    var isVisible by remember { mutableStateOf(false) }
    var fieldFocused by remember { mutableStateOf(false) }
    // Whether the inner text field may take focus; a confirm key turns it on.
    var editing by remember { mutableStateOf(startEditing) }
    // Shared text-input focus; the token identifies this field's claim on it.
    val textInputFocus = LocalTextInputFocus.current
    // Identity-only object, kept across recompositions, so release matches this field's claim
    // alone.
    val fieldToken = remember { Any() }
    val focusRequester = remember { FocusRequester() }
    // The key that started editing; its KeyUp is consumed so it does not reach the text field.
    val swallowKeyUp = remember { mutableStateOf<Key?>(null) }
    // Runs once when the field enters composition; later changes to startEditing do not re-request
    // focus.
    if (startEditing) {
        LaunchedEffect(Unit) {
            try { focusRequester.requestFocus() } catch (_: Throwable) {}
        }
    }
    // It hands its claim back on the way out, however it leaves.
    DisposableEffect(textInputFocus, fieldToken) {
        onDispose { textInputFocus?.set(fieldToken, false) }
    }
    val masked = isPassword && !isVisible
    Box(
        // The outer box holds focus while not editing; a confirm key enters
        // editing and moves focus into the text field.
        modifier
            .fillMaxWidth()
            .onPreviewKeyEvent { event ->
                val ck = event.key
                // The KeyUp for the key that opened editing — see [swallowKeyUp].
                if (event.type == KeyEventType.KeyUp
                    && ck == swallowKeyUp.value
                ) {
                    // Consumed once, then cleared. Later KeyUps of the same key pass through
                    // normally.
                    swallowKeyUp.value = null
                    return@onPreviewKeyEvent true
                }
                // While editing, every key goes on to the text field untouched.
                if (editing) return@onPreviewKeyEvent false
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Only confirm keys enter editing.
                if (ck == Key.Enter || ck == Key.NumPadEnter
                    || ck == Key.DirectionCenter || ck == Key.ButtonA
                ) {
                    // Set before requesting focus, because the field's canFocus reads this flag.
                    editing = true
                    swallowKeyUp.value = ck
                    // If focus cannot be moved, the failure is ignored and editing stays on until
                    // focus or a tap ends it.
                    try { focusRequester.requestFocus() }
                    catch (_: Throwable) {}
                    return@onPreviewKeyEvent true
                }
                false
            }
            .onFocusChanged { s ->
                // Exit editing when focus leaves the box and the field inside it
                if (!s.hasFocus && editing) editing = false
                // This is the box's own focus only. The hasFocus check above also covers the inner
                // field.
                isFocused = s.isFocused
            }
            .focusable()
            .pointerInput(Unit) {
                // A tap that the text field does not consume leaves editing.
                awaitEachGesture {
                    // Read on the Final pass so the text field has already had its chance to
                    // consume this pointer.
                    val down = awaitPointerEvent(PointerEventPass.Final)
                    // A gesture with no changes is ignored, and editing is left as is.
                    val downId = down.changes.firstOrNull()?.id ?: return@awaitEachGesture
                    // A consumed down means a child, normally the text field, handled the press.
                    val launch = down.changes.any { it.isConsumed && it.id == downId }
                    var up = null as PointerInputChange?
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Final)
                        // If the pointer vanishes from the event, the last change seen counts as
                        // the up.
                        val change = event.changes.firstOrNull { it.id == downId } ?: break
                        up = change
                        if (!change.pressed) break
                    }
                    // Editing stays on only when both the down and the up were consumed. A tap on
                    // the padding or elsewhere in the box ends editing.
                    val didLaunch = (up?.isConsumed == true) && launch
                    if (!didLaunch) editing = false
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The field can take focus only while editing.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester)
                .focusProperties { this.canFocus = editing }
                // Leave editing on focus loss so entering again needs a confirm key.
                .onFocusChanged { f ->
                    fieldFocused = f.isFocused
                    if (f.isFocused) textInputFocus?.set(fieldToken, true)
                    if (!f.isFocused) {
                        // Released here as well as on dispose, so a field that loses focus but
                        // stays on screen gives up its claim.
                        textInputFocus?.set(fieldToken, false)
                        editing = false
                    }
                }
                .gbaFocusRing(fieldFocused || isFocused, PixelRoundedShape(2 * u))
                .drawBehind {
                    // Drawn before the padding modifier, so the background spans the padded area
                    // too.
                    drawLayeredBox(
                        inPx(OptionColors.titleLayers, u.toPx()),
                        OptionColors.titleFill,
                        2 * u.toPx(),
                    )
                }
                .padding(horizontal = 6 * u, vertical = 5 * u),
            textStyle = gbaTextStyle(pixelFontFamily(), m)
                .copy(color = OptionColors.label),
            cursorBrush = SolidColor(OptionColors.value),
            singleLine = minLines == 1,
            minLines = minLines,
            keyboardOptions = when {
                // Order sets precedence. Password beats number, which beats asciiOnly, so only one
                // keyboard type applies.
                isPassword -> KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password)
                isNumber -> KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Number)
                asciiOnly -> KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Ascii,
                )
                else -> KeyboardOptions.Default
            },
            visualTransformation = if (masked) PasswordVisualTransformation() else VisualTransformation.None,
            decorationBox = { inner ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Weight 1 leaves the remaining width for the SHOW/HIDE toggle.
                    Box(Modifier.weight(1f)) {
                        // Suggestions win over the label. Both show only while the value is empty,
                        // e.g. ["A", "B"] shows "A · B".
                        if (value.isEmpty() && !suggestions.isNullOrEmpty()) {
                            BasicText(
                                text = suggestions.joinToString(" · "),
                                style = gbaTextStyle(pixelFontFamily(), m)
                                    .copy(color = OptionColors.label.copy(alpha = 0.4f)),
                                // Placeholder text is hidden from accessibility.
                                modifier = Modifier.clearAndSetSemantics { },
                            )
                        } else if (value.isEmpty() && !label.isNullOrBlank()) {
                            BasicText(
                                label,
                                style = gbaTextStyle(pixelFontFamily(), m)
                                    .copy(color = OptionColors.label.copy(alpha = 0.4f)),
                                modifier = Modifier.clearAndSetSemantics { },
                            )
                        }
                        // Composed last so the typed text and cursor sit on top of any
                        // placeholder.
                        inner()
                    }
                    // Toggle between masked and plain password text.
                    if (isPassword) {
                        // Only flips masking. The value itself is never changed here.
                        BasicText(
                            text = if (isVisible) "HIDE" else "SHOW",
                            style = gbaTextStyle(pixelFontFamily(), m)
                                .copy(color = OptionColors.label),
                            modifier = Modifier
                                .padding(start = 2 * u)
                                .clickable { isVisible = !isVisible },
                        )
                    }
                }
            },
        )
    }
}

private fun optionTextFieldIsPasswordVisible(state: MutableState<Boolean>) = state.value

private fun optionTextFieldSetPasswordVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun optionTextFieldIsFocused(state: MutableState<Boolean>) = state.value

private fun optionTextFieldSetFocused(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun optionTextFieldIsActive(state: MutableState<Boolean>) = state.value

private fun optionTextFieldSetActive(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun optionTextFieldCurrentKey(state: MutableState<Key?>) = state.value

private fun optionTextFieldSetCurrentKey(state: MutableState<Key?>, value: Key?) { state.value = value }

val NIGHT = Color(0xFF0A0D14)

private fun optionLineLatestFlag(state: State<Boolean>) = state.value

private fun optionLineLatestAction(state: State<out () -> Unit>) = state.value

private fun optionOverlayLatestAction(state: State<out () -> Unit>) = state.value

private fun optionTextFieldOnPasswordFocus(
    passwordFieldNeedsUnmask: MutableState<Boolean?>,
    passwordFieldFocused: MutableState<Boolean>,
    focusState: FocusState,
) {
    optionTextFieldSetActive(passwordFieldFocused, focusState.isFocused)
    // Gaining focus also clears passwordFieldNeedsUnmask, so both focus gain and focus loss leave
    // it false.
    if (focusState.isFocused) {
        passwordFieldNeedsUnmask.value = false
    }
}

private fun optionTextFieldOnFocusTracking(
    passwordFieldNeedsUnmask: MutableState<Boolean?>,
    focus: TextInputFocus?,
    estadoSlot: Any,
    passwordFieldFocused: MutableState<Boolean>,
    focusState: FocusState,
) {
    // Only a focused-to-unfocused transition clears the flag, so the stored previous focus must be
    // read before it is overwritten below.
    if (optionTextFieldIsFocused(passwordFieldFocused) && !focusState.isFocused) {
        passwordFieldNeedsUnmask.value = false
    }
    optionTextFieldSetFocused(passwordFieldFocused, focusState.isFocused)
    // With no TextInputFocus supplied, the focus change is tracked locally only and not reported
    // for estadoSlot.
    focus?.set(estadoSlot, focusState.isFocused)
}

// Content of an option text field: optional leading icon, the input with its
// hint shown while empty, and an optional password-visibility toggle.
@Composable
internal fun optionTextFieldSlot(
    labelIcon: List<String>?,
    active: Boolean,
    sc: Float,
    metrics: GbaTextMetrics,
    label: String,
    hint: String?,
    passwordVisible: MutableState<Boolean>,
    inner: @Composable () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (labelIcon != null) {
            PixelIcon(
                bitmap = labelIcon,
                color = OptionColors.muted,
                modifier = Modifier.size(metrics.lineHeight),
            )
            Spacer(Modifier.width((4f * sc).dp))
        }
        // Weight 1f gives the input all remaining width, which keeps the toggle pinned at the end
        // of the row.
        Box(modifier = Modifier.weight(1f)) {
            // The hint sits under inner in the same Box, so it shows only while label is empty and
            // a hint exists.
            if (label.isEmpty() && hint != null) {
                GbaText(
                    hint,
                    color = OptionColors.muted,
                    shadow = OptionColors.mutedShadow,
                    metrics = metrics,
                )
            }
            inner()
        }
        // The visibility toggle is drawn only when active is true, so an inactive field has no eye
        // icon.
        if (active) {
            val eyeInteractionSource = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .padding(start = (4f * sc).dp)
                    .clickable(interactionSource = eyeInteractionSource, indication = null) {
                        optionTextFieldSetPasswordVisible(passwordVisible, !optionTextFieldIsPasswordVisible(passwordVisible))
                    }
                    .semantics {
                        // The description names the action a tap performs: while the password is
                        // visible it reads "Hide password".
                        contentDescription = if (optionTextFieldIsPasswordVisible(passwordVisible)) tr("Hide password") else tr("Show password")
                    },
            ) {
                PixelIcon(
                    bitmap = if (optionTextFieldIsPasswordVisible(passwordVisible)) PixelIcons.eyeClosed else PixelIcons.eyeOpen,
                    color = OptionColors.label,
                    modifier = Modifier.size(metrics.lineHeight),
                )
            }
        }
    }
}
