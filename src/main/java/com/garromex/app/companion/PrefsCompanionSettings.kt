/*
 * Stores the companion's settings by passing each property straight through to Prefs, and adds a
 * side effect on write where other code has to react. Setters write to prefs first and then take
 * one of four paths: bump a Compose revision that the matching getter reads, report a Change group
 * through changed, notify another object (PokemonPicturesSwitch, FeatureTips, L10n), or do nothing
 * more. The speed setters drop any value outside FF_SPEEDS or SCENE_SPEEDS. The two constructor
 * lambdas are called on each relevant set, not cached. changed starts as a no-op, so writes made
 * before a caller assigns it notify nobody.
 */
package com.garromex.app.companion

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

import com.garromex.app.Prefs
import com.garromex.app.companion.data.ExpShare
import com.garromex.app.companion.i18n.L10n

/**
 * [StoredCompanionSettings] backed by [Prefs].
 *
 * The HUD, status bar and performance settings are read alongside a Compose state revision, so
 * composables reading them recompose when they are written through this class. [changed] is told
 * which group of settings a setter just changed.
 */
class PrefsCompanionSettings(
  private val prefs: Prefs,
  private val languageRomCode: () -> String? = { null },
  private val allowDisableResume: () -> Boolean = { true }
) : StoredCompanionSettings {

  /** The group of settings that [changed] is told about. */
  enum class Change { PLAYBACK, FIELD_OPTIONS, PICTURE }

  /** Called with the group a setter has just changed. */
  var changed: (Change) -> Unit = {}

  // Bumped on every write of the matching settings; the getters read them so Compose tracks the
  // value and recomposes its readers.
  private var hudRevision by mutableIntStateOf(0)
  // Read only by the statusBar and statusBarOnCompanion getters, so writing either one recomposes
  // the readers of both.
  private var statusBarRevision by mutableIntStateOf(0)
  // Read only by showPerformance.
  private var performanceRevision by mutableIntStateOf(0)

  /** Bumps every revision so all revision-keyed readers recompose. */
  fun refresh() {
    // Prefs is not touched here; readers re-run their getters and pick up whatever prefs holds at
    // that moment.
    hudRevision += 1
    statusBarRevision += 1
    performanceRevision += 1
  }

  // The bare hudRevision expression in the getter is the read that registers the dependency; the
  // setter writes prefs before bumping, so a recomposition triggered by the bump finds the new
  // value.
  override var battleButtons: Boolean
    get() { hudRevision; return prefs.battleButtons }
    set(on) { prefs.battleButtons = on; hudRevision += 1 }

  // fieldHud, battleButtons and fieldHudStyle share hudRevision, so writing any one of them
  // recomposes readers of all three.
  override var fieldHud: Boolean
    get() { hudRevision; return prefs.fieldHud }
    set(on) { prefs.fieldHud = on; hudRevision += 1 }

  override var fieldHudStyle: FieldHudStyle
    get() { hudRevision; return prefs.fieldHudStyle }
    set(style) { prefs.fieldHudStyle = style; hudRevision += 1 }

  // This and the plain pass-through properties that follow read no revision and report no Change,
  // so Compose readers of them are not recomposed by a write here.
  override var quickMenuActions: Set<QuickAction>
    get() = prefs.quickMenuActions
    set(actions) { prefs.quickMenuActions = actions }

  override var quickMenuStyle: QuickMenuStyle
    get() = prefs.quickMenuStyle
    set(style) { prefs.quickMenuStyle = style }

  override var quickMenuLabels: Boolean
    get() = prefs.quickMenuLabels
    set(showLabels) { prefs.quickMenuLabels = showLabels }

  override var showHints: Boolean
    get() = prefs.showHints
    set(on) { prefs.showHints = on }

  override var showFoeIvs: Boolean
    get() = prefs.showFoeIvs
    set(on) { prefs.showFoeIvs = on }

  override var battleInfo: Boolean
    get() = prefs.battleInfo
    set(on) { prefs.battleInfo = on }

  override var pokemonPictures: Boolean
    get() = prefs.pokemonPictures
    set(on) {
      prefs.pokemonPictures = on
      // flipped() gets no argument; the new value exists only in prefs, which was written on the
      // line above.
      PokemonPicturesSwitch.flipped()
    }

  override var oneTapMoves: Boolean
    get() = prefs.oneTapMoves
    set(on) { prefs.oneTapMoves = on }

  override var battleCoach: Boolean
    get() = prefs.battleCoach
    set(on) { prefs.battleCoach = on }

  override var battleInfoFirst: Boolean
    get() = prefs.battleInfoFirst
    set(firstTab) { prefs.battleInfoFirst = firstTab }

  override var battleSuggestionsFirst: Boolean
    get() = prefs.battleSuggestionsFirst
    set(firstTab) { prefs.battleSuggestionsFirst = firstTab }

  override var battleFocus: Boolean
    get() = prefs.battleFocus
    set(on) { prefs.battleFocus = on }

  override var foeDetails: Boolean
    get() = prefs.foeDetails
    set(on) { prefs.foeDetails = on }

  override var cheatsEnabled: Boolean
    get() = prefs.cheatsEnabled
    set(on) { prefs.cheatsEnabled = on }

  override var rewind: Boolean
    get() = prefs.rewind
    set(on) { prefs.rewind = on }

  override var hotkeysEnabled: Boolean
    get() = prefs.hotkeysEnabled
    set(on) { prefs.hotkeysEnabled = on }

  override var clickSound: Boolean
    get() = prefs.clickSound
    set(on) { prefs.clickSound = on }

  override var statusBar: Boolean
    get() { statusBarRevision; return prefs.statusBar }
    set(on) { prefs.statusBar = on; statusBarRevision += 1 }

  override var statusBarOnCompanion: Boolean
    get() { statusBarRevision; return prefs.statusBarOnCompanion }
    set(on) { prefs.statusBarOnCompanion = on; statusBarRevision += 1 }

  override var showPerformance: Boolean
    get() { performanceRevision; return prefs.showPerformance }
    set(on) { prefs.showPerformance = on; performanceRevision += 1 }

  // Picture settings report Change.PICTURE after the write and bump no revision, so any redraw
  // rests with whoever handles changed.
  override var gbaColors: Boolean
    get() = prefs.gbaColors
    set(on) { prefs.gbaColors = on; changed(Change.PICTURE) }

  override var companionShaders: Boolean
    get() = prefs.companionShaders
    set(on) { prefs.companionShaders = on; changed(Change.PICTURE) }

  override var unlitScreen: Boolean
    get() = prefs.unlitScreen
    set(on) { prefs.unlitScreen = on; changed(Change.PICTURE) }

  override var audioEffects: Boolean
    get() = prefs.audioEffects
    set(on) { prefs.audioEffects = on }

  override var tips: Boolean
    get() = prefs.tips
    set(on) {
      prefs.tips = on
      // With no scheduler present, the ?. call skips the update and only the stored value changes.
      FeatureTips.scheduler?.enabled = on
    }

  override var raIcons: Boolean
    get() = prefs.raIcons
    set(on) { prefs.raIcons = on }

  override var raPopups: Boolean
    get() = prefs.raPopups
    set(on) { prefs.raPopups = on }

  override var raProgressPopups: Boolean
    get() = prefs.raProgressPopups
    set(on) { prefs.raProgressPopups = on }

  // The key is passed through unchecked, so any string becomes its own stored tweak.
  override fun setTweak(key: String, on: Boolean) = prefs.setTweak(key, on)

  override var dayNight: Boolean
    get() = prefs.dayNight
    set(on) { prefs.dayNight = on }

  override var follower: Boolean
    get() = prefs.follower
    set(on) { prefs.follower = on }

  override var rivalLook: Boolean
    get() = prefs.rivalLook
    set(on) { prefs.rivalLook = on }

  override var tradeEvolutions: Boolean
    get() = prefs.tradeEvolutions
    set(on) { prefs.tradeEvolutions = on }

  override var quickHatch: Boolean
    get() = prefs.quickHatch
    set(on) { prefs.quickHatch = on }

  // Game-side field options report Change.FIELD_OPTIONS after the write.
  override var hmFree: Boolean
    get() = prefs.hmFree
    set(on) { prefs.hmFree = on; changed(Change.FIELD_OPTIONS) }

  // Prefs holds mode.id rather than the enum, and the getter maps it back with ExpShare.Mode.of.
  override var expShare: ExpShare.Mode
    get() = ExpShare.Mode.of(prefs.expShare)
    set(mode) { prefs.expShare = mode.id; changed(Change.FIELD_OPTIONS) }

  override var levelCap: Boolean
    get() = prefs.levelCap
    set(on) { prefs.levelCap = on; changed(Change.FIELD_OPTIONS) }

  // The tip is marked used only when turning auto-run on, and before changed fires; turning it off
  // stores the value and reports the change but leaves the tip alone.
  override var autoRun: Boolean
    get() = prefs.autoRun
    set(on) { prefs.autoRun = on; if (on) FeatureTips.used(TipId.AUTO_RUN); changed(Change.FIELD_OPTIONS) }

  override var runIndoors: Boolean
    get() = prefs.runIndoors
    set(on) { prefs.runIndoors = on; changed(Change.FIELD_OPTIONS) }

  override var otherVersion: Boolean
    get() = prefs.otherVersion
    set(on) { prefs.otherVersion = on; changed(Change.FIELD_OPTIONS) }

  override var lowHpBeep: Boolean
    get() = prefs.lowHpBeep
    set(on) { prefs.lowHpBeep = on; changed(Change.FIELD_OPTIONS) }

  override var fieldPoison: Boolean
    get() = prefs.fieldPoison
    set(on) { prefs.fieldPoison = on; changed(Change.FIELD_OPTIONS) }

  override var runningShoes: Boolean
    get() = prefs.runningShoes
    set(on) { prefs.runningShoes = on; changed(Change.FIELD_OPTIONS) }

  override var instantText: Boolean
    get() = prefs.instantText
    set(on) { prefs.instantText = on; changed(Change.FIELD_OPTIONS) }

  // Same pattern as autoRun: only enabling reusable TMs marks its tip.
  override var reusableTms: Boolean
    get() = prefs.reusableTms
    set(on) { prefs.reusableTms = on; if (on) FeatureTips.used(TipId.REUSABLE_TMS); changed(Change.FIELD_OPTIONS) }

  // Values outside the allowed speeds are ignored.
  override var ffMaxSpeed: Float
    get() = prefs.ffMaxSpeed
    set(v) { if (v in FF_SPEEDS) { prefs.ffMaxSpeed = v; changed(Change.PLAYBACK) } }

  // Scene speeds read back as 0f when the stored value is not one of SCENE_SPEEDS.
  override var battleSpeed: Float
    get() = prefs
      .battleSpeed
      .takeIf { it in SCENE_SPEEDS }
      ?: 0f
    set(v) { if (v in SCENE_SPEEDS) { prefs.battleSpeed = v; changed(Change.PLAYBACK) } }

  // Same filter as battleSpeed: a stored value outside SCENE_SPEEDS reads as 0f, and setting such
  // a value leaves prefs unchanged and fires no PLAYBACK change.
  override var textSpeed: Float
    get() = prefs
      .textSpeed
      .takeIf { it in SCENE_SPEEDS }
      ?: 0f
    set(v) { if (v in SCENE_SPEEDS) { prefs.textSpeed = v; changed(Change.PLAYBACK) } }

  // Filtered against SCENE_SPEEDS exactly like textSpeed.
  override var menuSpeed: Float
    get() = prefs
      .menuSpeed
      .takeIf { it in SCENE_SPEEDS }
      ?: 0f
    set(v) { if (v in SCENE_SPEEDS) { prefs.menuSpeed = v; changed(Change.PLAYBACK) } }

  // Filtered against SCENE_SPEEDS exactly like textSpeed.
  override var bikeSpeed: Float
    get() = prefs
      .bikeSpeed
      .takeIf { it in SCENE_SPEEDS }
      ?: 0f
    set(v) { if (v in SCENE_SPEEDS) { prefs.bikeSpeed = v; changed(Change.PLAYBACK) } }

  // Filtered against SCENE_SPEEDS exactly like textSpeed.
  override var surfSpeed: Float
    get() = prefs
      .surfSpeed
      .takeIf { it in SCENE_SPEEDS }
      ?: 0f
    set(v) { if (v in SCENE_SPEEDS) { prefs.surfSpeed = v; changed(Change.PLAYBACK) } }

  // From here on, the playback settings are stored without any filtering before PLAYBACK is
  // reported.
  override var ffToggled: Boolean
    get() = prefs.ffToggled
    set(on) { prefs.ffToggled = on; changed(Change.PLAYBACK) }

  override var ffMode: FfMode
    get() = prefs.ffMode
    set(mode) { prefs.ffMode = mode; changed(Change.PLAYBACK) }

  override var ffMusicMode: FfMusicMode
    get() = prefs.ffMusicMode
    set(mode) { prefs.ffMusicMode = mode; changed(Change.PLAYBACK) }

  // The percent is stored as given, with no range check in this class.
  override var gameVolume: Int
    get() = prefs.gameVolume
    set(percent) { prefs.gameVolume = percent; changed(Change.PLAYBACK) }

  override var gameMuted: Boolean
    get() = prefs.gameMuted
    set(on) { prefs.gameMuted = on; changed(Change.PLAYBACK) }

  // The tip counts only for exactly 0; setting 5, for example, stores 5 and reports FIELD_OPTIONS
  // but leaves the tip unmarked.
  override var wildEncounters: Int
    get() = prefs.wildEncounters
    set(percent) { prefs.wildEncounters = percent; if (percent == 0) FeatureTips.used(TipId.WILD); changed(Change.FIELD_OPTIONS) }

  // Enum picture settings follow the same write-then-report PICTURE order as the boolean ones.
  override var screenFilter: ScreenFilter
    get() = prefs.screenFilter
    set(filter) { prefs.screenFilter = filter; changed(Change.PICTURE) }

  override var gridStrength: GridStrength
    get() = prefs.gridStrength
    set(strength) { prefs.gridStrength = strength; changed(Change.PICTURE) }

  override var smoothing: Smoothing
    get() = prefs.smoothing
    set(mode) { prefs.smoothing = mode; changed(Change.PICTURE) }

  override var gameAspect: GameAspect
    get() = prefs.gameAspect
    set(aspect) { prefs.gameAspect = aspect; changed(Change.PICTURE) }

  // Turning auto-resume off is only allowed when allowDisableResume says so.
  override var autoResume: Boolean
    get() = prefs.autoResume
    set(on) {
      // This reads through the getter, so setting the current value returns before
      // allowDisableResume is called.
      if (on == autoResume) return
      // Only switching off is gated; with on true this check is skipped, and allowDisableResume is
      // called again on each attempt to switch off.
      if (!on && !allowDisableResume()) return
      // No Change group covers auto-resume, so this write notifies nobody.
      prefs.autoResume = on
    }

  override var appLanguage: String
    get() = prefs.appLanguage
    set(code) {
      // Prefs is written before L10n.apply, so the stored code and the applied language match even
      // if apply reads prefs.
      prefs.appLanguage = code
      // languageRomCode is called on each set, and it may give null, which is its default.
      L10n.apply(code, languageRomCode())
    }

  // The font and dark-mode values go to prefs as raw ints, with no revision bump or Change report.
  override fun setAppFont(v: Int) { prefs.setAppFont(v) }

  override fun setDarkMode(v: Int) { prefs.setDarkMode(v) }

  // The tab, card and shortcut lists are stored as given, in the caller's order.
  override var companionTabs: List<String>
    get() = prefs.companionTabs
    set(tabs) { prefs.companionTabs = tabs }

  override var homeCards: List<String>
    get() = prefs.homeCards
    set(cards) { prefs.homeCards = cards }

  override var homeShortcuts: List<String>
    get() = prefs.homeShortcuts
    set(places) { prefs.homeShortcuts = places }

  // Acceptance is tracked separately for each game string.
  override fun guideNoticeAccepted(game: String) = prefs.guideNoticeAccepted(game)

  // Records the acceptance that guideNoticeAccepted reports for the same game string.
  override fun acceptGuideNotice(game: String) = prefs.acceptGuideNotice(game)

  // The property name differs from the prefs field it maps to, touchControlsStyle.
  override var touchStyle: TouchControlsStyle
    get() = prefs.touchControlsStyle
    set(style) { prefs.touchControlsStyle = style }

  // Prefs holds style.id rather than the enum, and BattleStyle.of maps it back on read.
  override var battleStyle: BattleStyle
    get() = BattleStyle.of(prefs.battleStyle)
    set(style) { prefs.battleStyle = style.id }
}
