package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.LibraryLayout
import com.garromex.app.companion.LibrarySizes
import kotlin.math.roundToInt

@Composable
fun <T> LibraryCollection(
    games: List<T>,
    card: Boolean,
    m: GbaTextMetrics,
    key: (T) -> String,
    modifier: Modifier = Modifier,
    anchor: () -> FocusRequester? = { null },
    item: @Composable (T, () -> FocusRequester?) -> Unit,
) {
    val inset = getLibraryMargin()
    val margin = PaddingValues(start = inset, top = 0.dp, end = inset, bottom = inset)
    // Short screens get three units of spacing instead of four.
    val gap = if (LocalShortScreen.current) m.u * 3 else m.u * 4
    val arrange = Arrangement.spacedBy(gap)
    if (card) {
        // The card layout's column count follows the available width minus the side margins.
        val grid = rememberLazyGridState()
        BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
            // The grid's content padding takes an inset from each side, so columns are counted on
            // the width left between them.
            val columns = LibrarySizes.across(maxWidth - inset * 2, LibraryLayout.GRID)
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                modifier = Modifier.fillMaxSize(),
                state = grid,
                contentPadding = margin,
                verticalArrangement = arrange,
                horizontalArrangement = arrange,
            ) {
                // Lazy grids and lists require unique keys, so key must never return the same
                // string for two games.
                itemsIndexed(games, key = { _, game -> key(game) }) { _, game -> item(game, anchor) }
            }
        }
    } else {
        val across = LibrarySizes.step(LibraryLayout.LIST)
        LazyColumn(
            modifier = modifier.fillMaxWidth(), contentPadding = margin, verticalArrangement = arrange
        ) {
            itemsIndexed(games, key = { _, game -> key(game) }) { _, game -> item(game, anchor) }
        }
    }
}

/**
 * The library row scale step, handed down to every row.
 */
private val LocalLibraryRowStep = compositionLocalOf { 0 }

/**
 * Size a library row for the given step. At step zero the content is composed unchanged. Otherwise
 * the row scope gets a density scaled by (base + step) / base, where base is a unit derived from the
 * current density, so the whole row grows or shrinks uniformly, text and chrome together.
 */
@Composable
fun LibraryRowScale(step: Int, content: @Composable () -> Unit) {
    // Returning early provides no locals, so the row step stays 0 and libraryRowMetrics hands back
    // the caller's metrics.
    if (step == 0) {
        content()
        return
    }
    val density = LocalDensity.current
    // Base is density × 20 / 16, rounded, and never below 2. At density 2.0 the base is 3 (2.5
    // rounds up), so step 1 gives a density of 2.0 × 4 / 3 ≈ 2.67 and step −1 gives 2.0 × 2 / 3 ≈
    // 1.33.
    val base = (density.density * 20f / 16f).roundToInt().coerceAtLeast(2)
    // Flooring the factor at 2 keeps large negative steps from producing a zero or negative
    // density.
    val factor = (base + step).coerceAtLeast(2)
    CompositionLocalProvider(
        LocalDensity provides Density(density.density * factor / base, density.fontScale),
        LocalLibraryRowStep provides step
    ) { content() }
}

/**
 * The metrics a library row should read: the given ones at step zero, otherwise freshly remembered
 * metrics measured against the row's scaled density.
 */
@Composable
fun libraryRowMetrics(
    m: GbaTextMetrics, small: GbaTextMetrics
): Pair<GbaTextMetrics, GbaTextMetrics> = if (LocalLibraryRowStep.current == 0) m to small else
    rememberGbaTextMetrics() to rememberGbaTextMetrics(sizeFactor = 1.0f)
