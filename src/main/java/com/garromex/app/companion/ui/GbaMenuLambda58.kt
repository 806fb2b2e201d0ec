/*
 * Generic over the item type T. It keeps a list of T, the current selection, seven T callbacks,
 * two GbaTextMetrics and the title texts, and on each invocation passes them with the Composer and
 * Int to gbaMenuContent58.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer

internal class GbaMenuLambda58<T>(
    private val metrics: GbaTextMetrics,
    private val title: String,
    private val items: List<T>,
    private val detailMetrics: GbaTextMetrics,
    private val subtitle: String,
    private val onClose: Function0<Unit>,
    private val selected: T,
    private val onItem1: (T) -> Unit,
    private val onItem2: (T) -> Unit,
    private val onItem3: (T) -> Unit,
    private val onItem4: (T) -> Unit,
    private val onItem5: (T) -> Unit,
    private val onItem6: (T) -> Unit,
    private val onItem7: (T) -> Unit,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // metrics and detailMetrics share a type, so their positions here decide which one is
        // which.
        gbaMenuContent58(
    metrics,
    title,
    items,
    detailMetrics,
    subtitle,
    onClose,
    selected,
    onItem1,
    onItem2,
    onItem3,
    onItem4,
    onItem5,
    onItem6,
    onItem7,
    p1,
    p2,
)
    }
}
