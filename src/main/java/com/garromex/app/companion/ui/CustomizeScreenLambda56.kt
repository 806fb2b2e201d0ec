/*
 * Binds the panel's text metrics, layout, wizard, mono metrics, title builder, back and close
 * callbacks and scroll state into a content lambda with a BoxWithConstraintsScope receiver.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

internal class CustomizeScreenLambda56(
    private val metrics: GbaTextMetrics,
    private val layout: CustomizeLayout,
    private val wizard: CustomizeWizard,
    private val mono: GbaTextMetrics,
    private val wizardTitle: (Any?, Any?, Any?, Any?) -> Any?,
    private val onStepBack: () -> Unit,
    private val onClose: () -> Unit,
    private val wizardScroll: MutableState<*>,
) : BoxWithConstraintsScope.(Composer?, Int) -> Unit {
    /**
     * The caller supplies the box scope, composer and changed bitmask, which are appended after
     * the captured values, so the argument order in layoutWizardPanel must match.
     */
    override fun invoke(
        scope: BoxWithConstraintsScope,
        composer: Composer?,
        changed: Int,
    ): Unit = layoutWizardPanel(
        metrics,
        layout,
        wizard,
        mono,
        wizardTitle,
        onStepBack,
        onClose,
        wizardScroll,
        scope,
        composer,
        changed,
    )
}
