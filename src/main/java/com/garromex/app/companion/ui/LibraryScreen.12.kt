package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.LibraryActions
import com.garromex.app.companion.LibrarySection
import com.garromex.app.companion.i18n.tr

@Composable
private fun <T> LibraryHeaderButtons(
    footer: RowScope,
    state: LibraryPresentation<T>,
    actions: LibraryActions,
    metrics: GbaTextMetrics,
    focus: LibraryFocus,
    compact: Boolean,
    help: Boolean,
) {
    if (state.section == LibrarySection.GAMES) {
        // Only the sort button carries focus.header, so requesting header focus lands here and
        // works only in the games section.
        LibraryHeaderIcon(LibraryIcons.sort, tr("Sort"), metrics, Modifier.focusRequester(focus.header), compact, onClick = actions.sort)
        // Marks the header focus target as present while these buttons are composed.
        DisposableEffect(focus) {
            focus.headerAttached = true
            // Runs when the sort button leaves composition or focus changes, so headerAttached is
            // true only while focus.header is bound to a composed button.
            onDispose {
                focus.headerAttached = false
            }
        }
        LibraryHeaderIcon(Icons.Filled.Search, tr("SEARCH"), metrics, wide = compact, onClick = actions.search)
        // The icon shows the view a tap switches to: grid while the plain list is showing, list
        // otherwise, including immersive layouts.
        LibraryHeaderIcon(
            if (!state.grid && !state.layout.immersive) LibraryIcons.gridView else LibraryIcons.viewList,
            tr("Library view"),
            metrics,
            wide = compact,
            onClick = actions.toggleGrid,
        )
        LibraryHeaderIcon(Icons.Filled.Add, tr("Add games"), metrics, wide = compact, onClick = actions.add)
        LibraryHeaderIcon(Icons.Filled.Refresh, tr("Refresh"), metrics, wide = compact, onClick = actions.refresh)
    }
    // Help is independent of the section; callers decide per placement.
    if (help) LibraryHeaderIcon(LibraryIcons.helpOutline, tr("Help"), metrics, wide = compact, onClick = actions.help)
}

@Composable
fun <T> LibraryScreen(
    state: LibraryPresentation<T>,
    actions: LibraryActions,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    key: (T) -> String,
    modifier: Modifier = Modifier,
    focus: LibraryFocus = remember { LibraryFocus() },
    aboveRibbon: @Composable () -> Unit = {},
    primaryHeader: @Composable ColumnScope.() -> Unit = {},
    showcase: LibraryShowcase<T>? = null,
    item: @Composable (T, () -> FocusRequester) -> Unit,
) {
    BoxWithConstraints(modifier.fillMaxSize()) {
        // Widths under 600dp use the wide compact header buttons.
        val compact = maxWidth < 600.dp
        val shortSurface = LocalShortScreen.current
        val columnMargin = getLibraryMargin()
        // In the tools section, compact mode and the new-badge marker are both turned off.
        val wideToolArt = state.section == LibrarySection.TOOLS
        // The header row always shows help; the gallery copy is always compact and shows help only
        // outside games, where the games buttons are absent.
        LibraryFrame(
            state.section,
            m,
            small,
            actions.section,
            hasNewVisual = !wideToolArt && state.tools.any {
                it.newBadge != null
            },
            compact = compact && !wideToolArt && state.section == LibrarySection.GAMES,
            // Short screens use the tightest padding; the plain games list without a catalog uses less than other sections.
            cardContentPadding = m.u * if (shortSurface) 3 else if (state.hasCatalog || state.section != LibrarySection.GAMES) 8 else 4,
            hasHeaderRow = state.section != LibrarySection.SETTINGS,
            headerIcons = { LibraryHeaderButtons(this, state, actions, m, focus, compact, help = true) },
            galleryActions = { LibraryHeaderButtons(this, state, actions, m, focus, compact = true, help = state.section != LibrarySection.GAMES) },
            aboveRibbon = aboveRibbon,
        ) {
            LibraryScreenLambda13(
                state = state,
                primaryHeader = primaryHeader,
                metrics = m,
                small = small,
                columnMargin = columnMargin,
                actions = actions,
                focus = focus,
                shortSurface = shortSurface,
                showcase = showcase,
                keyOf = key,
                content = item,
                scope = this,
            )
        }
    }
}
