/*
 * Captures the whole state of the companion's paged screen and renders one page of it inside an
 * animated transition. Compose calls invoke with an AnimatedContentScope and the page key; those
 * two, followed by the composer and change mask, are appended after the sixty-eight captured
 * values, and everything is handed to pageContent. The captured fields are read-only, so between
 * calls on the same instance only the scope, page, composer and change mask can differ. Any
 * page-specific choice therefore has to be made inside pageContent from the page argument, not
 * here.
 */
package com.garromex.app.companion.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.garromex.app.companion.BattleInput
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

/**
 * currentPage is fixed at construction while page arrives with each call, so the two are
 * independent values and pageContent receives both. itemUse and itemUse2 share a type, as do the
 * many Boolean, String and Int slots, so a positional mix-up here compiles without complaint and
 * only shows up as wrong behaviour.
 */
class CompanionScreenLambda56(
    private val snapshot: SnapshotView?,
    private val settings: CompanionSettings?,
    private val actions: GamePickActions?,
    private val onClose: Function0<Unit?>?,
    private val slotA: MutableState<Boolean?>?,
    private val pokedex: PokedexState?,
    private val onSelect: Function1<Int?, Unit?>?,
    private val boxes: BoxesView?,
    private val itemUse: ItemUse?,
    private val boxesUi: BoxesUiState?,
    private val learnContext: LearnContext?,
    private val slotB: MutableState<Boolean?>?,
    private val itemUse2: ItemUse?,
    private val onDismiss: Function1<Boolean?, Unit?>?,
    private val onBack: Function0<Unit?>?,
    private val slotC: MutableState<*>?,
    private val dexUi: DexUiState?,
    private val guideSource: GuideSource?,
    private val guideUi: GuideUiState?,
    private val gameKind: GameKind?,
    private val trainerCard: TrainerCardInfo?,
    private val cardArt: CardArt?,
    private val showCard: Boolean,
    private val tabs: List<*>?,
    private val onTabChange: Function2<Int?, Int?, Unit?>?,
    private val xyDexUi: XyDexUiState?,
    private val flyAction: FlyAction?,
    private val topBarClose: TopBarClose?,
    private val menuItems: List<*>?,
    private val settingsUi: SettingsUiState?,
    private val slots: StateSlots?,
    private val achievements: CompanionAchievements?,
    private val hasBattle: Boolean,
    private val battleInput: BattleInput?,
    private val battleLocked: Boolean,
    private val waiting: Boolean,
    private val slotD: MutableState<Int?>?,
    private val slotE: MutableState<Boolean?>?,
    private val slotF: MutableState<Boolean?>?,
    private val slotG: MutableState<Boolean?>?,
    private val slotH: MutableState<Boolean?>?,
    private val slotI: MutableState<Boolean?>?,
    private val slotJ: MutableState<Boolean?>?,
    private val currentPage: String?,
    private val slotK: MutableState<String?>?,
    private val slotL: MutableState<String?>?,
    private val slotM: MutableState<String?>?,
    private val slotN: MutableState<String?>?,
    private val slotO: MutableState<String?>?,
    private val slotP: MutableState<Int?>?,
    private val scale: Float,
    private val showNotice: Boolean,
    private val showHint: Boolean,
    private val activeMon: MonView?,
    private val partyList: List<MonView?>,
    private val monName: String?,
    private val seenList: SnapshotStateList<Int?>?,
    private val seenCount: Int,
    private val boxList: List<MonView?>?,
    private val keepOpen: Boolean,
    private val slotQ: MutableState<Int?>?,
    private val slotR: MutableState<String?>?,
    private val reveal: Boolean,
    private val target: MonView?,
    private val targetSeen: SnapshotStateList<Int?>?,
    private val targetIndex: Int,
    private val targetName: String?,
    private val slotS: MutableState<*>?,
) : Function4<AnimatedContentScope, String, Composer, Int, Unit> {
    // Unlike invoke's own parameter order, scope and page are passed after all the captured values
    // and before composer and changed; keep this order in step with pageContent's signature when
    // adding or removing a field.
    override fun invoke(scope: AnimatedContentScope, page: String, composer: Composer, changed: Int) {
        pageContent(
            snapshot, settings, actions, onClose, slotA, pokedex, onSelect, boxes, itemUse, boxesUi,
            learnContext, slotB, itemUse2, onDismiss, onBack, slotC, dexUi, guideSource, guideUi, gameKind,
            trainerCard, cardArt, showCard, tabs, onTabChange, xyDexUi, flyAction, topBarClose, menuItems,
            settingsUi, slots, achievements, hasBattle, battleInput, battleLocked, waiting, slotD, slotE, slotF,
            slotG, slotH, slotI, slotJ, currentPage, slotK, slotL, slotM, slotN, slotO, slotP, scale, showNotice,
            showHint, activeMon, partyList, monName, seenList, seenCount, boxList, keepOpen, slotQ, slotR, reveal,
            target, targetSeen, targetIndex, targetName, slotS,
            scope, page, composer, changed,
        )
    }
}
