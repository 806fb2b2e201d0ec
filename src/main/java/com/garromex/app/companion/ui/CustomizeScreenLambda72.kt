/*
 * Captures art, primary, secondary and tertiary Long colours and text metrics, and passes them
 * with each DrawScope to drawWizardArtGlyph.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.drawscope.DrawScope

internal class CustomizeScreenLambda72(
    private val art: WizardArt,
    private val primaryColor: Long,
    private val secondaryColor: Long,
    private val tertiaryColor: Long,
    private val metrics: GbaTextMetrics,
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope): Unit =
        drawWizardArtGlyph(art, primaryColor, secondaryColor, tertiaryColor, metrics, scope)
}
