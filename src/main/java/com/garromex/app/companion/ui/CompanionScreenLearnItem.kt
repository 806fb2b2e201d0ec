package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.garromex.app.companion.data.ItemView
import com.garromex.app.companion.data.SnapshotView

/**
 * Extra content under an item row: the party's TM learners when a learn
 * context is set, then the places the item can be found.
 */
internal class CompanionScreenLearnItem(
    private val learnContext: LearnContext?,
    private val guide: GuideSource?,
    private val snapshot: SnapshotView,
) {

    @Composable
    operator fun invoke(item: ItemView, primary: Color, secondary: Color) {
        val context = learnContext
        // The learners row is shown only with a learn context.
        if (context != null) {
            TmLearnersRow(context, snapshot.party, item, primary, secondary, rememberGbaTextMetrics())
        }
        // The places row is always shown, even without a guide, in which case guide?.id passes
        // null. It is built with metrics from 1f, unlike the learners row.
        ItemPlacesRow(guide?.id, item, primary, secondary, rememberGbaTextMetrics(1f))
    }
}
