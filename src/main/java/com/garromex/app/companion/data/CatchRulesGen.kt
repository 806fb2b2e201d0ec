package com.garromex.app.companion.data

/**
 * The engines' catch paths, side by side, so the shared roll can be written
 * once and varied by naming what differs. Constants true of all engines stay
 * in [CatchRules].
 */
internal val CATCH_ENGINES = listOf(
    CatchEngine("FIRERED", length = 960, shape = 0xBBBD_A30BL, refused = 98_824),
    CatchEngine("EMERALD", length = 924, shape = 0x42CF_5867L, refused = 520),
    CatchEngine("RUBY_SAPPHIRE", length = 924, shape = 0x90C3_A8BCL, refused = 520),
)
