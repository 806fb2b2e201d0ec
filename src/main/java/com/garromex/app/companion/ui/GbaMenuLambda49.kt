/*
 * Captures eleven values and acts as a three-argument callable taking a BoxWithConstraintsScope, a
 * Composer and a changed Int, which is the shape of BoxWithConstraints content. It forwards the
 * captured values and then those three arguments to gbaMenuLambda49.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer

internal class GbaMenuLambda49(
    private val items: List<GbaOption<*>>,
    private val width: Float,
    private val height: Float,
    private val index: Int,
    private val enabled: Boolean,
    private val onSelect: (value: Any?) -> Unit,
    private val onChange: (item: Int) -> Unit,
    private val onFocus: (item: Int) -> Unit,
    private val onDismiss: (item: Int) -> Unit,
    private val metrics: GbaTextMetrics,
    private val spacing: Float
) : Function3<BoxWithConstraintsScope, Composer, Int, Any> {
    /**
     * The scope is passed after the captured values, not first as it appears in the invoke
     * signature.
     */
    override operator fun invoke(scope: BoxWithConstraintsScope, composer: Composer, changed: Int) = gbaMenuLambda49(items, width, height, index, enabled, onSelect, onChange, onFocus, onDismiss, metrics, spacing, scope, composer, changed)
}
