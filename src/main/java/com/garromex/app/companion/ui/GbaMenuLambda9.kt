/*
 * Captures fourteen values, among them an onChange callback taking an Int, a step and an options
 * list. It forwards them with the Composer and changed Int to gbaMenuLambda9 and returns its
 * result.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

internal class GbaMenuLambda9(
    private val label: String,
    private val onChange: (item: Int) -> Unit,
    private val metrics: GbaTextMetrics,
    private val modifier: Modifier,
    private val value: String,
    private val enabled: Boolean,
    private val step: Int,
    private val focused: Boolean,
    private val selected: Boolean,
    private val options: List<GbaOption<*>>,
    private val visible: Boolean,
    private val index: Int,
    private val first: Int,
    private val last: Int
) : Function2<Composer, Int, Any> {
    /**
     * step, index, first and last are all Int, so a reorder would swap them silently.
     */
    override operator fun invoke(composer: Composer, changed: Int) = gbaMenuLambda9(label, onChange, metrics, modifier, value, enabled, step, focused, selected, options, visible, index, first, last, composer, changed)
}
