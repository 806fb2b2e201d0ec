package com.garromex.app.companion.data

enum class LookPart(
    // Size of one frame in 8x8 tiles; zero for parts that are not frame sheets.
    val w: Int = 0, val h: Int = 0,
) {
    FR_NORMAL(2, 4), FR_SURF_RUN(2, 4), FR_BIKE(4, 4), FR_ITEM(2, 4), FR_FISH(4, 4), FR_VS_SEEKER_BIKE(4, 4),
    EM_WALKING(2, 4), EM_RUNNING(2, 4), EM_MACH_BIKE(4, 4), EM_ACRO_BIKE(4, 4),
    EM_SURFING(4, 4), EM_FIELD_MOVE(4, 4), EM_FISHING(4, 4), EM_UNDERWATER(4, 4),
    EM_WATERING(4, 4), EM_DECORATING(2, 4),
    RS_NORMAL(2, 4),
    /**
     * These have no frame size, so their frameBytes is 0.
     */
    OW_PAL, OW_REFLECTION_PAL, UNDERWATER_PAL,

    BACK(8, 8), BACK_PAL, FRONT, FRONT_PAL,

    MAP_HEAD, MAP_HEAD_PAL,
    ;

    // 32 bytes per 4bpp tile.
    val frameBytes get() = w * h * 32
}
