/*
 * Keeps a float, a flag and two longs, passing them with each DrawScope to moveLearnUiLambda16
 * when invoked.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.drawscope.DrawScope

class MoveLearnUiKtExternalSyntheticLambda16(
    val amount: Float,
    val flag: Boolean,
    val first: Long,
    val second: Long,
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) =
        moveLearnUiLambda16(amount, flag, first, second, scope)
}
