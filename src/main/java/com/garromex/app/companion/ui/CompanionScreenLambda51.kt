/*
 * Exposes the captured inputs of one companion screen piece as a four-argument function shaped
 * like AnimatedContent's content lambda: an AnimatedContentScope and a String target value, then
 * the Composer and int. Every invoke passes all captured fields in declaration order, followed by
 * those four arguments, to companionScreenPart51. Fields named with $delegate are MutableState
 * holders, and $focusSeen and $seenFoes are SnapshotStateLists, so the callee sees and can change
 * their current contents. The remaining fields are fixed when the instance is built.
 */
package com.garromex.app.companion.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.garromex.app.companion.CompanionAchievements
import com.garromex.app.companion.CompanionSettings
import com.garromex.app.companion.FlyAction
import com.garromex.app.companion.GamePickActions
import com.garromex.app.companion.ItemUse
import com.garromex.app.companion.StateSlots
import com.garromex.app.companion.data.BoxesView
import com.garromex.app.companion.data.CardArt
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.PokedexState
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.TrainerCardInfo

/** Internal composable lambda class for CompanionScreen part 51. */
internal class CompanionScreenLambda51(
    val `$snap`: SnapshotView,
    val `$settings`: CompanionSettings,
    val `$gamePickActions`: GamePickActions,
    val `$onTownMap`: () -> Unit,
    val `$townMapOpen$delegate`: MutableState<Any>,
    val `$dexState`: PokedexState,
    val `$onSpeciesClick`: (Any) -> Unit,
    val `$boxesView`: BoxesView,
    val `$itemUse`: ItemUse,
    val `$boxesUi`: BoxesUiState,
    val `$learnContext`: LearnContext?,
    val `$learning$delegate`: MutableState<Any>,
    val `$learnItemUse`: ItemUse,
    val `$onMonMetaClick`: (Any) -> Unit,
    val `$onBoxTeamClick`: () -> Unit,
    val `$dexView$delegate`: MutableState<Any>,
    val `$dexUi`: DexUiState,
    val `$guide`: GuideSource?,
    val `$guideUi`: GuideUiState,
    val `$gameKind`: GameKind,
    val `$trainerCardInfo`: TrainerCardInfo?,
    val `$cardArt`: CardArt?,
    val `$isFirstFrame`: Boolean,
    val `$entries`: List<Any>,
    val `$onOpenVirtualComputer`: (Any, Any?) -> Unit,
    val `$FlyAction`: FlyAction,
    val `$topBarClose`: TopBarClose,
    val `$extraTabs`: List<Any>,
    val `$settingsUi`: SettingsUiState,
    val `$slots`: StateSlots,
    val `$ach`: CompanionAchievements,
    val `$studio`: Boolean,
    val `$battleInput`: CompanionScreenBattleInput,
    val `$wantBattle`: Boolean,
    val `$battleFights`: Boolean,
    val `$preBattleTab$delegate`: MutableState<Any>,
    val `$showSuggestions$delegate`: MutableState<Any>,
    val `$battleShowControls$delegate`: MutableState<Any>,
    val `$seenFoeQuery$delegate`: MutableState<Any>,
    val `$showBattleStats$delegate`: MutableState<Any>,
    val `$battleStatsSection$delegate`: MutableState<Any>,
    val `$selectedFoe$delegate`: MutableState<Any>,
    val `$label`: String,
    val `$selectedLabel$delegate`: MutableState<Any>,
    val `$direction$delegate`: MutableState<Any>,
    val `$failStreak$delegate`: MutableState<Any>,
    val `$failSession$delegate`: MutableState<Any>,
    val `$wizSaveResult$delegate`: MutableState<Any>,
    val `$tuningBag$delegate`: MutableState<Any>,
    val `$scale`: Float,
    val `$shortNav`: Boolean,
    val `$rainbowBars`: List<Any>,
    val `$glyphs`: Boolean,
    val `$overlayWord`: String?,
    val `$focusSeen`: SnapshotStateList<Any>,
    val `$selectedCrumb`: Int,
    val `$monList`: List<Any>,
    val `$showMon`: Boolean,
    val `$focusMon`: MonView?,
    val `$seenFoes`: SnapshotStateList<Any>,
    val `$focusIndex`: Int,
    val `$hackFractionHint`: String?,
    val `$wizActive`: Boolean,
    val `$trainFx$delegate`: MutableState<Any>,
    val `$wizFormOpen$delegate`: MutableState<Any>,
    val `$wizPassable$delegate`: MutableState<Any>,
) : Function4<AnimatedContentScope, String, Composer, Int, Unit> {

    // p2 is the String value being composed. When used as AnimatedContent content, it is called
    // for both the outgoing and the incoming value during a transition, so one instance can run
    // with two different p2 while $label and every other capture stay the same.
    override operator fun invoke(p1: AnimatedContentScope, p2: String, p3: Composer, p4: Int) {
        // Runs of neighbouring arguments share a type, for example the MutableState<Any> holders
        // from $preBattleTab$delegate to $selectedFoe$delegate and from $direction$delegate to
        // $tuningBag$delegate, so a swap compiles silently; match this order to
        // companionScreenPart51 by name. $itemUse and $learnItemUse are two separate ItemUse
        // arguments. Nullable captures such as $learnContext, $guide, $trainerCardInfo, $cardArt,
        // $overlayWord, $focusMon and $hackFractionHint are passed through as they are, null
        // included.
        companionScreenPart51(`$snap`, `$settings`, `$gamePickActions`, `$onTownMap`, `$townMapOpen$delegate`,
            `$dexState`, `$onSpeciesClick`, `$boxesView`, `$itemUse`, `$boxesUi`, `$learnContext`,
            `$learning$delegate`, `$learnItemUse`, `$onMonMetaClick`, `$onBoxTeamClick`, `$dexView$delegate`,
            `$dexUi`, `$guide`, `$guideUi`, `$gameKind`, `$trainerCardInfo`, `$cardArt`,
            `$isFirstFrame`, `$entries`, `$onOpenVirtualComputer`, `$FlyAction`, `$topBarClose`,
            `$extraTabs`, `$settingsUi`, `$slots`, `$ach`, `$studio`, `$battleInput`, `$wantBattle`,
            `$battleFights`, `$preBattleTab$delegate`, `$showSuggestions$delegate`,
            `$battleShowControls$delegate`, `$seenFoeQuery$delegate`, `$showBattleStats$delegate`,
            `$battleStatsSection$delegate`, `$selectedFoe$delegate`, `$label`, `$selectedLabel$delegate`,
            `$direction$delegate`, `$failStreak$delegate`, `$failSession$delegate`, `$wizSaveResult$delegate`,
            `$tuningBag$delegate`, `$scale`, `$shortNav`, `$rainbowBars`, `$glyphs`, `$overlayWord`,
            `$focusSeen`, `$selectedCrumb`, `$monList`, `$showMon`, `$focusMon`, `$seenFoes`,
            `$focusIndex`, `$hackFractionHint`, `$wizActive`, `$trainFx$delegate`, `$wizFormOpen$delegate`,
            `$wizPassable$delegate`, p1, p2, p3, p4)
    }
}
