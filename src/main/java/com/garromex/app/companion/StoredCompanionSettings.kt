/*
 * Declares the persisted companion settings as one contract that a store class implements. Most
 * properties have a getter that returns a fixed value and a setter with an empty body, so a store
 * that does not override such a property reads the same default every time and drops every write
 * to it. The guide-notice pair, the fast-forward group and the display group have no default body,
 * so every implementation must supply them. The guide notice is tracked per game string: after
 * acceptGuideNotice(game), guideNoticeAccepted(game) should return true for that same string.
 */
package com.garromex.app.companion

import com.garromex.app.companion.data.ExpShare

/**
 * The persisted companion settings. Optional ones carry a default value and a no-op setter; the rest must be
 * provided by the implementing store.
 */
interface StoredCompanionSettings {

    /**
     * Font and dark-mode choices pass as an Int that the default body ignores; only an overriding
     * store keeps them.
     */
    fun setAppFont(_unit: Int) {}

    fun setDarkMode(_unit: Int) {}

    var touchStyle: TouchControlsStyle

    /**
     * With the default accessors, writing audioEffects = true still reads back false.
     */
    var audioEffects: Boolean
        get() = false
        set(_on: Boolean) {}

    /** Marks the guide notice for [game] as acknowledged. */
    fun acceptGuideNotice(game: String)

    /** True once the guide notice for [game] was acknowledged. */
    fun guideNoticeAccepted(game: String): Boolean

    var autoRun: Boolean
        get() = false
        set(_dataParameter) {}

    var autoResume: Boolean
        get() = true
        set(_dataParameter) {}

    var pokemonPictures: Boolean
        get() = false
        set(_dataParameter) {}

    var gbaColors: Boolean

    var oneTapMoves: Boolean
        get() = false
        set(_dataParameter) {}

    var quickMenuStyle: QuickMenuStyle
        get() = QuickMenuStyle.RING
        set(style) {}

    /**
     * Each read builds a new set holding every QuickAction entry in declaration order, so by
     * default all actions are enabled.
     */
    var quickMenuActions: Set<QuickAction>
        get() = QuickAction.entries.toSet()
        set(actions) {}

    var quickMenuLabels: Boolean
        get() = true
        set(_dataParameter) {}

    var unlitScreen: Boolean
        get() = false
        set(_dataParameter) {}

    var showPerformance: Boolean
        get() = false
        set(_dataParameter) {}

    /**
     * The speed values default to 0.0f and are not range-checked here; any limits belong to the
     * implementing store.
     */
    var menuSpeed: Float
        get() = 0.0f
        set(_dataParameter) {}

    var textSpeed: Float
        get() = 0.0f
        set(_dataParameter) {}

    var battleSpeed: Float
        get() = 0.0f
        set(_dataParameter) {}

    var bikeSpeed: Float
        get() = 0.0f
        set(_dataParameter) {}

    var surfSpeed: Float
        get() = 0.0f
        set(_dataParameter) {}

    var hmFree: Boolean
        get() = false
        set(_dataParameter) {}

    var runningShoes: Boolean
        get() = false
        set(_dataParameter) {}

    var instantText: Boolean
        get() = false
        set(_dataParameter) {}

    var tradeEvolutions: Boolean
        get() = false
        set(_dataParameter) {}

    var levelCap: Boolean
        get() = false
        set(_dataParameter) {}

    var fieldPoison: Boolean
        get() = true
        set(_dataParameter) {}

    var fieldHud: Boolean
        get() = true
        set(_dataParameter) {}

    /**
     * Each read constructs a fresh FieldHudStyle, so a caller that changes the returned object
     * without assigning it through an overriding setter keeps nothing.
     */
    var fieldHudStyle: FieldHudStyle
        get() = FieldHudStyle()
        set(style) {}

    var dayNight: Boolean
        get() = false
        set(_dataParameter) {}

    /**
     * The default is 100 and no bounds are applied here; a store that overrides it must decide
     * what values it accepts.
     */
    var wildEncounters: Int
        get() = 100
        set(_dataParameter) {}

    var cheatsEnabled: Boolean
        get() = false
        set(_dataParameter) {}

    /**
     * The four fast-forward values have no default and must be stored by the implementation.
     */
    var ffMode: FfMode

    var ffMusicMode: FfMusicMode

    var ffMaxSpeed: Float

    var ffToggled: Boolean

    var gameVolume: Int
        get() = 100
        set(_dataParameter) {}

    var gameMuted: Boolean
        get() = false
        set(_dataParameter) {}

    var tips: Boolean
        get() = true
        set(_dataParameter) {}

    var foeDetails: Boolean
        get() = false
        set(_dataParameter) {}

    var lowHpBeep: Boolean
        get() = true
        set(_dataParameter) {}

    var showFoeIvs: Boolean
        get() = false
        set(_dataParameter) {}

    var battleButtons: Boolean
        get() = true
        set(_dataParameter) {}

    var battleInfo: Boolean
        get() = true
        set(_dataParameter) {}

    var battleInfoFirst: Boolean
        get() = false
        set(_dataParameter) {}

    var battleSuggestionsFirst: Boolean
        get() = false
        set(_dataParameter) {}

    var battleCoach: Boolean
        get() = false
        set(_dataParameter) {}

    var follower: Boolean
        get() = false
        set(_dataParameter) {}

    /**
     * Exp Share defaults to ExpShare.Mode.OFF.
     */
    var expShare: ExpShare.Mode
        get() = ExpShare.Mode.OFF
        set(mode) {}

    var quickHatch: Boolean
        get() = false
        set(_dataParameter) {}

    var rewind: Boolean
        get() = false
        set(_dataParameter) {}

    var runIndoors: Boolean
        get() = false
        set(_dataParameter) {}

    var reusableTms: Boolean
        get() = false
        set(_dataParameter) {}

    var rivalLook: Boolean
        get() = true
        set(_dataParameter) {}

    var otherVersion: Boolean
        get() = false
        set(_dataParameter) {}

    /**
     * The language defaults to the literal code "AUTO", and the default setter discards any other
     * code.
     */
    var appLanguage: String
        get() = "AUTO"
        set(code) {}

    /**
     * The defaults come straight from HomeTab's lists, so the store returns HomeTab.DEFAULT_CARDS
     * itself rather than a copy.
     */
    var homeCards: List<String>
        get() = HomeTab.DEFAULT_CARDS
        set(cards) {}

    var homeShortcuts: List<String>
        get() = HomeTab.DEFAULT_SHORTCUTS
        set(places) {}

    /**
     * The tab list has no default, so each store must persist it.
     */
    var companionTabs: List<String>

    var raIcons: Boolean
        get() = true
        set(_dataParameter) {}

    var raPopups: Boolean
        get() = true
        set(_dataParameter) {}

    var raProgressPopups: Boolean
        get() = true
        set(_dataParameter) {}

    var battleFocus: Boolean
        get() = false
        set(_dataParameter) {}

    var statusBarOnCompanion: Boolean
        get() = false
        set(_dataParameter) {}

    var screenFilter: ScreenFilter

    var gridStrength: GridStrength

    var smoothing: Smoothing

    var gameAspect: GameAspect

    var hotkeysEnabled: Boolean

    /**
     * Among the display settings, only battleStyle has a default, BattleStyle.GEN4.
     */
    var battleStyle: BattleStyle
        get() = BattleStyle.GEN4
        set(style) {}

    var statusBar: Boolean

    var companionShaders: Boolean

    var clickSound: Boolean

    var showHints: Boolean

    /**
     * A generic on/off switch keyed by string; the default body ignores both arguments and does
     * not check the key.
     */
    fun setTweak(key: String, on: Boolean) {}

}
