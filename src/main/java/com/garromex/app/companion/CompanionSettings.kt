package com.garromex.app.companion

import com.garromex.app.GbaControls
import com.garromex.app.Hotkeys
import com.garromex.app.companion.coop.lock.CoopLockUi
import com.garromex.app.companion.coop.speed.CoopSpeedUi
import com.garromex.app.companion.data.LevelUpOffer
import com.garromex.app.companion.data.LevelUpResult
import com.garromex.app.companion.data.LevelUpRules
import com.garromex.app.companion.data.PlannedRaise
import com.garromex.app.companion.data.fixed

/** The most tabs the bottom bar holds. */
const val MAX_BAR_TABS = 5

/**
 * The selectable companion bottom-nav tabs, in stock order. Tabs of features
 * that are flagged off are left out.
 */
val COMPANION_TABS: List<String>
    get() = listOfNotNull(
        if (FlaggedFeatures.homeTab) "HOME" else null, "PARTY", "DUNGEON", "JOBS", "DEX", "MAP", "ITEMS", "BOXES", "GUIDE",
        if (FlaggedFeatures.missions) "MISSIONS" else null, "NUZLOCKE",
        if (FlaggedFeatures.shinyHunt) "HUNT" else null, "CARD", "STATES", "ACHIEVEMENTS",
    )

/** The tabs shown on the bar by default. */
val DEFAULT_COMPANION_TABS: List<String>
    get() = if (FlaggedFeatures.homeTab) listOf("HOME", "PARTY", "DEX", "MAP", "ITEMS")
    else listOf("PARTY", "DEX", "MAP", "ITEMS", "GUIDE")

/** FF speed-limit cycle, each step a multiple of normal speed; 0 comes first. */
val FF_SPEEDS = listOf(0f, 1.5f, 2f, 3f, 4f, 5f, 6f, 8f, 10f)

/** Scene playback-speed cycle. */
val SCENE_SPEEDS = listOf(0f, 1f, 1.5f, 2f, 3f, 4f)

/** Next screen filter (cycling). */
fun ScreenFilter.next(): ScreenFilter =
    ScreenFilter.entries[(ordinal + 1) % ScreenFilter.entries.size]

/** Whether the filter is one of the LCD ones. */
val ScreenFilter.hasGrid: Boolean get() = this == ScreenFilter.LCD || this == ScreenFilter.LCD_PAPER

/** A zoom factor as a short label, to one decimal place. */
fun zoomLabel(factor: Float): String =
    (factor.toDouble().fixed(1) + "").replace("", "")

/** The capture request that rebinds one game [button] to a single key. When the
 *  button can be cleared, the request also offers clearing its binding. */
fun CompanionSettings.gameButtonRequest(button: GbaControls.Btn, changed: () -> Unit = {}): KeyCapture.Request =
    KeyCapture.Request(button.title, false, { keys ->
        setGbaControlBinding(button, KeyCapture.keyName(keys.first()))
        changed()
    }, if (button.canClear) ({ clearGbaControlBinding(button); changed() }) else null)

/**
 * The settings the companion screens read and change: the stored ones, plus what the running
 * game can answer. Every game-bound member has a default for a host with no game (no bindings,
 * nothing supported, actions that do nothing); the game screen overrides them.
 */
interface CompanionSettings : StoredCompanionSettings {
    /** The settings this host offers; all of them by default. */
    val offered: Set<SharedSetting> get() = SharedSetting.entries.toSet()

    val gameName: String get() = ""
    val romFileName: String get() = ""

    /** The running speed multiple (1 = normal). */
    var gameSpeed: Float
        get() = 1f
        set(_value) {}

    val fieldReadable: Boolean get() = false
    val autoRunBuiltIn: Boolean get() = false
    val reusableTmsSupported: Boolean get() = false
    val reusableTmsBuiltIn: Boolean get() = false
    val wideSupported: Boolean get() = false
    val wildEncountersSupported: Boolean get() = false
    val levelCapSupported: Boolean get() = false
    /** The level the cap holds the party to now; null when unknown. */
    val levelCapLevel: Int? get() = null
    val coopLock: CoopLockUi? get() = null
    val coopSpeed: CoopSpeedUi? get() = null

    fun gbaControlBindings(): Map<GbaControls.Btn, List<String>> = emptyMap()
    fun hotkeyBindings(): Map<Hotkeys.Action, List<String>> = emptyMap()
    fun setGbaControlBinding(btn: GbaControls.Btn, keyName: String) {}
    fun clearGbaControlBinding(btn: GbaControls.Btn) {}
    fun setHotkeyBinding(action: Hotkeys.Action, keyNames: List<String>?, takeFrom: List<Hotkeys.Action>) {}

    fun closeGame() {}
    fun restartGame() {}
    fun openCompanion() {}
    fun closeCompanion() {}
    fun answerBattleRetry(retry: Boolean) {}
    /** The player's answer to the fly-style question. */
    fun answerFlyStyle(style: FlyStyle?) {}
    fun tryTip(id: TipId) {}
    fun tipKeys(id: TipId): List<Pair<String, String>> = emptyList()

    /** Asks the game for a level-up offer; null when there is none now. */
    fun levelUpOffer(done: (LevelUpOffer?) -> Unit) { done(null) }
    fun levelUpApply(plan: List<PlannedRaise>, rules: LevelUpRules, done: (LevelUpResult) -> Unit) { done(LevelUpResult.NOT_NOW) }
}

