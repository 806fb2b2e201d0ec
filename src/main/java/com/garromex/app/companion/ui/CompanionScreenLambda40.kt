/*
 * Holds the values one piece of the companion screen needs and exposes them as a (Composer, Int)
 * -> Unit function, so the piece can be handed to Compose as content. Every invoke forwards all
 * captured fields, in declaration order, to companionScreenPart40, then the Composer and int it
 * was called with. The fields named with $delegate are MutableState holders rather than values, so
 * the called part reads and writes their current contents on each call. The other fields are fixed
 * when the object is built and change only with a new instance.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontFamily
import com.garromex.app.companion.AchievementPopup
import com.garromex.app.companion.CompanionAchievements
import com.garromex.app.companion.CompanionSettings
import com.garromex.app.companion.FlyAction
import com.garromex.app.companion.GamePickActions
import com.garromex.app.companion.ItemUse
import com.garromex.app.companion.StateSlots
import com.garromex.app.companion.data.BestEffortSharing
import com.garromex.app.companion.data.SnapshotView

/** Internal composable lambda class for CompanionScreen part 40. */
internal class CompanionScreenLambda40(
    val `$snap`: SnapshotView,
    val `$back`: CompanionBack,
    val `$keys`: CompanionKeys,
    val `$onBalanceAllEvs`: () -> Unit,
    val `$onBalanceAllEvsConfirm`: () -> Unit,
    val `$fontFamily`: FontFamily,
    val `$settings`: CompanionSettings,
    val `$itemUse`: ItemUse,
    val `$battleInput`: CompanionScreenBattleInput,
    val `$foe`: Int?,
    val `$ach`: CompanionAchievements,
    val `$guestHandle$delegate`: MutableState<Any>,
    val `$emulatorSupport$delegate`: MutableState<Any>,
    val `$feedbackLabel$delegate`: MutableState<Any>,
    val `$gpsAutoConnect$delegate`: MutableState<Any>,
    val `$gpsBridge$delegate`: MutableState<Any>,
    val `$trainerPortraitHex$delegate`: MutableState<Any>,
    val `$retroAchievementsMock`: (Any, Any?) -> Unit,
    val `$retroAchievementsMockCard`: (Any, Any?) -> Unit,
    val `$achPopup`: AchievementPopup,
    val `$actions`: GamePickActions,
    val `$onResetTutorial`: () -> Unit,
    val `$studio`: Boolean,
    val `$FlyAction`: FlyAction,
    val `$settingsUi`: SettingsUiState,
    val `$slots`: StateSlots,
    val `$slotNicknamesBump$delegate`: MutableState<Any>,
    val `$slotImportPick`: String?,
    val `$pickSlotImport`: MutableState<Any>,
    val `$sharing`: BestEffortSharing,
) : Function2<Composer, Int, Unit> {

    override operator fun invoke(p1: Composer, p2: Int) {
        // Many neighbouring arguments share a type, such as the run of MutableState<Any> holders
        // and the () -> Unit callbacks, so swapping two of them still compiles; check this order
        // against companionScreenPart40 by name.
        companionScreenPart40(`$snap`, `$back`, `$keys`, `$onBalanceAllEvs`, `$onBalanceAllEvsConfirm`,
            `$fontFamily`, `$settings`, `$itemUse`, `$battleInput`, `$foe`, `$ach`, `$guestHandle$delegate`,
            `$emulatorSupport$delegate`, `$feedbackLabel$delegate`, `$gpsAutoConnect$delegate`,
            `$gpsBridge$delegate`, `$trainerPortraitHex$delegate`, `$retroAchievementsMock`,
            `$retroAchievementsMockCard`, `$achPopup`, `$actions`, `$onResetTutorial`, `$studio`,
            `$FlyAction`, `$settingsUi`, `$slots`, `$slotNicknamesBump$delegate`, `$slotImportPick`,
            `$pickSlotImport`, `$sharing`, p1, p2)
    }
}
