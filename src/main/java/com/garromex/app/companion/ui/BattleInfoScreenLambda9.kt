/*
 * Runs inside a BoxWithConstraintsScope supplied at call time. That scope is passed to
 * itemGridContent after the five captured values and before the Composer and change flags.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer

internal class BattleInfoScreenLambda9(
    private val items: List<*>,
    private val names: Set<*>,
    private val index: Int,
    private val metrics: GbaTextMetrics,
    private val onSelect: Function1<*, *>
) : kotlin.jvm.functions.Function3<BoxWithConstraintsScope, Composer, Int, Unit> {
    override fun invoke(scope: BoxWithConstraintsScope, composer: Composer, changed: Int) {
        itemGridContent(items, names, index, metrics, onSelect, scope, composer, changed)
    }
}
