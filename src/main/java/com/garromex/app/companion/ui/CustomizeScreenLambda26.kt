/*
 * Packages a wizard choice with its import callback, coroutine scope, wizard and refused
 * animatable into a single no-argument callback.
 */
package com.garromex.app.companion.ui

import androidx.compose.animation.core.Animatable
import kotlinx.coroutines.CoroutineScope

internal class CustomizeScreenLambda26(
    private val choice: WizardChoice,
    private val onImport: () -> Unit,
    private val scope: CoroutineScope,
    private val wizard: CustomizeWizard,
    private val refused: Animatable<Float, *>,
) : () -> Unit {
    /**
     * Every call passes the same captured instances to onWizardChoice, so repeated invocations
     * share one wizard and one animatable.
     */
    override fun invoke(): Unit = onWizardChoice(choice, onImport, scope, wizard, refused)
}
