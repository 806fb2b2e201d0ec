/*
 * Lays out the library's section navigation in one of two forms: a top bar that carries the
 * section strip itself when no side rail is given, or a side rail. Both hand LibraryNav the
 * selected section, the focused section (or null) and the pick callback. The top bar adds a row
 * with the open section's name and the header buttons pushed to its end.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.garromex.app.companion.LibrarySection
import com.garromex.app.companion.i18n.tr

/**
 * The bar above the library's page: without a side rail ([railWidth] null) it carries the section
 * strip itself; under it, the open section's name and the header's buttons ([header], else the
 * compact [headerEnd]).
 */
@Composable
fun LibraryTopBar(
    section: LibrarySection,
    metrics: GbaTextMetrics,
    uiMetrics: GbaTextMetrics,
    focused: Boolean,
    dense: Boolean,
    selectedSection: LibrarySection,
    railWidth: Dp?,
    toolsCelebrated: Boolean = false,
    onSection: (LibrarySection) -> Unit,
    header: (@Composable RowScope.() -> Unit)?,
    headerEnd: (@Composable RowScope.() -> Unit)?,
) {
    Column(Modifier.fillMaxWidth()) {
        // A non-null railWidth means LibrarySectionRail draws the sections, so the strip here is
        // skipped to avoid showing them twice.
        if (railWidth == null) {
            // The focus goes in as the shown section only while focused is true, else null.
            LibraryNav(
                selectedSection, rail = false, m = metrics, small = uiMetrics, atEnd = false,
                focused = section.takeIf { focused }, toolsCelebrated = toolsCelebrated, onPick = onSection,
            )
        }
        // header wins when both are given; with neither, the row holds only the section name.
        val buttons = header ?: headerEnd
        // Dense layouts take 1 unit of vertical padding instead of 3.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = metrics.u * 4, vertical = metrics.u * if (dense) 1 else 3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GbaText(tr(section.label), OptionColors.onBackdrop, OptionColors.onBackdropShadow, metrics)
            // The weighted spacer pushes the buttons to the row's end.
            Spacer(Modifier.weight(1f))
            buttons?.invoke(this)
        }
    }
}

/** The library's side rail: the sections stacked, [selected] drawn open. */
@Composable
fun LibrarySectionRail(
    metrics: GbaTextMetrics,
    uiMetrics: GbaTextMetrics,
    selected: LibrarySection,
    focused: Boolean,
    dense: Boolean,
    toolsCelebrated: Boolean = false,
    onSelected: (LibrarySection) -> Unit,
) {
    // The rail's top inset is 2 units when dense, else 4.
    LibraryNav(
        selected, rail = true, m = metrics, small = uiMetrics, atEnd = false,
        topInset = metrics.u * if (dense) 2 else 4,
        focused = selected.takeIf { focused }, toolsCelebrated = toolsCelebrated, onPick = onSelected,
    )
}
