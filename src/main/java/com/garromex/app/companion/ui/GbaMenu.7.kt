package com.garromex.app.companion.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.gbaFocusRing

/**
 * A GBA-style menu row: a boxed, focusable button with an optional icon,
 * label and badge, coloured by its state and the active skin.
 */
@Composable
fun OptionButton(
    label: String?,
    m: GbaTextMetrics,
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
) {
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
                    drawLayeredBox(outline, pill, radius.dp.toPx(), pixelSnap = true)
                }
            }
            .soundClickable(interaction, null, active) {
                // Record the clicked row so the overlay can restore focus to it.
                overlayStack?.setLastClicked(focusRequester)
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
                iconSize = with(LocalDensity.current) { m.fontPixel.toDp() },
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
                bold = gameBoldLabels(),
            )
        }
        // New-content tag.
        if (badge != null) {
            OptionBadge(
                badge,
                m,
                Modifier.padding(start = 4 * unit),
                background = OptionColors.newBadge,
            )
        }
    }
}
