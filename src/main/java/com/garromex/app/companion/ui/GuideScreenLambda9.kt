/*
 * Wraps the page content call as a Function2 over a Composer and an int, holding the page's six
 * values so that each call hands them to guidePageContent.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import com.garromex.app.companion.data.GuideContext
import com.garromex.app.companion.data.GuidePage
import com.garromex.app.companion.data.SnapshotView

/** Content lambda for one guide page, forwarding its captured values to the page content. */
internal class GuideScreenLambda9(
    private val page: GuidePage,
    private val metrics: GbaTextMetrics,
    private val state: GuideUiState,
    private val smallMetrics: GbaTextMetrics,
    private val view: SnapshotView?,
    private val context: GuideContext,
) : Function2<Composer, Int, Unit> {
    /**
     * The Composer and int passed to this call follow the six held values, in that order.
     */
    override fun invoke(
        p1: Composer,
        p2: Int,
    ) {
        guidePageContent(
            page,
            metrics,
            state,
            smallMetrics,
            view,
            context,
            p1,
            p2,
        )
    }
}
