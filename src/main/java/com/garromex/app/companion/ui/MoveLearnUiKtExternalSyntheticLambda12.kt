/*
 * Holds a guide id, item view, two longs, text metrics and flags, and forwards them with the
 * Composer and change bits to moveLearnUiLambda12 on each invoke.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import com.garromex.app.companion.data.GuideId
import com.garromex.app.companion.data.ItemView

class MoveLearnUiKtExternalSyntheticLambda12(
    val guideId: GuideId,
    val itemView: ItemView,
    val first: Long,
    val second: Long,
    val metrics: GbaTextMetrics,
    val flags: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) =
        moveLearnUiLambda12(guideId, itemView, first, second, metrics, flags, composer, changed)
}
