/*
 * Builds a composable row renderer for one item. The learn context and game kind decide which
 * learner rows appear, and a places row keyed by the guide's id, or null when there is no guide,
 * is always added last.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.ItemView
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.isN3ds

// Item row extras: who can learn the TM and where the item can be found.
internal fun itemRowContent(
    learnContext: LearnContext?,
    game: GameKind,
    snapshot: SnapshotView,
    guide: GuideSource?,
): @Composable (ItemView, Color, Color) -> Unit = { item, firstColor, secondColor ->
    if (learnContext != null) {
        // Shown only when a learn context exists; both row colours are passed through to it.
        TmLearnersRow(learnContext, snapshot.party, item, firstColor, secondColor, rememberGbaTextMetrics())
    }
    if (game.isN3ds) {
        // Checked separately from the learn context, so when isN3ds holds and a context is
        // present, both learner rows appear.
        XyTmLearnersRow(snapshot.party, item, rememberGbaTextMetrics())
    }
    ItemPlacesRow(guide?.id, item, firstColor, secondColor, rememberGbaTextMetrics(1.0f))
}
