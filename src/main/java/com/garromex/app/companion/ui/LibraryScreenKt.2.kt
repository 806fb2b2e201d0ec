package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.FlaggedFeatures
import com.garromex.app.companion.LibraryActions
import com.garromex.app.companion.LibrarySection
import com.garromex.app.companion.data.LibraryView
import com.garromex.app.companion.i18n.tr

@Composable
private fun ColumnScope.LibraryFrameContent(
    presentation: LibraryPresentation,
    settingsContent: @Composable ColumnScope.() -> Unit,
    metrics: GbaTextMetrics,
    shortMetrics: GbaTextMetrics,
    padding: Dp,
    actions: LibraryActions,
    focus: LibraryFocus,
    compact: Boolean,
    showcase: LibraryShowcase?,
    onGameSelected: (Game) -> Unit,
    itemModifier: @Composable (Int, Game) -> Modifier,
) {
    when (presentation.section) {
        LibrarySection.SETTINGS -> settingsContent()

        LibrarySection.TOOLS ->
            ToolsPage(
                items = presentation.tools,
                titleM = metrics,
                itemM = shortMetrics,
                topPadding = PaddingValues(padding, 0.dp, padding, padding),
                modifier = Modifier.weight(1f),
            )

        LibrarySection.GAMES -> {
            LibrarySearchStrip(
                presentation.query,
                metrics,
                actions.search,
                actions.query,
            )
            if (presentation.hasCatalog) {
                // Reordering is passed only when FlaggedFeatures.modernLook is on. Otherwise
                // onReorder is null.
                QuickViewPills(
                    views = presentation.views,
                    current = presentation.view,
                    counts = presentation.counts,
                    labelM = metrics,
                    countM = shortMetrics,
                    onSelect = actions.view,
                    padding = PaddingValues(padding, 0.dp),
                    focus = focus.views,
                    onReorder = if (FlaggedFeatures.modernLook) actions.reorderViews else null,
                )
                // Keyed on focus, so a new focus object is marked attached and the old one is
                // reset to false. The flag is only true while the pills are in the composition,
                // which happens only when hasCatalog holds.
                DisposableEffect(focus) {
                    focus.viewsAttached = true
                    onDispose { focus.viewsAttached = false }
                }
                // Smaller gap below the pills in compact mode.
                Spacer(Modifier.height(metrics.u * if (compact) 3 else 8))
            }
            when {
                presentation.games.isEmpty() ->
                    OptionListWindow(
                        m = metrics,
                        modifier = Modifier.fillMaxWidth().padding(padding, 0.dp),
                    ) {
                        // Empty-state priority: with a catalog, the view text wins even when a
                        // query is typed. Without one, the search-miss message shows only for a
                        // non-blank query, and otherwise presentation.emptyText is shown.
                        GbaText(
                            text =
                                if (presentation.hasCatalog) {
                                    libraryEmptyViewText(presentation.view)
                                } else if (presentation.query.isNotBlank()) {
                                    tr("No games match your search.")
                                } else {
                                    presentation.emptyText
                                },
                            color = OptionColors.label,
                            shadow = OptionColors.labelShadow,
                            metrics = shortMetrics,
                            modifier = Modifier.padding(metrics.u * 4),
                            maxLines = Int.MAX_VALUE,
                        )
                    }
                // Keyed by the current view so each view keeps its own list state.
                else ->
                    key(presentation.view) {
                        // The showcase view needs both an immersive layout and a non-null
                        // showcase. Otherwise the collection below is used.
                        if (presentation.layout.immersive && showcase != null) {
                            LibraryShowcaseView(
                                presentation.games,
                                presentation.layout,
                                showcase,
                                onGameSelected,
                                metrics,
                                shortMetrics,
                                Modifier.weight(1f),
                                { focus.up },
                            )
                        } else {
                            // An immersive layout with no showcase falls back to the grid
                            // collection, because grid is forced on whenever layout.immersive is
                            // set.
                            LibraryCollection(
                                games = presentation.games,
                                grid = presentation.grid || presentation.layout.immersive,
                                m = metrics,
                                onClick = onGameSelected,
                                modifier = Modifier.weight(1f),
                                focusUp = { focus.up },
                                itemModifier = itemModifier,
                            )
                        }
                    }
            }
        }
    }
}

/**
 * Every view other than FAVORITES gets the played-history message.
 */
internal fun libraryEmptyViewText(view: LibraryView): String =
    if (view == LibraryView.FAVORITES) {
        tr("No favorites yet. Long press a game and pick FAVORITE to keep it here.")
    } else {
        tr("No games played yet. The games you play show here, the last one first.")
    }

@Composable
fun LibrarySearchDialog(
    query: String,
    onQuery: (String) -> Unit,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    onDismiss: () -> Unit,
) {
    OptionOverlay(onDismiss = onDismiss, modifier = Modifier.widthIn(max = 520.dp)) {
        Column(Modifier, Arrangement.Top, Alignment.Start) {
            OptionTitleWindow(text = tr("SEARCH"), m = m)
            Spacer(Modifier.height(m.u * 4))
            OptionListWindow(m = m, modifier = Modifier.fillMaxWidth()) {
                OptionInputRow(
                    label = tr("Find a game"),
                    value = query,
                    m = small,
                    placeholder = tr("Type a title"),
                    onCommit = onQuery,
                )
                // Both rows only dismiss. The query reaches onQuery through the input row's
                // onCommit.
                OptionConfirmRow(text = tr("SEARCH"), m = m, onClick = onDismiss)
                OptionBackRow(m = small, onClick = onDismiss)
            }
        }
    }
}
