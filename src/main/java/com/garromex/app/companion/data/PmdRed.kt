package com.garromex.app.companion.data

/** Memory map of Pokemon Mystery Dungeon: Red Rescue Team, US (B24E) and EU (B24P) builds. */
internal object PmdRed {
    const val EU_CODE = "B24P"
    const val GAME_CODE = "B24E"

    @Volatile var enabled = false

    /** Whether the EU build is loaded. */
    @Volatile var europe = false

    /** Whether [hash] is a known ROM hash for the US or, with [europe], the EU build. */
    fun known(hash: String?, europe: Boolean): Boolean = if (europe) {
        // With europe set, only EU hashes match, so a US hash returns false. A null hash never
        // matches.
        hash == EU_SHA1 || hash == EU_SHA1_RTC
    } else {
        hash == SHA1 || hash == SHA1_RTC
    }

    /**
     * Hashes are compared by exact string equality, so only lowercase hex matches.
     */
    const val SHA1 = "9f4cfc5b5f4859d17169a485462e977c7aac2b89"
    const val SHA1_RTC = "33b2c7518d30a2194444db0342c444d516f45068"
    const val EU_SHA1 = "afee3b060dd5fd4a68afb1b003456aef3a2af073"
    const val EU_SHA1_RTC = "77e101d671ac194256c0654288934e7b22010656"

    // ---- globals ----------------------------------------------------------------------------
    const val DUNGEON_PTR = 0x0203B418L   // dungeon working record
    const val TEAM_INFO_PTR = 0x0203B464L // team info
    const val INVENTORY_PTR = 0x0203B460L // bag items array
    const val MAIL_PTR = 0x0203B490L
    const val RECRUITED_PTR = 0x0203B45CL
    const val PLAY_TIME_PTR = 0x0203B47CL

    const val D_LOCATION = 0x644

    const val DUNGEON_TEAM_OFF = 0x8DF8
    const val MONEY_OFF = 0x260
    const val SAVINGS_OFF = 0x264

    const val INVENTORY_SIZE = 20

    // ---- the team record --------------------------------------------------------------------
    const val TEAM_OFF = 0x8F88
    /**
     * The team takes 4 × 0x58 = 0x160 bytes, from 0x8F88 up to 0x90E8.
     */
    const val TEAM_SIZE = 4
    const val MON_SIZE = 0x58

    // ---- the dungeon's working state --------------------------------------------------------
    const val MAP_W = 56
    const val MAP_H = 32
    const val TILE_SIZE = 0x18
    const val D_TILES = 0x3A18

    const val D_WILD = 0x1358C
    const val DUNGEON_MON_SIZE = 100

    const val ENTITY_INFO = 0x70

    const val D_TEAM = 0x1357C
    const val D_STAIRS = 0xE21C
}
