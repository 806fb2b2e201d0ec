/*
 * Function object forwarding a companion window visibility flag to the activity.
 */
package com.garromex.app

private class CompanionWindowHandler(
    private val activity: GarroMexActivity,
) : ((Boolean) -> Unit) {
    override fun invoke(visible: Boolean) = activity.onCompanionWindow(visible)
}
