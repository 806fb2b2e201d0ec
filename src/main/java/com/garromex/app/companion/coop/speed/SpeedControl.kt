package com.garromex.app.companion.coop.speed

/**
 * The controls that can move emulation speed.
 */
enum class SpeedControl {
    /**
     * Routing ignores which control this is; all open the picker alike.
     */
    FF_TOGGLE,

    FF_HOLD,

    SPEED_CYCLE,

    SLOWMO_HOLD,

    TOUCH_FF,

    QUICK_FF,

    SETTINGS_FF,

    SETTINGS_FF_SPEED,

    SETTINGS_GAME_SPEED,

    SETTINGS_SCENE,
}
