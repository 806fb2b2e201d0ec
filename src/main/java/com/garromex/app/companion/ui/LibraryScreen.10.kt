package com.garromex.app.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.i18n.tr

/**
 * Content of the game menu dropdown: either a single column of entries, or the entries split into two
 * balanced columns separated by a vertical border, with alternating shading across the split.
 */
@Composable
private fun ColumnScope.libraryGameMenuContent(
    twoColumns: Boolean,
    list: List<LibraryMenuItem>,
    fillWidth: Boolean,
    menuSize: DpSize,
    onClick: () -> Unit,
    m: GbaTextMetrics,
    borderWidth: Dp,
) {
    if (!twoColumns) {
        list.forEach { item ->
            libraryGameMenuItem(list, onClick, m, item)
        }
    } else {
        // The first column takes the extra entry when the count is odd.
        var half = (list.size + 1) / 2
        // A fill-width row is the menu width less 32dp. For example, a 200dp menu gives a 168dp
        // row.
        Row(
            modifier = Modifier.let { if (fillWidth) (it.width(menuSize.width - 32.dp)) else it }.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // With fillWidth the two columns split the row equally by weight. Otherwise each
            // column is as wide as its widest entry.
            Column(
                modifier = Modifier.let { if (fillWidth) (it.weight(1f)) else it.width(IntrinsicSize.Max) },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                list.take(half).forEachIndexed { i, item ->
                    libraryGameMenuItem(list, onClick, m, item, i % 2 == 1)
                }
            }
            // The divider fills the row height only because the Row measures at IntrinsicSize.Min.
            // It is inset by four border widths at each end: a 1dp border gives a 4dp gap above
            // and below.
            Box(modifier = Modifier.fillMaxHeight().padding(vertical = (borderWidth * 4f)).width(borderWidth).background(getLibraryMenuBorder()))
            Column(
                modifier = Modifier.let { if (fillWidth) (it.weight(1f)) else it.width(IntrinsicSize.Max) },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The right column starts shaded (i even) while the left starts unshaded (i odd),
                // so the two cells in any row always differ and the shading forms a checkerboard
                // across the split.
                list.drop(half).forEachIndexed { i, item ->
                    libraryGameMenuItem(list, onClick, m, item, i % 2 == 0)
                }
            }
        }
    }
}

/**
 * Defaults to null, so readers must handle the case where no segment is provided.
 */
internal val LocalListSegment: ProvidableCompositionLocal<ListSegment?> = compositionLocalOf { null }

/**
 * The dot-menu affordance beside a library tile: a MoreVert icon in the label colour inside a
 * pixel-rounded clickable box.
 */
@Composable
fun LibraryMenuDots(m: GbaTextMetrics, onClick: () -> Unit) {
    // The same 3-unit size sets both the corner radius and the padding.
    val unit = 3f
    Box(
        modifier = Modifier
            .clip(PixelRoundedShape(m.u * unit))
            .keyDrivenFocus()
            .clickable(onClick = onClick)
            .padding(m.u * unit),
        contentAlignment = Alignment.TopStart,
    ) {
        Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = tr("ROM options"),
            modifier = Modifier.size(m.lineHeight),
            tint = OptionColors.label,
        )
    }
}

/**
 * Long-press handler: a LongPress haptic buzz, then runs [open].
 */
@Composable
fun libraryLongPress(open: () -> Unit): () -> Unit {
    val haptic = LocalHapticFeedback.current
    // Keyed on open and haptic, so the returned lambda keeps its identity until either one
    // changes.
    return remember(open, haptic) {
        {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            open()
        }
    }
}
