/*
 * Holds nineteen values for partyListContent and runs it when invoked with a Composer and an Int,
 * passing the stored values first and the two call arguments last, unchanged.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.TurnOrder

/**
 * Nullable fields such as $onCancel, $onSelect and $count are stored and forwarded as given; no
 * null check happens here, so any handling of null is left to partyListContent.
 */
internal class BattleListsLambda13(
    private val `$party`: List<MonView>?,
    private val `$input`: BattleInput?,
    private val `$selectable`: Boolean,
    private val `$cursor`: Boolean,
    private val `$left`: Float,
    private val `$top`: Float,
    private val `$right`: Float,
    private val `$bottom`: Float,
    private val `$onCancel`: Function0<Unit>?,
    private val `$onSelect`: Function1<Int, Unit>?,
    private val `$slot`: Int,
    private val `$dimmed`: Boolean,
    private val `$mon`: MonView?,
    private val `$target`: MonView?,
    private val `$order`: TurnOrder?,
    private val `$count`: Int?,
    private val `$first`: Int,
    private val `$second`: Int,
    private val `$third`: Int,
    ) : Function2<Composer, Int, Unit> {
    override fun invoke(
        p1: Composer,
        p2: Int
    ) = partyListContent(`$party`, `$input`, `$selectable`, `$cursor`, `$left`, `$top`, `$right`, `$bottom`, `$onCancel`, `$onSelect`, `$slot`, `$dimmed`, `$mon`, `$target`, `$order`, `$count`, `$first`, `$second`, `$third`, p1, p2)

}
