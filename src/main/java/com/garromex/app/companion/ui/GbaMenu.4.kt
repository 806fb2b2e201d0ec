package com.garromex.app.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.ui.theme.FontChoice

@Composable
fun OptionLine(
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
            overlayStack?.setLastClicked(rowFocus)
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
            OptionLineContent(
                font,
                secondaryValue,
                leading,
                description,
                value,
                chevronColumn,
                focusable,
                indent,
                subtitle,
                labelWidth,
                slider,
                label,
                m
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

