/*
 * Captures the inputs for companionScreenPart41 and exposes them as a (Composer, Int) -> Unit
 * function. Each invoke passes every field in declaration order, then the Composer and int it
 * receives. All fields are vals, so $guestHandle, $emulatorSupport, $feedbackLabel and
 * $gpsAutoConnect arrive as Ints fixed at construction, and a new value needs a new instance.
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

/** Internal composable lambda class for CompanionScreen part 41. */
internal class CompanionScreenLambda41(
    val `$snap`: SnapshotView,
    val `$slots`: StateSlots,
    val `$settings`: CompanionSettings,
    val `$battleInput`: BattleInput?,
    val `$repeatButton`: String,
    val `$holdRepeatHz`: Int?,
    val `$swapBAndA`: Boolean,
    val `$vibrationPulse`: String,
    val `$vibrationPatternDpad`: String,
    val `$back`: CompanionBack,
    val `$keys`: CompanionKeys,
    val `$onBalanceAllEvs`: () -> Unit,
    val `$ach`: CompanionAchievements,
    val `$achPopup`: AchievementPopup,
    val `$promisePokemon`: (Any, Any?) -> Unit,
    val `$confirmPromise`: (Any, Any?) -> Unit,
    val `$itemUse`: ItemUse,
    val `$FlyAction`: FlyAction,
    val `$onResetTutorial`: () -> Unit,
    val `$actions`: GamePickActions,
    val `$sharing`: BestEffortSharing,
    val `$guestHandle`: Int,
    val `$emulatorSupport`: Int,
    val `$feedbackLabel`: Int,
    val `$gpsAutoConnect`: Int,
) : Function2<Composer, Int, Unit> {

    override operator fun invoke(p1: Composer, p2: Int) {
        // $battleInput and $holdRepeatHz may be null and are passed on as they are.
        // $vibrationPulse and $vibrationPatternDpad are side-by-side Strings that would still
        // compile if swapped, so keep this order matching the callee.
        companionScreenPart41(`$snap`, `$slots`, `$settings`, `$battleInput`, `$repeatButton`,
            `$holdRepeatHz`, `$swapBAndA`, `$vibrationPulse`, `$vibrationPatternDpad`, `$back`,
            `$keys`, `$onBalanceAllEvs`, `$ach`, `$achPopup`, `$promisePokemon`, `$confirmPromise`,
            `$itemUse`, `$FlyAction`, `$onResetTutorial`, `$actions`, `$sharing`, `$guestHandle`,
            `$emulatorSupport`, `$feedbackLabel`, `$gpsAutoConnect`, p1, p2)
    }
}
