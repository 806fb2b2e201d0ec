/*
 * Maps the app's settings onto keys in a PreferenceStore. Small factories build a
 * ReadWriteProperty delegate per value type, so a plain setting is one line naming its key and
 * default, and every single-key set goes through put. Lists and sets are kept as newline- or
 * comma-joined strings, most enums by name, and some choices by int id or ordinal. Values spanning
 * several keys go out together in one write or edit: the field HUD style, the touch controls and
 * the fast-forward menu callbacks. Per-game and per-ROM values put a fixed prefix before the
 * caller's key, and HostDefaults supplies each outside host's default address.
 */
package com.garromex.app

import com.garromex.app.companion.BattleStyle
import com.garromex.app.companion.DEFAULT_COMPANION_TABS
import com.garromex.app.companion.DsLayout
import com.garromex.app.companion.FfMode
import com.garromex.app.companion.FfMusicMode
import com.garromex.app.companion.FieldHudLayout
import com.garromex.app.companion.FieldHudLook
import com.garromex.app.companion.FieldHudPart
import com.garromex.app.companion.FieldHudSize
import com.garromex.app.companion.FieldHudStyle
import com.garromex.app.companion.FlaggedFeatures
import com.garromex.app.companion.FlightAreaMode
import com.garromex.app.companion.FlyStyle
import com.garromex.app.companion.GameAspect
import com.garromex.app.companion.GridStrength
import com.garromex.app.companion.HudCustom
import com.garromex.app.companion.PreferenceStore
import com.garromex.app.companion.QuickAction
import com.garromex.app.companion.QuickMenuStyle
import com.garromex.app.companion.ScreenFilter
import com.garromex.app.companion.Smoothing
import com.garromex.app.companion.TouchControlsStyle
import com.garromex.app.companion.TouchStyleCodec
import com.garromex.app.companion.edit
import com.garromex.app.companion.i18n.LANGUAGE_AUTO
import com.garromex.app.companion.HomeTab
import com.garromex.app.companion.ui.theme.AppFont
import com.garromex.app.companion.ui.theme.AppFontSize
import com.garromex.app.companion.ui.theme.AppView
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A recent items list with the home entry guaranteed present: no matter how
 * the store was filled, "HOME" is listed first exactly once and only the first
 * five entries are kept.
 */
internal fun withHomeFirst(stored: List<String>): List<String> =
    (listOf("HOME") + stored.filterNot { it == "HOME" }).take(5)

/**
 * The app's settings, read and written through a [PreferenceStore]. Every property reads the
 * store on each get and writes it on each set, so two instances over one store always agree.
 * [looksWeak] tells whether the device looks too weak for the heavier defaults.
 */
class Prefs(private val store: PreferenceStore, private val looksWeak: () -> Boolean = { false }) {

    // Every single-key setter funnels through here as a one-entry map. The null that optText and a
    // few nullable setters pass is handed to write unchanged.
    private fun put(key: String, value: Any?) = store.write(mapOf(key to value))

    // Nothing is cached in the delegate, so a change made through another Prefs over the same
    // store shows on the next get. An absent key reads as def.
    private fun bool(key: String, def: Boolean) = object : ReadWriteProperty<Prefs, Boolean> {
        override fun getValue(thisRef: Prefs, property: KProperty<*>) = store.getBoolean(key, def)
        override fun setValue(thisRef: Prefs, property: KProperty<*>, value: Boolean) = put(key, value)
    }

    // Same read-through pattern as bool, for ints. The int, long and float delegates differ only
    // in which store getter they call.
    private fun int(key: String, def: Int) = object : ReadWriteProperty<Prefs, Int> {
        override fun getValue(thisRef: Prefs, property: KProperty<*>) = store.getInt(key, def)
        override fun setValue(thisRef: Prefs, property: KProperty<*>, value: Int) = put(key, value)
    }

    private fun long(key: String, def: Long) = object : ReadWriteProperty<Prefs, Long> {
        override fun getValue(thisRef: Prefs, property: KProperty<*>) = store.getLong(key, def)
        override fun setValue(thisRef: Prefs, property: KProperty<*>, value: Long) = put(key, value)
    }

    private fun float(key: String, def: Float) = object : ReadWriteProperty<Prefs, Float> {
        override fun getValue(thisRef: Prefs, property: KProperty<*>) = store.getFloat(key, def)
        override fun setValue(thisRef: Prefs, property: KProperty<*>, value: Float) = put(key, value)
    }

    private fun text(key: String, def: String) = object : ReadWriteProperty<Prefs, String> {
        // getString is typed nullable, so the elvis keeps the property non-null by falling back to
        // def.
        override fun getValue(thisRef: Prefs, property: KProperty<*>) = store.getString(key, def) ?: def
        override fun setValue(thisRef: Prefs, property: KProperty<*>, value: String) = put(key, value)
    }

    /** A blank value is stored as absent, so it reads back as null. */
    private fun optText(key: String) = object : ReadWriteProperty<Prefs, String?> {
        // Passing null as the default makes an absent key read as null rather than as some
        // stored-looking string.
        override fun getValue(thisRef: Prefs, property: KProperty<*>) = store.getString(key, null)
        override fun setValue(thisRef: Prefs, property: KProperty<*>, value: String?) =
            put(key, value?.takeIf { it.isNotBlank() })
    }

    /** A list kept one entry a line; an absent key reads as [def]. */
    private fun list(key: String, def: () -> List<String>) = object : ReadWriteProperty<Prefs, List<String>> {
        // Only an absent key yields def(). A stored empty string splits into one empty line, which
        // the filter drops, so an empty list written by the setter reads back empty rather than as
        // the defaults. Empty lines between entries are dropped as well.
        override fun getValue(thisRef: Prefs, property: KProperty<*>) =
            store.getString(key, null)?.let { s -> s.lines().filter { it.isNotEmpty() } } ?: def()
        override fun setValue(thisRef: Prefs, property: KProperty<*>, value: List<String>) =
            put(key, value.joinToString("\n"))
    }

    // Same line encoding as list, but order is lost, repeated entries collapse into one, and an
    // absent key reads as the empty set.
    private fun set(key: String) = object : ReadWriteProperty<Prefs, Set<String>> {
        override fun getValue(thisRef: Prefs, property: KProperty<*>) =
            store.getString(key, null)?.lines()?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()
        override fun setValue(thisRef: Prefs, property: KProperty<*>, value: Set<String>) =
            put(key, value.joinToString("\n"))
    }

    // The value is kept by name, so reordering the enum keeps stored choices. A stored name that
    // no entry matches reads as def instead of failing.
    private fun <T : Enum<T>> enum(key: String, all: Array<T>, def: T) = object : ReadWriteProperty<Prefs, T> {
        override fun getValue(thisRef: Prefs, property: KProperty<*>) =
            store.getString(key, null)?.let { n -> all.firstOrNull { it.name == n } } ?: def
        override fun setValue(thisRef: Prefs, property: KProperty<*>, value: T) = put(key, value.name)
    }

    /** Every entry stored under "[prefix]<id>", keyed by the id. */
    private fun <T> byId(prefix: String, read: (String) -> T?): Map<String, T> =
        store.keys().filter { it.startsWith(prefix) }
            .mapNotNull { key -> read(key)?.let { key.removePrefix(prefix) to it } }.toMap()

    // Game screen and picture.
    var fieldHud by bool("field_hud", true)
    // The flags from here on are plain read-through booleans; only their keys and defaults differ.
    var battleButtons by bool("battle_buttons", true)
    var battleInfo by bool("battle_info", true)
    var showHints by bool("show_hints", true)
    var showFoeIvs by bool("show_foe_ivs", false)
    var pokemonPictures by bool("pokemon_pictures", false)
    var oneTapMoves by bool("one_tap_moves", false)
    var battleCoach by bool("battle_coach", false)
    var battleInfoFirst by bool("battle_info_first", false)
    var battleSuggestionsFirst by bool("battle_suggestions_first", false)
    var battleFocus by bool("battle_focus", false)
    var foeDetails by bool("foe_details", false)
    var cheatsEnabled by bool("cheats_enabled", true)
    var rewind by bool("rewind", false)
    var hotkeysEnabled by bool("hotkeys_enabled", true)
    var clickSound by bool("click_sound", true)
    var statusBar by bool("status_bar", false)
    var statusBarOnCompanion by bool("status_bar_on_companion", false)
    var showPerformance by bool("show_performance", false)
    var gbaColors by bool("gba_colors", false)
    var unlitScreen by bool("unlit_screen", false)
    var audioEffects by bool("audio_effects", false)
    var tips by bool("tips", true)
    var raIcons by bool("ra_icons", true)
    var raPopups by bool("ra_popups", true)
    var raProgressPopups by bool("ra_progress_popups", true)
    var dayNight by bool("day_night", false)
    var follower by bool("follower", false)
    var rivalLook by bool("rival_look", true)
    var tradeEvolutions by bool("trade_evolutions", false)
    var quickHatch by bool("quick_hatch", false)
    var hmFree by bool("hm_free", false)
    // Unlike its neighbours, this one is an int, defaulting to 0.
    var expShare by int("exp_share", 0)
    var levelCap by bool("level_cap", false)
    var autoRun by bool("auto_run", false)
    var runIndoors by bool("run_indoors", false)
    var otherVersion by bool("other_version", false)
    var lowHpBeep by bool("low_hp_beep", true)
    var fieldPoison by bool("field_poison", true)
    var runningShoes by bool("running_shoes", false)
    var instantText by bool("instant_text", false)
    var reusableTms by bool("reusable_tms", false)
    var ffMaxSpeed by float("ff_max_speed", 0f)
    var battleSpeed by float("scene_speed_battle", 0f)
    var textSpeed by float("scene_speed_text", 0f)
    var menuSpeed by float("scene_speed_menu", 0f)
    var bikeSpeed by float("scene_speed_bike", 0f)
    var surfSpeed by float("scene_speed_surf", 0f)
    var ffToggled by bool("ff_toggled", false)
    // SMART is named as the default here. Most enum settings below fall back to their first entry,
    // so moving entries in those enums changes what an unset key reads as.
    var ffMode by enum("ff_mode", FfMode.entries.toTypedArray(), FfMode.SMART)
    var ffMusicMode by enum("ff_music_mode", FfMusicMode.entries.toTypedArray(), FfMusicMode.entries.first())
    var gameVolume by int("game_volume", 100)
    var gameMuted by bool("game_muted", false)
    var wildEncounters by int("wild_encounters", 100)
    var wildEncountersBeforeOff by int("wild_encounters_before_off", 0)
    internal var screenFilter by enum("screen_filter", ScreenFilter.entries.toTypedArray(), ScreenFilter.entries.first())
    var gridStrength by enum("grid_strength", GridStrength.entries.toTypedArray(), GridStrength.entries.first())
    var smoothing by enum("smoothing", Smoothing.entries.toTypedArray(), Smoothing.entries.first())
    var gameAspect by enum("game_aspect", GameAspect.entries.toTypedArray(), GameAspect.entries.first())
    var autoResume by bool("auto_resume", true)
    var appLanguage by text("app_language", LANGUAGE_AUTO)
    var quickMenuStyle by enum("quick_menu_style", QuickMenuStyle.entries.toTypedArray(), QuickMenuStyle.RING)
    var quickMenuLabels by bool("quick_menu_labels", true)
    // Stored as comma-joined names. An absent key means every action, and unknown names are
    // dropped. A stored empty string matches no entry, so an emptied set stays empty instead of
    // returning to all actions.
    var quickMenuActions: Set<QuickAction>
        get() = store.getString("quick_menu_actions", null)
            ?.split(',')?.mapNotNull { n -> QuickAction.entries.firstOrNull { it.name == n } }?.toSet()
            ?: QuickAction.entries.toSet()
        set(value) = put("quick_menu_actions", value.joinToString(",") { it.name })

    /** Heavy picture shaders start off on a device that looks weak. */
    var companionShaders: Boolean
        get() = store.getBoolean("companion_shaders", !looksWeak())
        set(value) = put("companion_shaders", value)

    // Each of the six parts falls back on its own to the matching field of a default
    // FieldHudStyle, so a store holding only some of the keys still yields a full style. The
    // setter writes all six keys in a single write call.
    var fieldHudStyle: FieldHudStyle
        get() {
            val d = FieldHudStyle()
            // Same name lookup as the enum delegate, inlined here because these keys are read
            // together into one value.
            fun <T : Enum<T>> pick(key: String, all: Array<T>, def: T): T =
                store.getString(key, null)?.let { n -> all.firstOrNull { it.name == n } } ?: def
            return FieldHudStyle(
                layout = pick("field_hud_layout", FieldHudLayout.entries.toTypedArray(), d.layout),
                look = pick("field_hud_look", FieldHudLook.entries.toTypedArray(), d.look),
                size = pick("field_hud_size", FieldHudSize.entries.toTypedArray(), d.size),
                hidden = store.getString("field_hud_hidden", null)?.split(',')
                    ?.mapNotNull { n -> FieldHudPart.entries.firstOrNull { it.name == n } }?.toSet() ?: d.hidden,
                customs = store.getString("field_hud_customs", null)?.lines()
                    ?.mapNotNull { HudCustom.decode(it) } ?: d.customs,
                custom = store.getInt("field_hud_custom", d.custom),
            )
        }
        set(v) = store.write(mapOf(
            "field_hud_layout" to v.layout.name,
            "field_hud_look" to v.look.name,
            "field_hud_size" to v.size.name,
            "field_hud_hidden" to v.hidden.joinToString(",") { it.name },
            "field_hud_customs" to v.customs.joinToString("\n") { it.encode() },
            "field_hud_custom" to v.custom,
        ))

    // The key layout belongs to TouchStyleCodec. This property only hands it readers over the
    // store and, on set, writers into a single edit.
    var touchControlsStyle: TouchControlsStyle
        get() = TouchStyleCodec.read({ store.getString(it, null) }, StoreIntReader(store), StoreBooleanReader(store))
        set(v) {
            val edit = store.edit()
            TouchStyleCodec.write(v, { k, s -> edit.putString(k, s) }, { k, n -> edit.putInt(k, n) }, { k, b -> edit.putBoolean(k, b) })
            // apply is called once, after the codec has put every field into the same edit.
            edit.apply()
        }

    // Look and theme.
    var appTheme by int("app_theme", 0)
    // Reads as -1 when nothing has been stored.
    var themeBeforeSeasonal by int("theme_before_seasonal", -1)
    // Fonts and sizes are stored as enum ordinals, so reordering AppFont or AppFontSize shifts
    // which entry a stored number picks.
    var appFont by int("app_font", AppFont.DEFAULT.ordinal)
    var appFontRetro by int("app_font_retro", AppFont.DEFAULT.ordinal)
    var fontSize by int("font_size", AppFontSize.DEFAULT.ordinal)
    var fontSizePercent by int("font_size_percent", 100)
    var customFont by text("custom_font", "")
    var appBackground by int("app_background", 0)
    var companionBackground by int("companion_background", 0)
    var sideBars by int("side_bars", 0)
    var tabIcons by bool("tab_icons", false)
    var tabIconsPlain by bool("tab_icons_plain", false)
    var tabBarPlace by int("tab_bar_place", 0)
    var tabBarCompact by bool("tab_bar_compact", false)
    var menuBarPlace by int("menu_bar_place", 0)
    var menuBarSize by int("menu_bar_size", 0)
    var appView by int("app_view", AppView.DEFAULT.ordinal)
    var darkMode by int("dark_mode", 0)
    // The appFont property's setter already compiles to a JVM method setAppFont(int), so this
    // function needs another JVM name to avoid a clash. The same holds for setDarkMode below.
    @JvmName("chooseAppFont") fun setAppFont(v: Int) { appFont = v }
    @JvmName("chooseDarkMode") fun setDarkMode(v: Int) { darkMode = v }
    var lookSettled by bool("look_settled", false)
    var customizeAsk by int("customize_ask", 0)
    var appViewAsked by bool("app_view_asked", false)
    var gameLook by bool("game_look", true)
    var settingsDescriptions by bool("settings_descriptions", true)
    var settingsTabs by bool("settings_tabs", true)
    var lightCompanion by int("light_companion", 0)
    var lightCompanionMeasured by bool("light_companion_measured_v2", false)
    // Each key gets its own flag under the prefix tweak_, off until set; any string is accepted as
    // a key.
    fun tweak(key: String): Boolean = store.getBoolean("tweak_$key", false)
    fun setTweak(key: String, on: Boolean) = put("tweak_$key", on)
    var seasonalThemesShown by set("seasonal_themes_shown")

    /** The bar's tabs; with the home tab on, HOME leads and at most five are kept. */
    var companionTabs: List<String>
        get() {
            // An absent key returns the defaults untouched. Otherwise, empty pieces of the comma
            // split are dropped.
            val stored = store.getString("companion_tabs", null)?.split(',')?.filter { it.isNotEmpty() }
                ?: return DEFAULT_COMPANION_TABS
            // With the home tab on, a stored MAP,HOME,BAG,A,B,C reads as HOME, MAP, BAG, A, B, and
            // a stored empty string reads as HOME alone. The setter stores what it is given, so
            // this shaping happens on every read.
            return if (FlaggedFeatures.homeTab) withHomeFirst(stored) else stored
        }
        set(value) = put("companion_tabs", value.joinToString(","))
    var homeCards by list("home_cards") { HomeTab.DEFAULT_CARDS }
    var homeShortcuts by list("home_shortcuts") { HomeTab.DEFAULT_SHORTCUTS }
    // One flag per game. Nothing in this class sets it back to false once it has been accepted.
    fun guideNoticeAccepted(game: String): Boolean = store.getBoolean("guide_notice.$game", false)
    fun acceptGuideNotice(game: String) = put("guide_notice.$game", true)

    // Screens and windows.
    var swapScreens by bool("swap_screens", false)
    var swapScreensExternal by bool("swap_screens_external", false)
    var singleScreen by bool("single_screen", false)
    // Stored as the layout's int id and turned back through DsLayout.of. ONE_SCREEN's id is used
    // when nothing is stored.
    var dsLayout: DsLayout
        get() = DsLayout.of(store.getInt("ds_layout", DsLayout.ONE_SCREEN.id))
        set(value) = put("ds_layout", value.id)
    // Both portrait ratios default to 0.5.
    var portraitDsRatio by float("portrait_ds_ratio", 0.5f)
    var portraitCompanionRatio by float("portrait_companion_ratio", 0.5f)
    var portraitCompanionUnderGame by bool("portrait_companion_under_game", true)
    /** The screen overlay's [com.garromex.app.overlay.OverlayChoice] key (SharedSetting.OVERLAY's key); blank is none. */
    var overlay by text("overlay", "")
    var portraitCompanionHidden by bool("portrait_companion_hidden", false)
    var tabletopControlsBottom by bool("tabletop_controls_bottom", true)
    var companionWindow by bool("companion_window", false)
    var sidePanelDocked by bool("side_panel_docked", true)
    var sidePanelWidth by float("side_panel_width", 0.4f)
    var mapOpensOn by int("map_opens_on", 0)
    var areaMapZoom by float("area_map_zoom", 0f)
    var mapItems by bool("map_items", true)
    var expandIntroSeen by bool("expand_intro_seen", false)
    // Kept as the style's int id rather than an enum name, with GEN4's id as the default.
    var battleStyle by int("battle_style", BattleStyle.GEN4.id)
    var battleStyleAsked by bool("battle_style_asked", false)

    // Game options kept per session.
    var repelRefill by bool("repel_refill", false)
    var shinyAlert by bool("shiny_alert", false)
    // 8192 is the default, and any int the caller sets is stored as given.
    var shinyOdds by int("shiny_odds", 8192)
    var battleRetry by bool("battle_retry", false)
    var battleUndo by bool("battle_undo", false)
    var lastBallButton by bool("last_ball_button", false)
    /** The bag's favourite items (FavoriteItems), by item id. */
    var favoriteItems by set("favorite_items")
    // Only the int id is stored. flyStyle below turns it back through FlyStyle.of on each read and
    // has no setter, so changes go through this id.
    var flyStyleId by int("fly_style", FlyStyle.CLASSIC.id)
    internal val flyStyle: FlyStyle get() = FlyStyle.of(flyStyleId)
    var flyStyleAsked by bool("fly_style_asked", false)
    // Same pairing of a stored id with a derived view as the fly style, using SEEN's id as the
    // default.
    var flightAreaId by int("flight_area", FlightAreaMode.SEEN.id)
    internal val flightArea: FlightAreaMode get() = FlightAreaMode.of(flightAreaId)
    var flightVehicleId by int("flight_vehicle", 0)
    var rideVehicleId by int("ride_vehicle", 0)

    // Per game, keyed by the ROM key.
    fun shinyHuntFor(key: String): Int = store.getInt("shiny_hunt.$key", 0)
    // Each per-game value here lives under its own name, a dot and the caller's key, such as
    // shiny_hunt.<key>, so no two games share an entry.
    fun setShinyHuntFor(key: String, count: Int) = put("shiny_hunt.$key", count)
    fun huntsFor(key: String): String? = store.getString("hunts.$key", null)
    fun setHuntsFor(key: String, hunts: String) = put("hunts.$key", hunts)
    fun nuzlockeFor(key: String): Boolean = store.getBoolean("nuzlocke.$key", false)
    fun setNuzlockeFor(key: String, on: Boolean) = put("nuzlocke.$key", on)
    fun nuzlockeRunFor(key: String): String? = store.getString("nuzlocke_run.$key", null)
    fun setNuzlockeRunFor(key: String, run: String) = put("nuzlocke_run.$key", run)
    // Reads as -1 when no spoiler choice has been stored for this game.
    fun spoilersFor(key: String): Int = store.getInt("spoilers.$key", -1)
    fun setSpoilersFor(key: String, choice: Int) = put("spoilers.$key", choice)
    // An absent entry reads as an empty string, not null; spoilerSeenFor does the same.
    fun spoilerShownFor(key: String): String = store.getString("spoiler_shown.$key", null) ?: ""
    fun setSpoilerShownFor(key: String, shown: String) = put("spoiler_shown.$key", shown)
    fun spoilerSeenFor(key: String): String = store.getString("spoiler_seen.$key", null) ?: ""
    fun setSpoilerSeenFor(key: String, seen: String) = put("spoiler_seen.$key", seen)
    // contains is checked first because getInt needs a default, and any chosen default could also
    // be a real ball number. Absence therefore reads as null.
    fun lastBallFor(key: String): Int? = if (store.contains("last_ball.$key")) store.getInt("last_ball.$key", 0) else null
    fun setLastBallFor(key: String, ball: Int) = put("last_ball.$key", ball)
    fun zoomLevelFor(key: String): Int = store.getInt("zoom_level.$key", 0)
    fun setZoomLevelFor(key: String, level: Int) = put("zoom_level.$key", level)
    fun playerLookFor(key: String): String? = store.getString("player_look.$key", null)
    // A null look is passed straight to put, as is a null text style below.
    fun setPlayerLookFor(key: String, look: String?) = put("player_look.$key", look)
    fun textLookFor(key: String): String? = store.getString("text_look.$key", null)
    fun setTextLookFor(key: String, style: String?) = put("text_look.$key", style)
    /** The menu callbacks learned for a ROM (by CRC), 0 when none. */
    fun ffMenuCallbacks(crc: String): Pair<Long, Long> =
        store.getLong("ff_menu_a.$crc", 0L) to store.getLong("ff_menu_b.$crc", 0L)
    // Both halves go out in one write, so they are stored together. A missing half reads back as
    // 0.
    fun setFfMenuCallbacks(crc: String, first: Long, second: Long) =
        store.write(mapOf("ff_menu_a.$crc" to first, "ff_menu_b.$crc" to second))

    // Library.
    var romsFolders by list("roms_folders") { emptyList() }
    // Sets of ROM entries, one per line; their order is not kept.
    var hiddenRoms by set("hidden_roms")
    var madeRoms by set("made_roms")
    var favoriteRoms by set("favorite_roms")
    // A blank path is stored as absent and reads back as null.
    var lastRomPath by optText("last_rom_path")
    var libraryViewMode by int("library_view_mode", 0)
    var librarySort by int("library_sort", 0)
    var libraryView by int("library_view", 0)
    var libraryViewOrder by text("library_view_order", "")
    var randomizeLast by optText("randomize_last")
    /** The curated recent list, newest first. */
    fun recentRomPaths(): List<String> =
        store.getString("recent_roms", null)?.lines()?.filter { it.isNotEmpty() } ?: emptyList()
    // Scans every store key that starts with rom_played., so a key rom_played.abc holding 5000
    // becomes abc mapped to 5000. The reader never returns null, so every matching key appears in
    // the map.
    fun romPlayTimes(): Map<String, Long> = byId("rom_played.") { store.getLong(it, 0L) }
    fun recordRomPlayed(id: String, at: Long) = put("rom_played.$id", at)
    // byId drops any name that reads as null from the map.
    fun romDisplayNames(): Map<String, String> = byId("rom_name.") { store.getString(it, null) }
    fun romDisplayName(name: String): String? = store.getString("rom_name.$name", null)
    // A blank name is passed as null, the same treatment optText gives.
    fun setRomDisplayName(name: String, value: String?) = put("rom_name.$name", value?.takeIf { it.isNotBlank() })
    fun romCoverManual(name: String): Boolean = store.getBoolean("rom_cover_manual.$name", false)
    // false is written as null rather than false. Reading an absent key still gives false.
    fun setRomCoverManual(name: String, manual: Boolean) = put("rom_cover_manual.$name", if (manual) true else null)
    fun romCoverSource(name: String): String? = store.getString("rom_cover_source.$name", null)
    fun setRomCoverSource(name: String, source: String?) = put("rom_cover_source.$name", source)
    fun romSourcePath(name: String): String? = store.getString("rom_source.$name", null)
    fun setRomSourcePath(name: String, path: String?) = put("rom_source.$name", path)
    fun romSaveDir(name: String): String? = store.getString("rom_save_dir.$name", null)
    fun setRomSaveDir(name: String, path: String?) = put("rom_save_dir.$name", path)

    // Saves and states.
    /** The saves folder the user chose; null keeps them in the app's own. */
    var savesDir by optText("saves_dir")
    /** The states folder the user chose; null keeps them in the app's own. */
    var statesDir by optText("states_dir")
    var backupsWhilePlaying by bool("backups_while_playing", true)
    // Ten backups are kept by default.
    var saveBackupsKept by int("save_backups_kept", 10)

    var gameKitsOff by set("game_kits_off")
    var gameKitsNoticeSeen by bool("game_kits_notice_seen", false)
    var officialKitsAuto by bool("official_kits_auto", true)
    // 0 means no check time has been stored.
    var officialKitsCheckedAt by long("official_kits_checked_at", 0L)

    // App, accounts and services.
    var appOpenCount by int("app_open_count", 0)
    // Each line holds an id, a tab and a millisecond count, so a line maps<TAB>500 yields maps
    // mapped to 500.
    var newFeatureSince: Map<String, Long>
        get() = store.getString("new_feature_since", null)?.lines()?.mapNotNull { line ->
            val (id, at) = line.split('\t').takeIf { it.size == 2 } ?: return@mapNotNull null
            at.toLongOrNull()?.let { id to it }
        }?.toMap() ?: emptyMap()
        set(value) = put("new_feature_since", value.entries.joinToString("\n") { "${it.key}\t${it.value}" })
    var whatsNewSeen by optText("whats_new_seen")
    var playMillis by long("play_millis", 0L)
    var supportAskAt by long("support_ask_at", com.garromex.app.companion.SupportAsk.FIRST_ASK)
    var supportAskSupporter by bool("support_ask_supporter", false)
    var crashReportsEnabled by bool("crash_reports_enabled", false)
    // These suspend helpers move the store write onto Dispatchers.IO, so a caller on the main
    // thread does not perform the write there.
    suspend fun setWhatsNewSeen(version: String) = withContext(Dispatchers.IO) { whatsNewSeen = version }
    suspend fun setCrashReportsAsked(asked: Boolean) = withContext(Dispatchers.IO) { put("crash_reports_asked", asked) }
    suspend fun setScreenScraperAsked(asked: Boolean) = withContext(Dispatchers.IO) { put("ss_asked", asked) }
    // Account values use optText, so setting a blank string stores the entry as absent, and it
    // then reads as null.
    var screenScraperUser by optText("ss_user")
    var screenScraperPassword by optText("ss_password")
    var steamGridDbApiKey by optText("steamgriddb_api_key")
    var raWebApiKey by optText("ra_web_api_key")
    var raUsername by optText("ra_username")
    var raToken by optText("ra_token")
    var raProxyPin by optText("ra_proxy_pin")
    var raProxyDeclined by bool("ra_proxy_declined", false)
    var cloudSyncSaves by bool("cloud_sync_saves", true)
    // An empty string is the unset default for this and the relay address below.
    var cloudDeviceName by text("cloud_device_name", "")
    var cloudMobileData by int("cloud_mobile_data", 0)
    var cloudCovers by bool("cloud_covers", true)
    var cloudAchievements by bool("cloud_achievements", true)
    var coopRelayUrl by text("coop_relay_url", "")
    var coopRelayOnly by bool("coop_relay_only", false)
    var coopNearbyRange by int("coop_nearby_range", 0)

    // Outside hosts: each client's base URL, defaulting to the one the client names (GarroMexApp
    // applies them; a run or a test points them at a loopback stand-in). No settings row.
    var hostReleases by text("host_releases", HostDefaults.releases)
    var hostDocs by text("host_docs", HostDefaults.docs)
    var hostPacks by text("host_packs", HostDefaults.packs)
    var hostBugReports by text("host_bug_reports", HostDefaults.bugReports)
    var hostScreenScraper by text("host_screenscraper", HostDefaults.screenScraper)
    var hostSteamGridDb by text("host_steamgriddb", HostDefaults.steamGridDb)
    var hostRetroAchievements by text("host_retroachievements", HostDefaults.retroAchievements)
    var hostRetroAchievementsMedia by text("host_retroachievements_media", HostDefaults.retroAchievementsMedia)
    var hostKits by text("host_kits", HostDefaults.kits)
    var hostKitFiles by text("host_kit_files", HostDefaults.kitFiles)
    var hostCloud by text("host_cloud", HostDefaults.cloud)
}

/**
 * The address each outside host's client names, read from the client once, when the first Prefs
 * is made and so before GarroMexApp points any client at its setting.
 */
private object HostDefaults {
    /**
     * Each val holds the client's value as it was when this object initialized. If the client's
     * field is reassigned later, these keep the first value.
     */
    val releases = AppUpdater.site
    val docs = DocsApi.url
    val packs = NativePacks.site
    val bugReports = BugReports.endpoint
    val screenScraper = ScreenScraperClient.api
    val steamGridDb = SharedSteamGridDbClient.api
    val retroAchievements = SharedRaBoxArt.site
    val retroAchievementsMedia = SharedRaBoxArt.media
    val kits = com.garromex.app.companion.kits.OfficialKitIndex.BASE_URL
    val kitFiles = com.garromex.app.companion.kits.OfficialKitUpdater.FILES_URL
    val cloud = com.garromex.app.cloud.Cloud.site
}
