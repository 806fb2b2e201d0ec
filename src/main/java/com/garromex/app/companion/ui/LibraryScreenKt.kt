/*
 * Composables for the game library screen: a header icon button, a per-game dropdown menu, the
 * body that switches between settings, tools and games, and two search controls.
 * LibraryFrameContent chooses the body from presentation.section. The games branch stacks the
 * search strip, the quick-view pills (only when a catalog exists) and then either an empty message
 * or the game list, keyed by the current view. User actions leave through the LibraryActions
 * callbacks, and focus targets come from LibraryFocus, whose viewsAttached flag is true only while
 * the pills are composed. The search dialog and the strip both clear the query by passing an empty
 * string to the query callback.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.compose.ui.window.PopupProperties
import com.garromex.app.companion.FlaggedFeatures
import com.garromex.app.companion.LibraryActions
import com.garromex.app.companion.LibrarySection
import com.garromex.app.companion.data.LibraryView
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.gbaFocusRing

/**
 * Emits a leading spacer, then one of two renderings: a translucent circle with its own focus
 * tracking when modernView is set, or an OptionButton otherwise. The spacer width and the button
 * width are both chosen by compactLayout. With it set they are m.u * 2 and 4 width units; without
 * it they are m.u * 4 and 8. The label is never drawn as text; it is used only for accessibility.
 */
@Composable
fun LibraryHeaderIcon(
    icon: ImageVector,
    label: String,
    m: GbaTextMetrics,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    wide: Boolean = false,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    val shortScreen = LocalShortScreen.current
    // Any one of the three flags makes the layout compact, so a short screen alone is enough.
    val compactLayout = compact || wide || shortScreen
    Spacer(Modifier.width(m.u * if (compactLayout) 2 else 4))
    if (modernView) {
        // The source is remembered so that it survives recomposition. The same source is handed to
        // soundClickable below, so `focused` reads the focus interactions recorded in this one
        // source.
        val interactionSource = remember { MutableInteractionSource() }
        val focused by interactionSource.collectIsFocusedAsState()
        // Worked example: with a rowHeight of 40dp the circle is 36dp on a short screen and 42dp
        // otherwise. The glyph at 0.56 of that is about 20dp or 23.5dp.
        val iconSize = m.rowHeight * if (shortScreen) 0.90f else 1.05f
        Box(
            modifier = modifier
                .size(iconSize)
                .gbaFocusRing(selected || focused, CircleShape)
                // Translucent disc behind the icon, brighter while selected or focused.
                .drawBehind {
                    drawCircle(Color.White.copy(alpha = if (!selected && !focused) 0.16f else 0.32f))
                }
                .keyDrivenFocus()
                .soundClickable(interactionSource, null, onClick = onClick)
                .semantics { this.contentDescription = label },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(iconSize * 0.56f),
                tint = OptionColors.headerText,
            )
        }
        // The early return stops the OptionButton fallback from also being emitted.
        return
    }
    // This path has no interaction source, so the focus ring follows only `selected`, not keyboard
    // focus. The padding drops to 2 units on short screens.
    OptionButton(
        label = null,
        metrics = m,
        icon = icon,
        contentDescription = label,
        modifier = modifier.keyDrivenFocus().gbaFocusRing(selected, PixelRoundedShape(m.u * 3)),
        onClick = onClick,
        widthUnits = if (compactLayout) 4 else 8,
        padUnits = if (shortScreen) 2 else 4,
    )
}

/**
 * This is a getter, so it is read again on each access and follows OptionColors.dark as the theme
 * changes.
 */
internal val LibraryMenuBorder: Color
    get() = Color(if (OptionColors.dark) 0xFF4A5262 else 0xFFA8A8B0)

/**
 * Shows the per-game actions in a focusable popup. The shadow is drawn by hand because
 * shadowElevation is 0. The height is capped only when menuScrollable is true.
 */
@Composable
fun LibraryGameMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    items: List<LibraryMenuItem>,
    m: GbaTextMetrics,
    windowSize: DpSize,
) {
    val u = m.u
    // Each row is at least 48dp. Worked example: a lineHeight of 20dp gives 48dp, and a lineHeight
    // of 40dp gives 56dp.
    val menuRowHeight = maxOf(48.dp, m.lineHeight + 16.dp)
    // Worked example, where && binds tighter than ||: an 800x400dp window is not tall, but 800 >=
    // 592 (280 * 2 + 32). Ten rows of 48dp give 496dp, which is more than 368dp, so the menu
    // scrolls. Six rows give 304dp, which fits, so it does not. A non-tall window narrower than
    // 592dp is never marked scrollable.
    val tallWindow = windowSize.height > windowSize.width && windowSize.width >= 320.dp
    // Tall windows always scroll; wide windows scroll once the rows no longer fit the height.
    val menuScrollable = tallWindow ||
        windowSize.width >= 280.dp * 2 + 32.dp &&
        menuRowHeight * items.size + 16.dp > windowSize.height - 32.dp
    // The override sets extraSmall to square corners for content composed inside this block. The
    // menu itself is given menuShape explicitly.
    MaterialTheme(shapes = MaterialTheme.shapes.copy(extraSmall = RoundedCornerShape(0.dp))) {
        val menuShape = RoundedCornerShape(8.dp)
        // A fixed dark or light colour, chosen by theme, for the hand-drawn shadow below.
        val forcedMenuShadowColor = if (OptionColors.dark) 0xFF000000L else 0xFFFFFFFFL
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = onDismiss,
            shape = menuShape,
            containerColor = OptionColors.titleFill,
            tonalElevation = if (OptionColors.dark) 12.dp else 8.dp,
            shadowElevation = 0.dp,
            properties = PopupProperties(focusable = true),
            modifier = Modifier.drawBehind {
                // The rectangle reaches 0.75u past the left edge and 0.25u above the top. The
                // extra 1.5u of width leaves 0.75u past the right edge, and the extra 1.25u of
                // height leaves 1.0u below, so the shadow sits slightly lower than the menu. Its
                // 16dp radius is wider than the menu's 8dp corners.
                drawRoundRect(
                    color = Color(forcedMenuShadowColor).copy(alpha = if (OptionColors.dark) 0.18f else 0.55f),
                    topLeft = Offset(-u.toPx() * 0.75f, -u.toPx() * 0.25f),
                    size = Size(size.width + u.toPx() * 1.5f, size.height + u.toPx() * 1.25f),
                    cornerRadius = CornerRadius(16.dp.toPx()),
                )
            }
                .border(1.dp, LibraryMenuBorder, menuShape)
                .then(
                    if (menuScrollable) {
                        // The height cap keeps the same 32dp margin the fit check subtracts; the
                        // menu's own column scrolls the rows within it.
                        Modifier
                            .heightIn(max = windowSize.height - 32.dp)
                    } else {
                        // Without a cap the popup keeps its default sizing.
                        Modifier
                    }
                ),
        ) {
            // Each item is passed along with the whole list and the dismiss callback.
            items.forEach { item ->
                libraryGameMenuItem(items, onDismiss, m, item)
            }
        }
    }
}

/**
 * Extends ColumnScope so that the tools page and the game list can use weight(1f) to fill the
 * remaining height. T is the game type. `key` maps a game to a stable string, and `item` draws one
 * game, given a lambda that returns the anchor FocusRequester.
 */
@Composable
internal fun <T> ColumnScope.LibraryFrameContent(
    presentation: LibraryPresentation<T>,
    settingsContent: @Composable ColumnScope.() -> Unit,
    metrics: GbaTextMetrics,
    shortMetrics: GbaTextMetrics,
    padding: Dp,
    actions: LibraryActions,
    focus: LibraryFocus,
    compact: Boolean,
    showcase: LibraryShowcase<T>?,
    key: (T) -> String,
    item: @Composable (T, () -> FocusRequester?) -> Unit,
) {
    when (presentation.section) {
        LibrarySection.SETTINGS -> settingsContent()

        // Padding is applied on the left, right and bottom, with none on top.
        LibrarySection.TOOLS ->
            ToolsPage(
                tools = presentation.tools,
                m = metrics,
                small = shortMetrics,
                contentPadding = PaddingValues(padding, 0.dp, padding, padding),
                modifier = Modifier.weight(1f),
            )

        LibrarySection.GAMES -> {
            // The strip emits nothing while the query is blank.
            LibrarySearchStrip(
                presentation.query,
                metrics,
                actions.search,
                actions.query,
            )
            if (presentation.hasCatalog) {
                QuickViewPills(
                    views = presentation.views,
                    selected = presentation.view,
                    counts = presentation.counts,
                    m = metrics,
                    small = shortMetrics,
                    onPick = actions.view,
                    values = PaddingValues(padding, 0.dp),
                    requester = focus.views,
                    onViewsChanged = if (FlaggedFeatures.modernLook) actions.reorderViews else null,
                )
                // Keyed on focus, this effect sets the flag while the pills are in composition.
                // When hasCatalog turns false or the focus object changes, onDispose clears it, so
                // the flag is not left true for a removed pill row.
                DisposableEffect(focus) {
                    focus.viewsAttached = true
                    onDispose { focus.viewsAttached = false }
                }
                // Smaller gap below the pills in compact mode.
                Spacer(Modifier.height(metrics.u * if (compact) 3 else 8))
            }
            when {
                // The empty message is chosen in order. With a catalog, the view's text wins even
                // if a query is active. Otherwise a non-blank query gives the no-match text. Only
                // when neither applies is presentation.emptyText shown.
                presentation.games.isEmpty() ->
                    OptionListWindow(
                        metrics = metrics,
                        modifier = Modifier.fillMaxWidth().padding(padding, 0.dp),
                    ) {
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
                        // The showcase is used only when the layout is immersive and a showcase is
                        // supplied. An immersive layout without one falls through to
                        // LibraryCollection as cards.
                        if (presentation.layout.immersive && showcase != null) {
                            LibraryShowcaseView(
                                presentation.games,
                                presentation.layout,
                                showcase,
                                key,
                                metrics,
                                shortMetrics,
                                Modifier.weight(1f),
                                { focus.up },
                            )
                        } else {
                            // Games are drawn as cards when the grid flag is set or the layout is
                            // immersive.
                            LibraryCollection(
                                games = presentation.games,
                                card = presentation.grid || presentation.layout.immersive,
                                m = metrics,
                                key = key,
                                modifier = Modifier.weight(1f),
                                anchor = { focus.up },
                                item = item,
                            )
                        }
                    }
            }
        }
    }
}

/**
 * Every view other than FAVORITES gets the played-games message.
 */
internal fun libraryEmptyViewText(view: LibraryView): String =
    if (view == LibraryView.FAVORITES) {
        tr("No favorites yet. Long press a game and pick FAVORITE to keep it here.")
    } else {
        tr("No games played yet. The games you play show here, the last one first.")
    }

/**
 * A width-capped overlay, at most 520dp, with a title window above a list window that holds the
 * search field and its two actions.
 */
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
            OptionTitleWindow(title = tr("SEARCH"), metrics = m)
            Spacer(Modifier.height(m.u * 4))
            OptionListWindow(metrics = m, modifier = Modifier.fillMaxWidth()) {
                // The field reports each change to onQuery; CLEAR empties it and DONE dismisses.
                LibrarySearchDialogContent(query, onQuery, small, m, onDismiss)
            }
        }
    }
}

/**
 * The field opens already in editing mode. Its own metrics are the smaller `sub`, and padding and
 * row heights are scaled from `body`.
 */
@Composable
private fun LibrarySearchDialogContent(
    query: String,
    onQueryChange: (String) -> Unit,
    sub: GbaTextMetrics,
    body: GbaTextMetrics,
    onDone: () -> Unit
) {
    Column(verticalArrangement = Arrangement.Top) {
        OptionTextField(
            value = query,
            onValueChange = onQueryChange,
            m = sub,
            modifier = Modifier.padding(horizontal = 8 * body.u, vertical = 2 * body.u),
            label = tr("SEARCH GAMES"),
            startEditing = true
        )
        // CLEAR sends an empty query before closing, so the library list resets when the dialog
        // goes away. DONE closes it and keeps the typed query.
        OptionLine(
            label = tr("CLEAR"),
            value = null,
            selected = false,
            m = body,
            rowHeight = body.rowHeight * 1.3f,
            onClick = { onQueryChange(""); onDone() }
        )
        // DONE is drawn as the selected line, and it calls only onDone.
        OptionLine(
            label = tr("DONE"),
            value = null,
            selected = true,
            m = body,
            rowHeight = body.rowHeight * 1.3f,
            onClick = onDone
        )
    }
}

/**
 * A row shown under a non-blank query. The first button shows the query and calls onSearch, and
 * CLEAR resets the query without opening anything. weight(1f, fill = false) lets the label button
 * shrink to leave room for CLEAR without stretching when the text is short.
 */
@Composable
fun LibrarySearchStrip(query: String, m: GbaTextMetrics, onSearch: () -> Unit, onQuery: (String) -> Unit) {
    // isBlank also covers whitespace-only queries, so a query of spaces shows no strip.
    if (query.isBlank()) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = libraryMargin)
            .padding(bottom = 4 * m.u),
        horizontalArrangement = Arrangement.spacedBy(4 * m.u),
        verticalAlignment = Alignment.Top
    ) {
        OptionButton(
            label = "${tr("SEARCH")}: $query",
            metrics = m,
            modifier = Modifier.weight(1f, fill = false),
            onClick = onSearch
        )
        OptionButton(
            label = tr("CLEAR"),
            metrics = m,
            onClick = { onQuery("") }
        )
    }
}
