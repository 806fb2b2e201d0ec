package com.garromex.app.companion

/**
 * The playback speed rules, pure. No emulator calls, no state: the cycle walk,
 * the smart slow down rule, when fast audio is muted, and which scene the game is in.
 */
object PlaybackPolicy {

    /** The speed steps, position 0 is 1x. */
    val SPEED_STEPS = listOf(1.0f, 1.5f, 2.0f, 3.0f, 4.0f, 0.5f, 0.25f)

    /** How many of the first [SPEED_STEPS] the cycle walks through. */
    const val CYCLE_STEPS = 5

    /** The next cycle step after [current]; anything outside the cycle restarts at 1x. */
    fun cycleSpeed(current: Float): Float {
        // Example: 4.0 is index 4, and (4 + 1) % 5 = 0 gives 1x. 0.5 sits at index 5, outside the
        // cycle, so it also gives 1x. indexOf compares exactly, so 2.5 restarts at 1x too.
        val index = SPEED_STEPS.indexOf(current).takeIf { it in 0..<CYCLE_STEPS }
            ?.plus(1)?.rem(CYCLE_STEPS) ?: 0
        return SPEED_STEPS[index]
    }

    /** Whether game audio is muted: the FF music mode is off and the speed is above 1x. */
    fun muteFastAudio(speed: Float, mode: FfMusicMode): Boolean = mode == FfMusicMode.OFF && speed > 1f

    /**
     * The scene the game is in. Menu states win, then battle, then text,
     * then surfing, then cycling, else field.
     */
    fun scene(battleState: Int, menu: Boolean, map: Boolean, battling: Boolean, field: Int): Scene =
        when {
            // Order is the rule: these menu checks come before the battleState != 0 check, so 0x04
            // and 0x05 read as MENU, not BATTLE.
            battleState == 0x05 || battleState == 0x04 -> Scene.MENU
            menu -> Scene.MENU
            map -> Scene.MENU
            // Bit 0x200 wins over every battle, text and movement bit below it.
            field and 0x200 != 0 -> Scene.MENU
            battleState != 0x00 -> Scene.BATTLE
            battling -> Scene.BATTLE
            field and 0x04 != 0 -> Scene.BATTLE
            field and 0x08 != 0 -> Scene.TEXT
            // Both movement rows need 0x80 set and 0x02 clear; surf is tested first, so a field
            // with both 0x40 and 0x10 reads as SURF.
            field and 0x82 == 0x80 && field and 0x40 != 0 -> Scene.SURF
            field and 0x82 == 0x80 && field and 0x10 != 0 -> Scene.BIKE
            else -> Scene.FIELD
        }

    /** The requested speed of one scene, a per-scene slot of 0 follows the game one. */
    fun sceneSpeed(scene: Scene, game: Float, battle: Float, text: Float, menu: Float, bike: Float, surf: Float): Float =
        when (scene) {
            Scene.BATTLE -> battle
            Scene.TEXT -> text
            Scene.MENU -> menu
            Scene.BIKE -> bike
            Scene.SURF -> surf
            // FIELD has no slot of its own, so it always falls back to the game speed.
            Scene.FIELD -> 0f
        }.takeIf { it > 0f } ?: game

    /** The requested speed, pulled down to 1x when smart mode is on and [smartSlows] says so. */
    fun smartSpeed(
        requested: Float,
        smart: Boolean,
        battleState: Int,
        menu: Boolean,
        map: Boolean,
        battleWaiting: Boolean = false,
    ): Float = if (smart && requested > 1f && smartSlows(battleState, menu, map, battleWaiting)) 1f else requested

    /**
     * Fast forward wins with [ffMax] as cap (0 or less means unlimited), otherwise
     * slow motion runs at 0.5x, and every other case runs the scene's own speed.
     */
    fun requestedSpeed(fastForward: Boolean, ffMax: Float, slowmo: Boolean, scene: Float): Float =
        if (fastForward) (ffMax.takeIf { it > 0 } ?: Float.POSITIVE_INFINITY) else if (slowmo) 0.5f else scene

    enum class Scene {
        FIELD,
        TEXT,
        BATTLE,
        MENU,
        BIKE,
        SURF,
    }
}
