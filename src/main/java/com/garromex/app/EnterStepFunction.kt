/*
 * Adapts the activity's enterStep into a two-argument function value taking SetupState and Step.
 */
package com.garromex.app

internal class EnterStepFunction(
    private val activity: LibraryActivity,
) : (SetupState, SetupState.Step) -> Unit {
    override fun invoke(
        state: SetupState,
        step: SetupState.Step,
    ) = activity.enterStep(state, step)
}
