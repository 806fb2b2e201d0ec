/*
 * Packages the thirty arguments of companionThemedContent into a Function2 so the themed companion
 * screen can be handed to Compose as a content block. Each field is set once in the constructor
 * and read only by invoke, which passes them in declaration order followed by the composer and
 * change mask.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontFamily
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
 * Most fields are nullable and are forwarded as they are; this class adds no null checks, so any
 * handling of a missing value has to happen inside companionThemedContent.
 */
class CompanionScreenLambda43(
    private val snapshot: SnapshotView?,
    private val back: CompanionBack?,
    private val keys: CompanionKeys?,
    private val onCancel: Function0<Unit?>?,
    private val onConfirm: Function0<Unit?>?,
    private val fontFamily: FontFamily?,
    private val settings: CompanionSettings?,
    private val itemUse: ItemUse?,
    private val battleInput: BattleInput?,
    private val selectedFoe: Int?,
    private val achievements: CompanionAchievements?,
    private val slotA: MutableState<Boolean?>?,
    private val slotB: MutableState<Boolean?>?,
    private val slotC: MutableState<String?>?,
    private val slotD: MutableState<*>?,
    private val slotE: MutableState<*>?,
    private val slotF: MutableState<Int?>?,
    private val onCommand: Function2<String?, Int?, Unit?>?,
    private val onAction: Function2<String?, Int?, Unit?>?,
    private val popup: AchievementPopup?,
    private val actions: GamePickActions?,
    private val onRetry: Function0<Unit?>?,
    private val battleFlag: Boolean,
    private val flyAction: FlyAction?,
    private val settingsUi: SettingsUiState?,
    private val slots: StateSlots?,
    private val slotG: MutableState<Boolean?>?,
    private val title: String?,
    private val slotH: MutableState<Boolean?>?,
    private val sharing: BestEffortSharing?,
) : Function2<Composer, Int, Unit> {
    /**
     * Argument order must match companionThemedContent's signature; many neighbours share a type,
     * such as the Boolean slots slotA, slotB, slotG and slotH or the callbacks onCommand and
     * onAction, so a swap would still compile and quietly miswire state.
     */
    override fun invoke(composer: Composer, changed: Int) {
        companionThemedContent(
            snapshot, back, keys, onCancel, onConfirm, fontFamily, settings, itemUse, battleInput, selectedFoe,
            achievements, slotA, slotB, slotC, slotD, slotE, slotF, onCommand, onAction, popup, actions, onRetry,
            battleFlag, flyAction, settingsUi, slots, slotG, title, slotH, sharing,
            composer, changed,
        )
    }
}
