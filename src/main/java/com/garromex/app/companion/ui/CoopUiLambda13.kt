/*
 * Adapts the Inviting-step pairing content to a Compose function value: it holds ten captured
 * values and, when invoked, forwards them with the Composer and Int to coopPairInvitingContent.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.garromex.app.companion.coop.CoopPairing

/** Composable content captured for the pairing screen, forwarded to its body with the captured values. */
class CoopUiLambda13(
    private val items: List<*>,
    private val metrics: GbaTextMetrics,
    private val firstState: MutableState<*>,
    private val view: CoopPairView,
    private val actions: CoopPairActions,
    private val secondMetrics: GbaTextMetrics,
    private val secondState: MutableState<*>,
    private val thirdState: MutableState<*>,
    private val inviting: CoopPairing.Step.Inviting,
    private val fourthState: MutableState<*>,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
        // The order must match that function's parameters. The four states and the two metrics
        // share types, so a swap among them would still compile.
        return coopPairInvitingContent(
            items,
            metrics,
            firstState,
            view,
            actions,
            secondMetrics,
            secondState,
            thirdState,
            inviting,
            fourthState,
            p1,
            p2,
        )
    }
}
