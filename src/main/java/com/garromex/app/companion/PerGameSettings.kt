package com.garromex.app.companion

/**
 * Per game settings. A [SharedSetting] can hold one value for every game or
 * its own value for a single game, stored under a game.<id>. copy of its keys.
 * This object is only the scope model (key map, ownership and overridden state results).
 */
object PerGameSettings {

    /** The prefs namespace of per game values. */
    private const val PREFIX = "game."

    /** Each SharedSetting's value keys. */
    val KEYS: Map<SharedSetting, List<String>> = mapOf(
        SharedSetting.FF_SPEED to listOf("ff_max_speed"),
        SharedSetting.FF_MODE to listOf("ff_mode"),
        SharedSetting.FF_MUSIC to listOf("ff_music_mode", "ff_music_enabled"),
        SharedSetting.SCENE_SPEEDS to listOf(
            "scene_speed_battle", "scene_speed_text", "scene_speed_menu",
            "scene_speed_bike", "scene_speed_surf",
        ),
        SharedSetting.REWIND to listOf("rewind"),
        SharedSetting.ASPECT to listOf("game_aspect", "stretch_game"),
        SharedSetting.AUTO_ZOOM_IN to listOf(
            "expand_zoom_on_text", "expand_zoom_text", "expand_zoom_menu",
            "expand_zoom_battle", "expand_zoom_other",
        ),
        SharedSetting.LOOK_AROUND to listOf("look_around"),
        SharedSetting.OVERLAY to listOf("overlay"),
        SharedSetting.FILTER to listOf("screen_filter"),
        SharedSetting.GRID to listOf("grid_strength"),
        SharedSetting.SMOOTHING to listOf("smoothing"),
        SharedSetting.GBA_COLORS to listOf("gba_colors"),
        SharedSetting.UNLIT_SCREEN to listOf("unlit_screen"),
        SharedSetting.WILD_ENCOUNTERS to listOf("wild_encounters", "wild_encounters_before_off"),
        SharedSetting.INSTANT_TEXT to listOf("instant_text"),
        SharedSetting.AUTO_RUN to listOf("auto_run"),
        SharedSetting.RUN_INDOORS to listOf("run_indoors"),
        SharedSetting.AUTO_REFILL to listOf("repel_refill"),
        SharedSetting.REUSABLE_TMS to listOf("reusable_tms"),
        SharedSetting.NO_HMS_NEEDED to listOf("hm_free"),
        SharedSetting.EXP_SHARE to listOf("exp_share"),
        SharedSetting.LEVEL_CAP to listOf("level_cap"),
        SharedSetting.TRADE_EVOS to listOf("trade_evolutions"),
        SharedSetting.QUICK_HATCH to listOf("quick_hatch"),
        SharedSetting.SHINY_ODDS to listOf("shiny_odds"),
        SharedSetting.SHINY_ALERT to listOf("shiny_alert"),
        SharedSetting.BOSS_RETRY to listOf("battle_retry"),
        SharedSetting.UNDO_TURN to listOf("battle_undo"),
        SharedSetting.LOW_HP_BEEP to listOf("low_hp_beep"),
        SharedSetting.FIELD_POISON to listOf("field_poison"),
        SharedSetting.RUNNING_SHOES to listOf("running_shoes"),
        SharedSetting.FOLLOWER to listOf("follower"),
        SharedSetting.DAY_AND_NIGHT to listOf("day_night"),
        SharedSetting.RIVAL_LOOK to listOf("rival_look"),
        SharedSetting.FLY_STYLE to listOf("fly_style"),
        SharedSetting.FLIGHT_AREA to listOf("flight_area"),
        SharedSetting.FLY_ON to listOf("flight_vehicle"),
        SharedSetting.RIDE_ON to listOf("ride_vehicle"),
        SharedSetting.DS_CORE to listOf("ds_core"),
        SharedSetting.DS_RESOLUTION to listOf("ds_resolution"),
        SharedSetting.N3DS_RESOLUTION to listOf("n3ds_resolution"),
        SharedSetting.DS_CPU_BOOST to listOf("ds_cpu_boost"),
        SharedSetting.DS_LAYOUT to listOf("ds_layout"),
        SharedSetting.BATTLE_STYLE to listOf("battle_style"),
        SharedSetting.ONE_TAP_MOVES to listOf("one_tap_moves"),
        SharedSetting.BATTLE_COACH to listOf("battle_coach"),
        SharedSetting.HIDE_BATTLE_MENU to listOf("hide_battle_menu"),
        SharedSetting.BATTLE_BUTTONS to listOf("battle_buttons"),
    )

    /** Every key a SharedSetting can scope. */
    val PREF_KEYS: Set<String> = KEYS.values.flatten().toSet()

    /** Settings that are always kept per game. */
    val ALWAYS_PER_GAME: Set<SharedSetting> = setOf(
        SharedSetting.GAME_SPEED, SharedSetting.ZOOM, SharedSetting.PLAYER_LOOK,
        SharedSetting.TEXT_LOOK, SharedSetting.NUZLOCKE,
    )

    /** The scope panel pages. */
    val PAGES: Set<SharedSetting> = setOf(
        SharedSetting.SPEED_OPTIONS, SharedSetting.DISPLAY_OPTIONS, SharedSetting.SHADERS,
    )

    /** The game.<id>. namespaced form of [key]. */
    fun key(game: String, key: String): String = "$PREFIX$game.$key"

    /** The persisted scope flag name for [game]. */
    fun scopeKey(game: String): String = "game_settings_this_game_$game"

    /** This game's own keys (game.<id>.* and its scope flag) among [keys]. */
    fun ownKeys(game: String, keys: Set<String>): Set<String> {
        // The trailing dot keeps game "1" from also claiming "game.12." keys; key("red",
        // "ff_mode") gives "game.red.ff_mode", which this prefix matches.
        val prefix = "$PREFIX$game."
        // The scope flag sits outside the game.<id>. namespace, so it needs its own exact match;
        // being exact, game "1" never takes "game_settings_this_game_12".
        return keys.filterTo(mutableSetOf()) { it.startsWith(prefix) || it == scopeKey(game) }
    }

    /** The SharedSettings this game holds at least one own value for. */
    fun overridden(game: String, keys: Set<String>): Set<SharedSetting> =
        KEYS.filter { (_, ks) ->
            ks.any { key(game, it) in keys }
        }.keys
}
