/*
 * Lists the settings the companion screen can show and filters them down to the ones to display
 * for the current game state. available walks the entries in declaration order and gates a few of
 * them on whether a game is running, whether cheats are on, or whether the game is GBA. It also
 * drops the Android-only pair. The result is a LinkedHashSet from mutableSetOf, so it keeps
 * declaration order.
 */
package com.garromex.app.companion

/**
 * Every companion setting the settings screen can show.
 */
enum class SharedSetting {
    /**
     * Declaration order sets the iteration order of the set that available returns, so moving an
     * entry moves it there too.
     */
    CLICK_SOUND,
    BATTLE_HINTS,
    FOE_IVS,
    TAB_BAR,
    DARK_MODE,
    THEME,
    LANGUAGE,
    TIPS,
    HELP,
    FF,
    FF_SPEED,
    GAME_SPEED,
    GAME_VOLUME,
    MUTE_GAME,
    ONE_TAP_MOVES,
    BATTLE_COACH,
    BATTLE_INFO,
    BATTLE_STYLE,
    BATTLE_VIEW,
    BATTLE_FOCUS,
    LAST_BALL,
    RESUME_GAMES,
    TOUCH_CONTROLS,
    COMPANION_VIEW,
    SPEED_OPTIONS,
    INSTANT_TEXT,
    REUSABLE_TMS,
    AUTO_RUN,
    RUN_INDOORS,
    WILD_ENCOUNTERS,
    GAME_BUTTONS,
    HOTKEYS,
    QUICK_MENU,
    HUD,
    BATTLE_BUTTONS,
    REWIND,
    BOSS_RETRY,
    CHEATS,
    ASPECT,
    ZOOM,
    AUTO_ZOOM_IN,
    LOOK_AROUND,
    TRADE_EVOS,
    NO_HMS_NEEDED,
    EXP_SHARE,
    LEVEL_CAP,
    DISPLAY_OPTIONS,
    FPS_CPU,
    STATUS_BAR,
    OVERLAY,
    SHADERS,
    FILTER,
    GRID,
    GBA_COLORS,
    UNLIT_SCREEN,
    ON_COMPANION,
    SMOOTHING,
    DAY_AND_NIGHT,
    SHINY_ODDS,
    SHINY_ALERT,
    LOW_HP_BEEP,
    FIELD_POISON,
    NUZLOCKE,
    FLY_STYLE,
    FLIGHT_AREA,
    FLY_ON,
    FOLLOWER,
    PLAYER_LOOK,
    RIVAL_LOOK,
    TEXT_LOOK,
    RIDE_ON,
    AUTO_REFILL,
    POKEMON_PICTURES,
    VIEW,
    IN_GAME,
    FONT_TYPE,
    FONT_SIZE,
    FF_MODE,
    FF_MUSIC,
    SCENE_SPEEDS,
    RUNNING_SHOES,
    DS_CORE,
    DS_RESOLUTION,
    N3DS_RESOLUTION,
    DS_CPU_BOOST,
    DS_LAYOUT,
    HIDE_BATTLE_MENU,
    QUICK_HATCH,
    UNDO_TURN,
    SETTINGS_FOR,
    CUSTOMIZE,
    WILD_PIN,
    LEVEL_UP_ALL,
    SPOILERS,
    HOME_TAB,
    CHALLENGE_ICONS,
    ACHIEVEMENT_POPUPS,
    PROGRESS_POPUPS,
    ITEM_POPUPS,
    TWEAKS,
    DISCORD,
    /**
     * The semicolon ends the entry list, which Kotlin requires because a companion object follows.
     */
    ;

    companion object {
        /** Settings that exist only on Android; never offered by [available]. */
        val ANDROID_ONLY = setOf(DS_CORE, HIDE_BATTLE_MENU)

        /**
         * The settings to show, in declaration order. Game-dependent ones
         * need a running game, cheats need cheats enabled, and boss retry
         * and undo turn need a GBA game.
         */
        fun available(
            running: Boolean,
            cheats: Boolean,
            gba: Boolean,
        ): Set<SharedSetting> = entries.filterTo(mutableSetOf()) {
            // Each entry must pass its own gate here and also not be in ANDROID_ONLY. For example,
            // with running=false, cheats=true and gba=true, the five running-gated entries and
            // DS_CORE and HIDE_BATTLE_MENU are dropped, which leaves 94 of the 101 entries.
            val game = when (it) {
                GAME_SPEED, FF, SPOILERS, WILD_PIN, LEVEL_UP_ALL -> running
                CHEATS -> cheats
                BOSS_RETRY, UNDO_TURN -> gba
                else -> true
            }
            it !in ANDROID_ONLY && game
        }
    }
}
