/*
 * For items of type T, it holds the list, the selection, select and pick callbacks, a dismiss
 * action, an optional clear callback, four more T callbacks and three Ints. It forwards all of
 * them with the Composer and Int to gbaMenuContent59.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer

internal class GbaMenuLambda59<T>(
    private val title: String,
    private val items: List<T>,
    private val selected: T,
    private val onSelect: (T) -> Unit,
    private val metrics: GbaTextMetrics,
    private val onPick: (T) -> Unit,
    private val onDismiss: Function0<Unit>,
    private val onClear: ((T) -> Unit)?,
    private val subtitle: String,
    private val onA: (T) -> Unit,
    private val onB: (T) -> Unit,
    private val onC: (T) -> Unit,
    private val onD: (T) -> Unit,
    private val first: Int,
    private val second: Int,
    private val third: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // onClear may be null and is passed through as it is.
        gbaMenuContent59(
    title,
    items,
    selected,
    onSelect,
    metrics,
    onPick,
    onDismiss,
    onClear,
    subtitle,
    onA,
    onB,
    onC,
    onD,
    first,
    second,
    third,
    p1,
    p2,
)
    }
}
