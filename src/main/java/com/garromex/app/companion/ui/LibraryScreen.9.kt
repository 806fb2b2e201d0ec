package com.garromex.app.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * One row of the library game menu. Danger items use the value colours
 * instead of the label colours; by default every second row is striped.
 * Clicking dismisses the menu, then runs the item's action.
 */
@Composable
private fun libraryGameMenuItem(
    list: List<LibraryMenuItem>,
    onClick: () -> Unit,
    metrics: GbaTextMetrics,
    item: LibraryMenuItem,
    stripe: Boolean = list.indexOf(item) % 2 == 1
) {
    val labelColor = if (item.danger) OptionColors.value else OptionColors.label
    // Stripe comes from list.indexOf, so an item equal to an earlier entry takes that entry's
    // stripe, and an item not in the list gets -1 % 2 == -1, which leaves it unstriped.
    DropdownMenuItem(
        modifier = Modifier
            .heightIn(min = 52.dp)
            .widthIn(min = 240.dp)
            .then(if (stripe) Modifier.background(OptionColors.rowStripe) else Modifier),
        onClick = {
            onClick()
            item.onClick()
        },
        leadingIcon = {
            val pixel = item.pixel
            if (pixel != null) PixelIcon(pixel, labelColor, Modifier.size(24.dp))
            else Icon(item.icon, contentDescription = null, tint = labelColor)
        },
        trailingIcon = null,
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The label uses its own metrics at scale 1f, not the passed metrics; those only
                // size the badge gap.
                GbaText(
                    item.label, labelColor,
                    if (item.danger) OptionColors.valueShadow else OptionColors.labelShadow,
                    rememberGbaTextMetrics(textScale = 1f)
                )
                // The badge text is 0.85 scale, set off by four of the caller's metric units.
                item.badge?.let { text ->
                    OptionBadge(
                        text = text,
                        metrics = rememberGbaTextMetrics(textScale = 0.85f),
                        modifier = Modifier.padding(start = metrics.u * 4),
                        textColor = OptionColors.newBadge
                    )
                }
            }
        }
    )
}

/**
 * The game menu popup: a filled dropdown with a border frame drawn over
 * its content, hosting the menu entries.
 */
@Composable
private fun libraryGameMenuPopup(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    borderWidth: Dp,
    showDividers: Boolean,
    list: List<LibraryMenuItem>,
    stripeRows: Boolean,
    textColor: Color,
    metrics: GbaTextMetrics
) {
    DropdownMenu(
        modifier = Modifier
            .background(OptionColors.titleFill)
            .drawWithContent(remember<ContentDrawScope.() -> Unit>(borderWidth) {
                {
                    // Content is drawn first so the border frame paints over the rows and their
                    // stripes. The draw lambda is remembered per borderWidth, so it is rebuilt
                    // only when the width changes.
                    drawContent()
                    drawLayeredFrame(this, listOf(libraryMenuBorder to borderWidth.toPx()), 0f)
                }
            }),
        expanded = expanded,
        onDismissRequest = onDismissRequest
    ) {
        // The dropdown's ColumnScope is passed as the last argument.
        libraryGameMenuColumnContent(
            showDividers, list, stripeRows, textColor,
            onDismissRequest, metrics, borderWidth, this
        )
    }
}
