package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer

/** Composable content captured with three texts and an action, forwarded to its body. */
class CoopUiLambda40(
    private val metrics: GbaTextMetrics,
    private val first: String,
    private val second: String,
    private val third: String,
    private val action: () -> Unit,
) : Function2<Composer?, Int, Unit> {
    /**
     * Forwards the three texts in order with the action, then the composer and the int, to
     * coopPairDialogContent.
     */
    override fun invoke(p1: Composer?, p2: Int) {
        return coopPairDialogContent(
            metrics,
            first,
            second,
            third,
            action,
            p1,
            p2,
        )
    }
}
