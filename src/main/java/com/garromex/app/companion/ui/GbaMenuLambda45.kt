/*
 * Captures seventeen values, including the onLeft, onRight, onUp and onDown callbacks that each
 * take an Int. On invoke it forwards them with the Composer and changed Int to gbaMenuLambda45 and
 * returns its result.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer

internal class GbaMenuLambda45(
    private val title: String,
    private val items: List<GbaOption<*>>,
    private val value: Any?,
    private val onSelect: (value: Any?) -> Unit,
    private val metrics: GbaTextMetrics,
    private val onChange: (item: Int) -> Unit,
    private val onDismiss: () -> Unit,
    private val onFocus: (item: Int) -> Unit,
    private val hint: String,
    private val onLeft: (item: Int) -> Unit,
    private val onRight: (item: Int) -> Unit,
    private val onUp: (item: Int) -> Unit,
    private val onDown: (item: Int) -> Unit,
    private val selectedIndex: Int?,
    private val columns: Int,
    private val rows: Int,
    private val maxLines: Int
) : Function2<Composer, Int, Any> {
    /**
     * selectedIndex is nullable, while columns, rows and maxLines are plain Int. The six (Int) ->
     * Unit callbacks can be transposed here without a compile error.
     */
    override operator fun invoke(composer: Composer, changed: Int) = gbaMenuLambda45(title, items, value, onSelect, metrics, onChange, onDismiss, onFocus, hint, onLeft, onRight, onUp, onDown, selectedIndex, columns, rows, maxLines, composer, changed)
}
