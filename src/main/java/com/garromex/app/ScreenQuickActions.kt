/*
 * Answers the quick-action UI from a GarroMexActivity. It reports which actions to offer, whether
 * turbo is latched, and whether the engine is riding or flying. Chosen actions go to
 * runPlatformQuickAction.
 */
package com.garromex.app

import com.garromex.app.companion.QuickAction
import com.garromex.app.companion.data.FieldItemSupport
import com.garromex.app.companion.ui.QuickActions

internal class ScreenQuickActions(
    private val activity: GarroMexActivity,
) : QuickActions {
    override fun turbo(): Boolean {
        // Any non-zero latch counts as on.
        return activity.input.turboLatch != 0
    }

    override fun offered(action: QuickAction): Boolean {
        return when (action) {
            QuickAction.FLIGHT -> activity.flightSupport() != null
            // A known DS repel offers it outright. Otherwise it needs field-item support with at
            // least one usable repel item, and null support yields false.
            QuickAction.REPEL ->
                if (activity.dsRepelKnown()) true
                else activity.fieldItemSupport()?.let { support: FieldItemSupport ->
                    support.fns.repelItems.any { support.canUse(it) }
                } == true
            // Bike and rod are offered only on NDS ROMs whose key items work.
            QuickAction.BIKE, QuickAction.ROD ->
                activity.romIsNds && activity.dsKeyItemsWork()
            QuickAction.TURBO -> true
            QuickAction.TOUCH_SCREEN ->
                activity.dsFloats.value || activity.n3dsFloats
            QuickAction.COMPANION ->
                activity.hudSingleScreen.value && !activity.hudUpright.value
            // This is offered for every ROM that isn't 3DS.
            QuickAction.SOFT_RESET -> !activity.romIs3ds
            else -> false
        }
    }

    override fun run(action: QuickAction) {
        activity.runPlatformQuickAction(action)
    }

    // The engine is lateinit; before it is set, nothing is ridden or flown.
    override fun riding(): Boolean {
        return try {
            activity.engine.riding
        } catch (e: UninitializedPropertyAccessException) {
            false
        }
    }

    override fun flying(): Boolean {
        return try {
            // A non-zero flightState means flying, with the same fallback to false for an unset
            // engine as riding.
            activity.engine.flightState != 0
        } catch (e: UninitializedPropertyAccessException) {
            false
        }
    }
}
