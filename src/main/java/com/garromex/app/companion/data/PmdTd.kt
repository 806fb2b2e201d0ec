/*
 * Holds the Time and Darkness game codes, ROM SHA-1 constants and four RAM layouts, one per game
 * and region. The layout function picks a layout from a game kind and a region flag passed in by
 * the caller.
 */
package com.garromex.app.companion.data

/** Time/Darkness game codes, ROM SHA-1s and the RAM layout of each build (USA and Europe). */
object PmdTd {
    const val TIME_CODE = "YFTE"
    const val DARKNESS_CODE = "YFYE"
    val CODES = setOf(TIME_CODE, DARKNESS_CODE, "YFTP", "YFYP")
    const val TIME_SHA1 = "19763f0065a6b32f7b5c2a936404a65eafb0238a"
    const val DARKNESS_SHA1 = "ee69bb80ff278851fb5074a118039bd4a86f01e0"
    const val TIME_EU_SHA1 = "b1917415190c8d5d9b65b17b75d350ac661959a2"
    const val DARKNESS_EU_SHA1 = "b91a9716f08e2780ab4392331de2349aaec3d42a"
    const val TIME_EU_CODE = "YFTP"
    const val DARKNESS_EU_CODE = "YFYP"

    /** Whether the European build is in use. */
    @Volatile var europe: Boolean = false

    internal val TIME = PmdExplorersLayout(
        0x234F8BC, 0x20A7BB8, 0x229B148, 0x229C120,
        0x229C128, 0x22A2BE8, 0x22A2E2C, 0,
        0xA3E8, 3, 0x740, 0xD06C, 0x128E4, 11, false,
        12, 14, 16, 20, 28, 94, 284, 318, 322,
    )
    /**
     * Darkness shares every Time value except the first seven positional constructor values, which
     * copy replaces.
     */
    internal val DARKNESS = TIME.copy(
        // Same as Time except the first seven addresses.
        0x234F81C, 0x20A7AF8, 0x229B088, 0x229C060,
        0x229C068, 0x22A2B28, 0x22A2D6C,
    )
    internal val TIME_EU = TIME.copy(
        0x23530BC, 0x20A92AC, 0x229C848, 0x229D820,
        0x229D828, 0x22A5EEC, 0x22A6130,
    )
    /**
     * Derived from TIME rather than DARKNESS, so only the first seven values differ from Time.
     */
    internal val DARKNESS_EU = TIME.copy(
        0x2352FFC, 0x20A91EC, 0x229C788, 0x229D760,
        0x229D768, 0x22A5E2C, 0x22A6070,
    )

    /**
     * Darkness with europe true gives DARKNESS_EU; any other game kind falls through to TIME_EU or
     * TIME.
     */
    internal fun layout(game: GameKind, europe: Boolean): PmdExplorersLayout = when {
        game == GameKind.PMD_DARKNESS && europe -> DARKNESS_EU
        game == GameKind.PMD_DARKNESS -> DARKNESS
        europe -> TIME_EU
        else -> TIME
    }
}
