/*
 * Keeps a first-seen timestamp for each Settings feature id and reports whether that id is still
 * inside a seven-day window, so its row can carry a localised "NEW" tag. Storage belongs to the
 * caller. `init` receives the stored map and a save callback, adds the current time for every id
 * in ALL that has no stored time, saves only when something was added, and then publishes the
 * merged map. After that, `isNew` and `badge` read only that map; before `init` has run, every id
 * counts as new. The tag text is computed once, when the object is first initialised.
 */
package com.garromex.app.companion

import com.garromex.app.companion.i18n.tk
import kotlin.time.Clock

/**
 * Tags just-added Settings options with a "NEW" badge for [DAYS].
 *
 * A feature's "first seen" time is stamped the first time it is
 * observed, and the badge decides from that stored time alone.
 *
 * Adding a feature: add its id to [ALL] and tag the Settings row
 * with `NewFeatures.badge(NewFeatures.X)`.
 */
object NewFeatures {

    /**
     * Each value here, not the constant's name, is the key stored in the seen map. Changing an
     * existing value therefore orphans its saved stamp, and the next `init` gives that id a fresh
     * stamp and another full week of the badge.
     */
    const val IOS_BATTLE_BUTTONS = "ios_battle_buttons"
    const val IOS_FIELD_HUD = "ios_field_hud"
    const val IOS_SETUP_BUTTONS = "ios_setup_buttons"
    const val IOS_GAME_BINDINGS = "ios_game_bindings"
    const val IOS_GAME_HOTKEYS = "ios_game_hotkeys"
    const val IOS_REWIND = "ios_rewind"
    const val IOS_TOUCH_XY = "ios_touch_xy"
    const val IOS_TOUCH_SKINS = "ios_touch_skins"
    const val IOS_SCREEN_BORDERS = "ios_screen_borders"
    const val IOS_OVERLAY_IMPORTS = "ios_overlay_imports"
    const val IOS_STATUS_BAR = "ios_status_bar"
    const val IOS_PERFORMANCE = "ios_performance"
    const val IOS_TIPS = "ios_tips"
    const val IOS_FF_AUDIO = "ios_ff_audio"
    const val IOS_STEADY_MUSIC = "ios_steady_music"
    const val IOS_CLICK_SOUND = "ios_click_sound"
    const val IOS_SAVE_EDITOR = "ios_save_editor"
    const val IOS_SAVE_TRADE = "ios_save_trade"
    const val IOS_SAVE_COLLECTION = "ios_save_collection"
    const val IOS_DS_LAYOUT = "ios_ds_layout"
    const val IOS_DS_CPU_BOOST = "ios_ds_cpu_boost"
    const val IOS_DS_SAVE_TOOLS = "ios_ds_save_tools"
    const val IOS_PAL_PARK = "ios_pal_park"
    const val IOS_POKE_TRANSFER = "ios_poke_transfer"
    const val IOS_COOP = "ios_coop"
    const val IOS_SCREEN_EFFECTS = "ios_screen_effects"
    const val IOS_COMPANION_EFFECTS = "ios_companion_effects"
    const val IOS_GAME_SMOOTHING = "ios_game_smoothing"
    const val IOS_XBR_SMOOTHING = "ios_xbr_smoothing"
    const val IOS_SCALEFX_SMOOTHING = "ios_scalefx_smoothing"
    const val IOS_DAY_NIGHT = "ios_day_night"
    const val IOS_SHINY_ODDS = "ios_shiny_odds"
    const val IOS_FLIGHT = "ios_flight"
    const val IOS_FOLLOWER = "ios_follower"
    const val IOS_PLAYER_LOOK = "ios_player_look"
    const val IOS_RIVAL_LOOK = "ios_rival_look"
    const val IOS_TEXT_LOOK = "ios_text_look"
    const val IOS_RIDE_ON = "ios_ride_on"
    const val IOS_POKEMON_COSTUMES = "ios_pokemon_costumes"
    const val IOS_AUTO_REFILL = "ios_auto_refill"
    const val IOS_SHINY_ALERT = "ios_shiny_alert"
    const val IOS_LAST_BALL = "ios_last_ball"
    const val IOS_BOSS_RETRY = "ios_boss_retry"
    const val IOS_UNDO_TURN = "ios_undo_turn"
    const val IOS_LOW_HP_BEEP = "ios_low_hp_beep"
    const val IOS_FIELD_POISON = "ios_field_poison"
    const val IOS_NUZLOCKE = "ios_nuzlocke"
    const val IOS_CHEATS = "ios_cheats"
    const val IOS_FIELD_ITEMS = "ios_field_items"
    const val IOS_CLASSIC_FLY = "ios_classic_fly"
    const val IOS_GB_FIELD_ACTIONS = "ios_gb_field_actions"
    const val IOS_GB_ENCOUNTERS = "ios_gb_encounters"
    const val IOS_HEAL = "ios_heal"
    const val IOS_FLASH = "ios_flash"
    const val IOS_EXPAND = "ios_expand"
    const val IOS_PARTY_SERVICES = "ios_party_services"
    const val IOS_MOVE_SCREENS = "ios_move_screens"
    const val IOS_PARTY_STORAGE = "ios_party_storage"
    const val IOS_TRADE_EVOLUTION = "ios_trade_evolution"
    const val IOS_GAMEPLAY_MODIFIERS = "ios_gameplay_modifiers"
    const val IOS_QUICK_MENU = "ios_quick_menu"
    const val IOS_SHOWN_SETTINGS = "ios_shown_settings"
    /**
     * This value is a different key from QUICK_SOFT_RESET further down, so the two are stamped and
     * expire independently. The same holds for the other pairs that differ only by this prefix,
     * such as IOS_SHINY_ODDS and SHINY_ODDS.
     */
    const val IOS_QUICK_SOFT_RESET = "ios_quick_soft_reset"
    const val REGISTERED_ITEMS = "registered_items"
    const val IOS_FIELD_OPTIONS = "ios_field_options"
    const val IOS_GAME_OPTIONS = "ios_game_options"
    const val IOS_SCENE_SPEEDS = "ios_scene_speeds"
    const val IOS_GAME_SCREEN = "ios_game_screen"
    const val IOS_GAME_PICKER = "ios_game_picker"
    const val IPAD_APP_UI = "ipad_app_ui"
    const val IPAD_TOUCH = "ipad_touch"
    const val IPAD_RESUME = "ipad_resume"
    const val IPAD_STATES = "ipad_states"
    const val IPAD_PLAYBACK = "ipad_playback"

    /**
     * These constants follow the same rule as the block above: the string value is the persisted
     * key. A constant does nothing until its id is also listed in ALL.
     */
    const val HUD = "hud"
    const val BATTLE_BUTTONS = "battle_buttons"
    const val GAME_HOTKEYS = "game_hotkeys"
    const val COMPANION_WINDOW = "companion_window"
    const val HUD_PC = "hud_pc"
    const val QUICK_MENU = "quick_menu"
    const val HUD_REPEL = "hud_repel"
    const val SINGLE_SCREEN = "single_screen"
    const val MORE_TAB = "more_tab"
    const val TOUCH_CONTROLS = "touch_controls"
    const val COMPANION_TAB = "companion_tab"
    const val REUSABLE_TMS = "reusable_tms"
    const val SHINY_ODDS = "shiny_odds"
    const val UNLIT_SCREEN = "unlit_screen"
    const val LIGHT_COMPANION = "light_companion"
    const val X_COMPANION = "x_companion"
    const val PLAYER_LOOK = "player_look"
    const val RIVAL_LOOK = "rival_look"
    const val TEXT_LOOK = "text_look"
    const val DAY_NIGHT = "day_night"
    const val FOLLOWER = "follower"
    const val COMPANION_HOTKEY = "companion_hotkey"
    const val NUZLOCKE = "nuzlocke"
    const val GBA_BUTTONS = "gba_buttons"
    const val DS_RESOLUTION = "ds_resolution"
    const val N3DS_RESOLUTION = "n3ds_resolution"
    const val TIPS = "tips"
    const val ROMS_FOLDERS = "roms_folders"
    const val SAVE_BACKUPS = "save_backups"
    const val BACKUPS_WHILE_PLAYING = "backups_while_playing"
    const val AUTO_STATE = "auto_state"
    const val OTHER_VERSION = "other_version"
    const val BUILT_IN_CHEATS = "built_in_cheats"
    const val DISCORD = "discord"
    const val BOXES_TAB = "boxes_tab"
    const val BOX_TO_BOX = "box_to_box"
    const val GAME_VOLUME = "game_volume"
    const val ROM_PATCH = "rom_patch"
    const val TRADE_EVOLUTIONS = "trade_evolutions"
    const val LEVEL_UP_ALL = "level_up_all"
    const val DS_LAYOUT = "ds_layout"
    const val DS_CPU_BOOST = "ds_cpu_boost"
    const val LINK_PLAY = "link_play"
    const val BATTLE_FOCUS = "battle_focus"
    const val THEMES = "themes"
    const val SAVE_TRADE = "save_trade"
    const val SAVE_EDITOR_PLUS = "save_editor_plus"
    const val RESET_CONTROLS = "reset_controls"
    const val FOLD_LAYOUT = "fold_layout"
    const val TABLETOP_CONTROLS = "tabletop_controls"
    const val TOUCH_STYLES = "touch_styles"
    const val TOUCH_SKINS = "touch_skins"
    const val AUDIO_EFFECTS = "audio_effects"
    const val BATTLE_INFO = "battle_info"
    const val BATTLE_VIEW = "battle_view"
    const val GAME_NAMES = "game_names"
    const val GAME_PATHS = "game_paths"
    const val SUPPORTED_ONLY = "supported_only"
    const val GAME_KITS = "game_kits"
    const val KIT_DOWNLOADS = "kit_downloads"
    const val LOOK_AROUND = "look_around"
    const val INSTANT_TEXT = "instant_text"
    const val BATTLE_STYLE = "battle_style"
    const val QUICK_FLASH = "quick_flash"
    const val ZOOM_SETTING = "zoom_setting"
    const val TOUCH_VIBRATION = "touch_vibration"
    const val TOUCH_MORE_BUTTONS = "touch_more_buttons"
    const val FREE_FLIGHT = "free_flight"
    const val SCENIC_FLY = "scenic_fly"
    const val FLIGHT_AREA = "flight_area"
    const val FLY_ON = "fly_on"
    const val RIDE_ON = "ride_on"
    const val DPAD_KEYS = "dpad_keys"
    const val RA_ICONS = "ra_icons"
    const val DS_TOUCH_FILL = "ds_touch_fill"
    const val DS_CORE = "ds_core"
    const val DS_CORE_BANANADS = "ds_core_bananads"
    const val RA_POPUPS = "ra_popups"
    const val HIDE_BATTLE_MENU = "hide_battle_menu"
    const val HM_FREE = "hm_free"
    const val POKEMON_CENTER = "pokemon_center"
    const val EXP_SHARE = "exp_share"
    const val LEVEL_CAP = "level_cap"
    const val REPEL_REFILL = "repel_refill"
    const val SHINY_ALERT = "shiny_alert"
    const val LAST_BALL = "last_ball"
    const val ITEM_POPUPS = "item_popups"
    const val HUD_MOVE_ADVICE = "hud_move_advice"
    const val BOSS_RETRY = "boss_retry"
    const val UNDO_TURN = "undo_turn"
    const val LOW_HP_BEEP = "low_hp_beep"
    const val FIELD_POISON = "field_poison"
    const val RUNNING_SHOES = "running_shoes"
    const val SETTINGS_LOOK = "settings_look"
    const val QUICK_TOUCH = "quick_touch"
    const val APP_FONT = "app_font"
    const val PIXEL_SMALL = "pixel_small"
    const val FONT_SIZE = "font_size"
    const val APP_VIEW = "app_view"
    const val PAL_PARK = "pal_park"
    const val SAVE_MISSING = "save_missing"
    const val TRADE_BACK = "trade_back"
    const val SAVE_COLLECTION = "save_collection"
    const val POKE_TRANSFER = "poke_transfer"
    const val SAVE_EDITOR_GEN5 = "save_editor_gen5"
    const val SAVE_EDITOR_DP = "save_editor_dp"
    const val QUICK_TURBO = "quick_turbo"
    const val CRYSTAL_CARD = "crystal_card"
    const val GOLD_SILVER_CARD = "gold_silver_card"
    const val GEN1_CARD = "gen1_card"
    const val GAME_LOOK = "game_look"
    const val POKEMON_PICTURES = "pokemon_pictures"
    const val BETA_UPDATES = "beta_updates"
    const val FOLLOWER_CRYSTAL = "follower_crystal"
    const val MORE_FONT_SIZES = "more_font_sizes"
    const val MY_LOOK = "my_look"
    const val THEME_EDITOR = "theme_editor"
    const val CUSTOMIZE = "customize"
    const val MOVING_BACKGROUNDS = "moving_backgrounds"
    const val SIDE_BARS = "side_bars"
    const val TAB_ICONS = "tab_icons"
    const val HUD_EDITOR = "hud_editor"
    const val TOUCH_LAYOUTS = "touch_layouts"
    const val LIBRARY_VIEWS = "library_views"
    const val TAB_BAR_PLACE = "tab_bar_place"
    const val THEME_COLORS = "theme_colors"
    const val SETTINGS_FILE = "settings_file"
    const val STATES_FOLDER = "states_folder"
    const val GAME_SETTINGS = "game_settings"
    const val SHINY_HUNT = "shiny_hunt"
    const val SPOILER_FREE = "spoiler_free"
    const val WILD_PIN = "wild_pin"
    const val QUICK_HATCH = "quick_hatch"
    const val FOLLOWER_GOLD_SILVER = "follower_gold_silver"
    const val FOLLOWER_RED_BLUE = "follower_red_blue"
    const val HOME_TAB = "home_tab"
    const val MISSIONS_TAB = "missions_tab"
    const val CLOUD_SYNC = "cloud_sync"
    const val CLOUD_COVERS = "cloud_covers"
    const val BUG_REPORTS = "bug_reports"
    const val RA_PROXY = "ra_proxy"
    const val PC_ITEMS = "pc_items"
    const val MAP_OPENS_ON = "map_opens_on"
    const val MAP_ITEMS = "map_items"
    const val QUICK_SOFT_RESET = "quick_soft_reset"
    const val HUNT_STEP = "hunt_step"
    const val PC_GAMES = "pc_games"
    const val SHINY_ODDS_GIFTS = "shiny_odds_gifts"
    const val EXPAND_MENUS = "expand_menus"
    const val AUTO_ZOOM_SCREENS = "auto_zoom_screens"
    const val EXPORT_SAVE = "export_save"
    const val BATTLE_NUMBERS = "battle_numbers"
    const val BATTLE_COACH = "battle_coach"
    const val HUD_WINGS = "hud_wings"
    const val RANDOMIZER = "randomizer"
    const val N3DS_FOLDER = "n3ds_folder"
    const val GAME_CLOCK = "game_clock"
    const val COOP = "coop"

    /**
     * Only ids in this list are stamped by `init`. After `init`, a declared constant left out of
     * the list has no entry in `since`, so `isNew` returns false and no badge shows. Before
     * `init`, that same id would still read as new. List order does not affect the result, because
     * every missing id in one `init` call gets the same `now`. Repeated entries collapse into one
     * map key.
     */
    val ALL = listOf(
        IOS_BATTLE_BUTTONS,
        IOS_FIELD_HUD, IOS_SETUP_BUTTONS, IOS_GAME_BINDINGS, IOS_GAME_HOTKEYS,
        IOS_REWIND, IOS_TOUCH_XY, IOS_TOUCH_SKINS, IOS_SCREEN_BORDERS,
        IOS_OVERLAY_IMPORTS, IOS_STATUS_BAR, IOS_PERFORMANCE, IOS_TIPS,
        IOS_FF_AUDIO, IOS_STEADY_MUSIC, IOS_CLICK_SOUND, IOS_SAVE_EDITOR,
        IOS_SAVE_TRADE, IOS_SAVE_COLLECTION, IOS_DS_LAYOUT,
        IOS_DS_CPU_BOOST, IOS_DS_SAVE_TOOLS, IOS_PAL_PARK, IOS_POKE_TRANSFER,
        IOS_COOP, IOS_SCREEN_EFFECTS, IOS_COMPANION_EFFECTS, IOS_GAME_SMOOTHING, IOS_XBR_SMOOTHING,
        IOS_SCALEFX_SMOOTHING, IOS_DAY_NIGHT, IOS_SHINY_ODDS, IOS_FLIGHT, IOS_FOLLOWER,
        IOS_PLAYER_LOOK, IOS_RIVAL_LOOK, IOS_TEXT_LOOK, IOS_RIDE_ON,
        IOS_POKEMON_COSTUMES, IOS_AUTO_REFILL, IOS_SHINY_ALERT, IOS_LAST_BALL, IOS_BOSS_RETRY,
        IOS_UNDO_TURN, IOS_LOW_HP_BEEP, IOS_FIELD_POISON, IOS_NUZLOCKE, IOS_CHEATS,
        IOS_FIELD_ITEMS, IOS_CLASSIC_FLY, IOS_GB_FIELD_ACTIONS, IOS_GB_ENCOUNTERS, IOS_HEAL,
        IOS_FLASH, IOS_EXPAND, IOS_PARTY_SERVICES, IOS_MOVE_SCREENS, IOS_PARTY_STORAGE,
        IOS_TRADE_EVOLUTION, IOS_GAMEPLAY_MODIFIERS, IOS_QUICK_MENU, IOS_SHOWN_SETTINGS,
        IOS_QUICK_SOFT_RESET, REGISTERED_ITEMS, IOS_FIELD_OPTIONS, IOS_GAME_OPTIONS, IOS_SCENE_SPEEDS,
        IOS_GAME_SCREEN, IOS_GAME_PICKER, IPAD_APP_UI, IPAD_TOUCH, IPAD_RESUME,
        IPAD_STATES, IPAD_PLAYBACK,
        HUD, BATTLE_BUTTONS, GAME_HOTKEYS, COMPANION_WINDOW, HUD_PC,
        QUICK_MENU, HUD_REPEL, SINGLE_SCREEN, MORE_TAB, TOUCH_CONTROLS,
        COMPANION_TAB, REUSABLE_TMS, SHINY_ODDS, UNLIT_SCREEN, LIGHT_COMPANION,
        X_COMPANION, PLAYER_LOOK, RIVAL_LOOK, TEXT_LOOK, DAY_NIGHT,
        FOLLOWER, COMPANION_HOTKEY, NUZLOCKE, GBA_BUTTONS, DS_RESOLUTION,
        N3DS_RESOLUTION, TIPS, ROMS_FOLDERS, SAVE_BACKUPS, BACKUPS_WHILE_PLAYING,
        AUTO_STATE, OTHER_VERSION, BUILT_IN_CHEATS, DISCORD, BOXES_TAB,
        BOX_TO_BOX, GAME_VOLUME, ROM_PATCH, TRADE_EVOLUTIONS, LEVEL_UP_ALL,
        DS_LAYOUT, DS_CPU_BOOST, LINK_PLAY, BATTLE_FOCUS, THEMES,
        SAVE_TRADE, SAVE_EDITOR_PLUS, RESET_CONTROLS, FOLD_LAYOUT, TABLETOP_CONTROLS,
        TOUCH_STYLES, TOUCH_SKINS, AUDIO_EFFECTS, BATTLE_INFO, BATTLE_VIEW,
        GAME_NAMES, GAME_PATHS, SUPPORTED_ONLY, GAME_KITS, KIT_DOWNLOADS,
        LOOK_AROUND, INSTANT_TEXT, BATTLE_STYLE, QUICK_FLASH, ZOOM_SETTING,
        TOUCH_VIBRATION, TOUCH_MORE_BUTTONS, FREE_FLIGHT, SCENIC_FLY, FLIGHT_AREA,
        FLY_ON, RIDE_ON, DPAD_KEYS, RA_ICONS, DS_TOUCH_FILL,
        DS_CORE, DS_CORE_BANANADS, RA_POPUPS, HIDE_BATTLE_MENU, HM_FREE,
        POKEMON_CENTER, EXP_SHARE, LEVEL_CAP, REPEL_REFILL, SHINY_ALERT,
        LAST_BALL, ITEM_POPUPS, HUD_MOVE_ADVICE, BOSS_RETRY, UNDO_TURN,
        LOW_HP_BEEP, FIELD_POISON, RUNNING_SHOES, SETTINGS_LOOK, QUICK_TOUCH,
        APP_FONT, PIXEL_SMALL, FONT_SIZE, APP_VIEW, PAL_PARK,
        SAVE_MISSING, TRADE_BACK, SAVE_COLLECTION, POKE_TRANSFER, SAVE_EDITOR_GEN5,
        SAVE_EDITOR_DP, QUICK_TURBO, CRYSTAL_CARD, GOLD_SILVER_CARD, GEN1_CARD,
        GAME_LOOK, POKEMON_PICTURES, BETA_UPDATES, FOLLOWER_CRYSTAL, MORE_FONT_SIZES,
        MY_LOOK, THEME_EDITOR, CUSTOMIZE, MOVING_BACKGROUNDS, SIDE_BARS,
        TAB_ICONS, HUD_EDITOR, TOUCH_LAYOUTS, LIBRARY_VIEWS, TAB_BAR_PLACE,
        THEME_COLORS, SETTINGS_FILE, STATES_FOLDER, GAME_SETTINGS, SHINY_HUNT,
        SPOILER_FREE, WILD_PIN, QUICK_HATCH, FOLLOWER_GOLD_SILVER, FOLLOWER_RED_BLUE,
        HOME_TAB, MISSIONS_TAB, CLOUD_SYNC, CLOUD_COVERS, BUG_REPORTS,
        RA_PROXY, PC_ITEMS, MAP_OPENS_ON, MAP_ITEMS, QUICK_SOFT_RESET,
        HUNT_STEP, PC_GAMES, SHINY_ODDS_GIFTS, EXPAND_MENUS, AUTO_ZOOM_SCREENS,
        EXPORT_SAVE, BATTLE_NUMBERS, BATTLE_COACH, HUD_WINGS, RANDOMIZER,
        N3DS_FOLDER, GAME_CLOCK, COOP,
    )

    /**
     * Set only by `init`. It lets rows drawn before seeding show the tag rather than hide it.
     * Marked volatile so that a write made by `init` on one thread is seen by readers on other
     * threads.
     */
    @Volatile
    private var started = false
    /**
     * This map is replaced as a whole by `init` and never changed in place. A reader therefore
     * sees either the empty map or the complete stamped map, never a partly filled one.
     */
    @Volatile
    private var since: Map<String, Long> = emptyMap()
    /**
     * Length of the window in days. Multiplied by DAY_MS in `isNew`, 7 days equals 604,800,000 ms.
     */
    private const val DAYS = 7
    /**
     * Equals 24 × 60 × 60 × 1000 = 86,400,000 ms. The `24L` makes this product and `DAYS * DAY_MS`
     * use Long arithmetic.
     */
    private const val DAY_MS = 24L * 60 * 60 * 1000

    /** Stamps first-seen times for never-seen ids and saves them if anything changed. */
    fun init(seen: Map<String, Long>, save: (Map<String, Long>) -> Unit, now: Long = nowMillis()) {
        // `filterNot` keeps only ids with no stored time, and `associateWith` gives each of them
        // `now`. Map `+` lets right-hand entries win, but the right side holds only missing keys,
        // so existing stamps are never overwritten. Keys in `seen` that are not in ALL are carried
        // through unchanged. Example: seen = {hud: 100}, ALL = [hud, coop], now = 500 gives {hud:
        // 100, coop: 500}.
        val stamped = seen + ALL.filterNot(seen::containsKey).associateWith { now }
        // Map equality is structural, and `stamped` can only gain keys compared with `seen`. The
        // two differ exactly when at least one id was missing, so a launch with nothing new never
        // calls `save`. If `save` throws, the exception escapes before the assignments below, so
        // `since` and `started` keep their previous values.
        if (stamped != seen) save(stamped)
        // `since` is written before `started`, and both are volatile. Any thread that reads
        // `started` as true in `isNew` is therefore guaranteed to see this stamped map, not the
        // empty one.
        since = stamped
        // Calling `init` again merges against whatever map is passed in and replaces `since`
        // entirely. The default `now` is evaluated at each call, not once.
        started = true
    }

    /**
     * The window is half-open: an id counts as new while the elapsed time is strictly less than
     * 604,800,000 ms. Example: stamped at 1,000, a call at 604,800,999 gives an elapsed time of
     * 604,799,999 and returns true. A call at 604,801,000 gives exactly the full window and
     * returns false. If `now` is earlier than the stamp, the difference is negative, so the result
     * is true.
     */
    fun isNew(id: String, now: Long = nowMillis()): Boolean {
        // This holds for every id, including ids absent from ALL. Before seeding, `badge` returns
        // the tag for any row it is asked about.
        if (!started) return true // not seeded yet — keep the badge
        // The lookup is null when the id was never stamped. That means it is neither in ALL nor
        // present in the map passed to the last `init`.
        val at = since[id]
        // `DAYS * DAY_MS` is an Int times a Long, so it is evaluated as a Long and the comparison
        // cannot overflow at these sizes.
        return at != null && (now - at) < DAYS * DAY_MS
    }

    /** The tag for a row id, or null once the week is up. */
    fun badge(id: String): String? = if (isNew(id)) NEW_TAG else null

    /**
     * Wall-clock time in milliseconds since the Unix epoch, read through kotlin.time's system
     * clock. Stored stamps must use the same unit and origin for the subtraction in `isNew` to
     * mean elapsed milliseconds. It is the default for both `init` and `isNew`, and `badge` always
     * uses it.
     */
    private fun nowMillis(): Long = Clock.System.now().toEpochMilliseconds()

    /** The tag text, localised through tk(). */
    val NEW_TAG: String = tk("NEW")
}
