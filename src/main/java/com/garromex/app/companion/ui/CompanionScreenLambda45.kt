/*
 * Captures twenty-five arguments for companionBodyContent and replays them whenever Compose calls
 * this object as a content block with a Composer and change mask. Fields are read-only vals, so
 * repeated calls on one instance always forward the same references.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import com.garromex.app.companion.AchievementPopup
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.CompanionAchievements
import com.garromex.app.companion.CompanionSettings
import com.garromex.app.companion.FlyAction
import com.garromex.app.companion.GamePickActions
import com.garromex.app.companion.ItemUse
import com.garromex.app.companion.StateSlots
import com.garromex.app.companion.data.BestEffortSharing
import com.garromex.app.companion.data.SnapshotView

/**
 * Values arrive here in the same order companionBodyContent expects; nullable fields are forwarded
 * without checks.
 */
class CompanionScreenLambda45(
    private val snapshot: SnapshotView?,
    private val slots: StateSlots?,
    private val settings: CompanionSettings?,
    private val input: BattleInput?,
    private val label: String?,
    private val selectedFoe: Int?,
    private val flag: Boolean,
    private val subtitle: String?,
    private val detail: String?,
    private val back: CompanionBack?,
    private val keys: CompanionKeys?,
    private val onClose: Function0<Unit?>?,
    private val achievements: CompanionAchievements?,
    private val popup: AchievementPopup?,
    private val onCommand: Function2<String?, Int?, Unit?>?,
    private val onAction: Function2<String?, Int?, Unit?>?,
    private val itemUse: ItemUse?,
    private val flyAction: FlyAction?,
    private val onRetry: Function0<Unit?>?,
    private val actions: GamePickActions?,
    private val sharing: BestEffortSharing?,
    private val index0: Int,
    private val index1: Int,
    private val index2: Int,
    private val index3: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The four Int indices, the String fields label, subtitle and detail, and the callbacks
     * onCommand and onAction share types, so the compiler cannot catch a reordering; keep this
     * call in step with companionBodyContent's parameters.
     */
    override fun invoke(composer: Composer, changed: Int) {
        companionBodyContent(
            snapshot, slots, settings, input, label, selectedFoe, flag, subtitle, detail, back, keys, onClose,
            achievements, popup, onCommand, onAction, itemUse, flyAction, onRetry, actions, sharing,
            index0, index1, index2, index3,
            composer, changed,
        )
    }
}
