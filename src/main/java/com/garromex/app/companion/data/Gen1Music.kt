/*
 * Maps each supported Gen 1/2 ROM, identified by its SHA-1, to a Gen1MusicTables record. Each
 * record holds memory addresses, the two numbers playMusic and spin, channel address/number pairs,
 * and the (bank, id) pairs that count as songs. Gen 1 records are written out for Yellow and Red,
 * and the variants are made with data-class copy, so each variant shares every field it does not
 * name. Gen 2 records come from crystalMusic or polishedCrystalMusic, which work out channel
 * addresses from a base and a fixed stride. Gen1Music.forSha1 picks a ROM's record, then current
 * reads that record's addresses through a MemoryReader and turns them into a "bank-id" key.
 */
package com.garromex.app.companion.data

// Per-ROM music tables for the Gen 1/2 games, each keyed by the sha1 of the ROM it belongs to.

// ---- Yellow ---------------------------------------------------------------------------------------
val GEN1_MUSIC_YELLOW = Gen1MusicTables(
    "cc7d03262ebfaf2f06772c1a480c7d9d5f4a38e1",
    8721, 5975, 0xC0EFL, 0xC026L,
    listOf(0xC006L to 8, 0xC016L to 8, 0xC026L to 4, 0xC0B6L to 4, 0xC0BEL to 4),
    listOf(
        2 to 186, 2 to 189, 2 to 192, 2 to 195, 2 to 199, 2 to 202, 2 to 205, 2 to 208,
        2 to 212, 2 to 216, 2 to 219, 2 to 222, 2 to 225, 2 to 229, 2 to 232, 2 to 235,
        2 to 239, 2 to 243, 2 to 247, 2 to 251,
        8 to 234, 8 to 237, 8 to 240, 8 to 243, 8 to 246, 8 to 249, 8 to 252,
        31 to 195, 31 to 199, 31 to 202, 31 to 205, 31 to 208, 31 to 210, 31 to 214, 31 to 217,
        31 to 220, 31 to 223, 31 to 227, 31 to 231, 31 to 235, 31 to 239, 31 to 242, 31 to 245,
        31 to 248, 31 to 251,
        32 to 153, 32 to 156, 32 to 159, 32 to 163,
    ),
)

/**
 * Each Yellow copy keeps the base record's addresses, its five channel pairs and its 49 song
 * entries (20 in bank 2, 7 in bank 8, 18 in bank 31, 4 in bank 32). A copy changes only the hash
 * and, where named, playMusic and spin.
 */
val GEN1_MUSIC_YELLOW_DE = GEN1_MUSIC_YELLOW.copy(sha1 = "42f3714eec6eca25200d42461ff08d57c98f6d1d", playMusic = 8726)
val GEN1_MUSIC_YELLOW_GEN2_GRAPHICS = GEN1_MUSIC_YELLOW.copy(sha1 = "8e3d5a2b508ad832b86ae1dea72dd6d646b634c0", playMusic = 8703, spin = 5957)
val GEN1_MUSIC_YELLOW_FR = GEN1_MUSIC_YELLOW.copy(sha1 = "0aceec0ef7aa2ca5aa831554598d91f61a925591", playMusic = 8717, spin = 5972)
/**
 * The Italian Yellow differs from the base record in its hash alone.
 */
val GEN1_MUSIC_YELLOW_IT = GEN1_MUSIC_YELLOW.copy(sha1 = "05bb8e99f24d498613930949730afa8024e77d08")
val GEN1_MUSIC_YELLOW_ES = GEN1_MUSIC_YELLOW.copy(sha1 = "1dc242039218fba50928d1afb66b70565b6b9daf", playMusic = 8720)

// ---- Red / Blue -----------------------------------------------------------------------------------
val GEN1_MUSIC_RED = GEN1_MUSIC_YELLOW.copy(
    sha1 = "ea9bcae617fdf159b045185467ae58b2e4a48b9a", playMusic = 9121, spin = 52537,
    songEntries = listOf(
        2 to 186, 2 to 189, 2 to 192, 2 to 195, 2 to 199, 2 to 202, 2 to 205, 2 to 208,
        2 to 212, 2 to 216, 2 to 219, 2 to 222, 2 to 225, 2 to 229, 2 to 232, 2 to 235,
        2 to 239, 2 to 243, 2 to 247, 2 to 251,
        8 to 234, 8 to 237, 8 to 240, 8 to 243, 8 to 246, 8 to 249, 8 to 252,
        31 to 195, 31 to 199, 31 to 202, 31 to 205, 31 to 208, 31 to 210, 31 to 214, 31 to 217,
        31 to 220, 31 to 224, 31 to 228, 31 to 232, 31 to 236, 31 to 240, 31 to 243, 31 to 246,
        31 to 249, 31 to 252,
    ),
)

/**
 * GEN1_MUSIC_RED above keeps Yellow's addresses and channel pairs but replaces the song list with
 * 45 entries. It has no bank 32 entries, so (32, 153) gives null on a Red table. Its bank 31 ids
 * also differ from 224 on.
 */
val GEN1_MUSIC_RED_GEN2_GRAPHICS = GEN1_MUSIC_RED.copy(sha1 = "ad1adc824456f593f5bdb4cbfeb0ec12b24abb6d")

/**
 * Blue shares every Red value, so both resolve songs the same way, and only forSha1 tells them
 * apart.
 */
val GEN1_MUSIC_BLUE = GEN1_MUSIC_RED.copy(sha1 = "d7037c83e1ae5b39bde3c30787637ba1d4c48ce2")

val GEN1_MUSIC_RED_DE = GEN1_MUSIC_RED.copy(sha1 = "87d523fe1a0c548db7c5477b451ddec1eb083c06")
val GEN1_MUSIC_BLUE_DE = GEN1_MUSIC_RED.copy(sha1 = "20e72dc6f41493eee1fdd0cef54214e6c3389688")

/**
 * The French copies override only playMusic (9117) and keep Red's spin of 52537 and its song list.
 */
val GEN1_MUSIC_RED_FR = GEN1_MUSIC_RED.copy(sha1 = "47a7622fa30e6402a3891fe65b3a930bf9bd7aec", playMusic = 9117)
val GEN1_MUSIC_BLUE_FR = GEN1_MUSIC_RED.copy(sha1 = "47faa910d0e073c600665bf9c83b6bd17babdf8a", playMusic = 9117)
val GEN1_MUSIC_RED_IT = GEN1_MUSIC_RED.copy(sha1 = "65b97cf8f2f1cff711a6d08c6c894c8ce65ce522")
val GEN1_MUSIC_BLUE_IT = GEN1_MUSIC_RED.copy(sha1 = "f69ed1a1332f04c24c7db899a09019bb045fa8b3")
/**
 * The Spanish copies likewise change only playMusic, to 9120.
 */
val GEN1_MUSIC_RED_ES = GEN1_MUSIC_RED.copy(sha1 = "fc17c5b904d551b1b908054ccd1c493f755f832a", playMusic = 9120)
val GEN1_MUSIC_BLUE_ES = GEN1_MUSIC_RED.copy(sha1 = "7715e7b133e8634df48918b9138374110212a108", playMusic = 9120)

/**
 * Takes its own playMusic of 3637 and keeps Red's spin and songs.
 */
val GEN1_MUSIC_GREEN_LANDAR = GEN1_MUSIC_RED.copy(sha1 = "a2fcbaeaeac0ca6ef13776147aeedba301775028", playMusic = 3637)

/**
 * Overrides playMusic, spin and the songs. Its bank 8 ids run 236 to 254 instead of Red's 234 to
 * 252. In bank 31 it matches Red up to 232 and then uses 235, 239, 242, 245, 248 and 251.
 */
val GEN1_MUSIC_PURE_RED = GEN1_MUSIC_RED.copy(
    sha1 = "2e94d09c1e16a57eb079404c030f26fdeeac949d", playMusic = 8657, spin = 3502,
    songEntries = listOf(
        2 to 186, 2 to 189, 2 to 192, 2 to 195, 2 to 199, 2 to 202, 2 to 205, 2 to 208,
        2 to 212, 2 to 216, 2 to 219, 2 to 222, 2 to 225, 2 to 229, 2 to 232, 2 to 235,
        2 to 239, 2 to 243, 2 to 247, 2 to 251,
        8 to 236, 8 to 239, 8 to 242, 8 to 245, 8 to 248, 8 to 251, 8 to 254,
        31 to 195, 31 to 199, 31 to 202, 31 to 205, 31 to 208, 31 to 210, 31 to 214, 31 to 217,
        31 to 220, 31 to 224, 31 to 228, 31 to 232, 31 to 235, 31 to 239, 31 to 242, 31 to 245,
        31 to 248, 31 to 251,
    ),
)
/**
 * Pure Blue reuses Pure Red's song list and numbers.
 */
val GEN1_MUSIC_PURE_BLUE = GEN1_MUSIC_PURE_RED.copy(sha1 = "d419fe244fa17196f7df46ddab47c840e7573652")

/**
 * Copies the Yellow base rather than Red, so it keeps the four bank 32 entries.
 */
val GEN1_MUSIC_YELLOW_LEGACY = GEN1_MUSIC_YELLOW.copy(sha1 = "2ac87de42afc70ef6016805acb3b206644417f97", playMusic = 8622, spin = 5987)

// ---- Gold / Silver --------------------------------------------------------------------------------
internal val GEN2_MUSIC_GOLD_SILVER = listOf(
    goldSilverMusic("d8b8a3600a465308c9953dfa04f0081c05bdcb94"),
    goldSilverMusic("49b163f7e57702bc939d642a18f591de55d92dae"),
)

/**
 * These call crystalMusic directly with the same channel1 (0xC001) and lastSong (92) that
 * goldSilverMusic uses, but with their own playMusic and spin. The EU list below does the same by
 * mapping over (sha1, playMusic, spin) triples.
 */
internal val GEN2_MUSIC_GOLD_SILVER_DE = listOf(
    crystalMusic("9254195d461ea942eaaa08cc4b83de3cf82aea0d", playMusic = 15759, spin = 10704, channel1 = 0xC001L, lastSong = 92),
    crystalMusic("8ecc58d621faaedf2a934bd2583d527220df7bb9", playMusic = 15759, spin = 10704, channel1 = 0xC001L, lastSong = 92),
)

// (sha1, playMusic, spin)
internal val GEN2_MUSIC_GOLD_SILVER_EU = listOf(
    Triple("c147c0d8c2b71b7628a7233436f5c052b5b17081", 15655, 10677),
    Triple("a4a7e8079b7a53e4d9ef43382bbb1090b9d45d1a", 15655, 10677),
    Triple("032608fe8947b627584a4a0eccc7bf9ad3588426", 15751, 10696),
    Triple("c9eca9d0a837beb9137bb7d779e469c54e9f8d77", 15751, 10696),
    Triple("162ea54c6a3cff374642e6dd842f9bffac847e7b", 15673, 10695),
    Triple("05bd978ab2cb104b0aff3f696896e30885203a18", 15673, 10695),
).map { (sha1, playMusic, spin) -> crystalMusic(sha1, playMusic, spin, channel1 = 0xC001L, lastSong = 92) }

// ---- Crystal --------------------------------------------------------------------------------------
val GEN2_MUSIC_CRYSTAL = crystalMusic("f4cd194bdee0d04ca4eac29e09b8e4e9d818c133")

/**
 * These Crystal revisions take every crystalMusic default: playMusic 15255, spin 10418, channel1
 * 0xC101 and songs 1 to 102.
 */
val GEN2_MUSIC_CRYSTAL_REV1 = crystalMusic("f2f52230b536214ef7c9924f483392993e226cfb")
val GEN2_MUSIC_CRYSTAL_AU = crystalMusic("a0fc810f1d4e124434f7be2c989ab5b5892ddf36")
/**
 * The localized Crystal records override only playMusic and spin.
 */
val GEN2_MUSIC_CRYSTAL_DE = crystalMusic("accb584293ba056152f1fd908439b019017ff2fe", playMusic = 15233, spin = 10396)
val GEN2_MUSIC_CRYSTAL_FR = crystalMusic("c055992b16b7399c687647725cdd1f4f13a2f75c", playMusic = 15208, spin = 10387)
val GEN2_MUSIC_CRYSTAL_IT = crystalMusic("6cee05e5b95beeae74b8365ad18ec4a07a8c4af8", playMusic = 15237, spin = 10388)
val GEN2_MUSIC_CRYSTAL_ES = crystalMusic("889a06fc0bb863666865aa69def0adf97945ac2a", playMusic = 15205, spin = 10384)
val GEN2_MUSIC_CRYSTAL_LEGACY = crystalMusic("74a6727e4406c35bc2d4f81347a5c5fdb8970663", playMusic = 15202, spin = 10363)

// Four channel structs, 50 bytes apart, starting at channel1; songs 1..lastSong.
private fun crystalMusic(
    sha1: String,
    playMusic: Int = 15255,
    spin: Int = 10418,
    channel1: Long = 0xC101L,
    lastSong: Int = 102,
): Gen1MusicTables {
    // Each of the four channels adds four (address, number) pairs, giving 16 in all. With channel1
    // 0xC101, channel 1's base is 0xC133 and its pairs start at 0xC136, 0xC139, 0xC148 and 0xC14B.
    val channels = (0 until 4).flatMap { index ->
        val base = channel1 + index * 50L
        listOf(Pair(base + 3, 1), Pair(base + 6, 4), Pair(base + 21, 1), Pair(base + 24, 1))
    }
    // Ids start at 1, so an id of 0 never matches. Every pair uses bank 0, which is the bank
    // current uses when bankAddr is 0.
    val songs = (1..lastSong).map { Pair(0, it) }
    // Repeats the first address of each channel's pairs (base + 3): 0xC104, 0xC136, 0xC168 and
    // 0xC19A for the default base.
    val paredDown = (0 until 4).map { channel1 + 3 + it * 50L }
    // Passes 0 where Yellow passes 0xC0EF, and channel1 where Yellow passes 0xC026.
    return Gen1MusicTables(sha1, playMusic, spin, 0, channel1, channels, songs, true, paredDown)
}

/**
 * Keeps Crystal's base address and 102 songs but uses its own playMusic and spin.
 */
private fun crystalClearMusic(sha1: String): Gen1MusicTables =
    crystalMusic(sha1, playMusic = 15580, spin = 10440)

/**
 * Moves the channel base to 0xC001 and stops at song 92, so ids 93 to 102, which a Crystal record
 * accepts, give null here.
 */
private fun goldSilverMusic(sha1: String): Gen1MusicTables =
    crystalMusic(sha1, playMusic = 15768, spin = 10659, channel1 = 0xC001L, lastSong = 92)

/**
 * All four Crystal Clear hashes share one set of values.
 */
internal val GEN2_MUSIC_CRYSTAL_CLEAR = listOf(
    crystalClearMusic("a1c4da6b0057c98fe4ebea45d6812a484fc69abd"),
    crystalClearMusic("6fc677bf7a9db103cb9ee11ac08d26782e69ae41"),
    crystalClearMusic("84d5c4924c3f1f3fc690669148b7e392948fb23d"),
    crystalClearMusic("534876e4e4d0d79a82fef3bbe5bea11c40451727"),
)

// ---- Polished Crystal ------------------------------------------------------------------------------
internal val GEN2_MUSIC_POLISHED_CRYSTAL = listOf(
    polishedCrystalMusic("e55859484c5cda70e05daed59b14662e0a0f8eac", 14671, 8714),
    polishedCrystalMusic("79ebf9984eac8081f488d15a35a6c5d11b4f84e2", 14671, 8714),
    polishedCrystalMusic("beb8b38280af59e9ef84be12684a6ecf09021c9b", 14695, 8714),
    polishedCrystalMusic("6930b48af5844d373e3c9130f26d6dd1084cf4ed", 14695, 8714),
    polishedCrystalMusic("11d461629363402fc15b5005ef51b8f44e726140", 14671, 8714),
    polishedCrystalMusic("9c13585eb34efdcd881c2e68f029b820bddf349d", 14671, 8714),
    polishedCrystalMusic("bea9804dc88a4ee370af62ff3139fdf1380277bf", 14695, 8714),
    polishedCrystalMusic("457d61dfc28a17388b87792595433ba20bd1c1ed", 14695, 8714),
    polishedCrystalMusic("b012f6d55c34c972778f5566e1cc910962dd7ab5", 14657, 8700),
    polishedCrystalMusic("666f8edfb9efd8c301adbc14d38ccfaae33a047d", 14657, 8700),
    polishedCrystalMusic("e63b1e52a9f71c3948e3e7e515e9939d728fc679", 14681, 8700),
    polishedCrystalMusic("3ff091a8e94a0c031372b6f0275e12620fe3d766", 14681, 8700),
    polishedCrystalMusic("c0a2c70d73ce68830a891ddd292300c90766acdd", 14657, 8700),
    polishedCrystalMusic("c4bd263e58325c6c04c34462c1b4a37fba085e9c", 14657, 8700),
    polishedCrystalMusic("772858dd5a3e66dea4454d5f83b48c83d732ca69", 14681, 8700),
    polishedCrystalMusic("b5393eb27fec51970cc9186f36c34e94494bfd39", 14681, 8700),
)

// Four channel structs, 36 bytes apart, starting at 0xCB7F; songs 1..196 with an id offset of 7.
private fun polishedCrystalMusic(
    sha1: String,
    playMusic: Int,
    spin: Int,
): Gen1MusicTables {
    // ch serves both as the base of the channel structs and as the value passed in the channel1
    // slot.
    val ch = 0xCB7FL
    val channels =
        (0 until 4).flatMap { index ->
            val base = index * 36L + ch
            // Unlike crystalMusic, the first pair of each channel is base + 7 and the second is
            // base + 3. For channel 1 (base 0xCBA3) the pairs are 0xCBAA, 0xCBA6, 0xCBB5 and
            // 0xCBB7.
            listOf(Pair(base + 7, 1), Pair(base + 3, 4), Pair(base + 18, 1), Pair(base + 20, 1))
        }
    // Builds 196 song ids, all in bank 0.
    val songs = (1..196).map { Pair(0, it) }
    // Repeats each channel's first pair address, base + 7: 0xCB86, 0xCBAA, 0xCBCE and 0xCBF2.
    val paredDown = (0 until 4).map { it * 36L + ch + 7L }
    return Gen1MusicTables(sha1, playMusic, spin, 0, ch, channels, songs, true, paredDown, 7)
}

/** The first- and second-gen music tables by ROM SHA-1, and the song such a game plays. */
object Gen1Music {
    /**
     * The combined list is built once, on the first access from forSha1. Its order matters because
     * forSha1 returns the first match, so if two records ever shared a hash, the earlier one would
     * win.
     */
    private val ALL: List<Gen1MusicTables> by lazy {
        listOf(
            GEN1_MUSIC_YELLOW, GEN1_MUSIC_YELLOW_DE, GEN1_MUSIC_YELLOW_GEN2_GRAPHICS, GEN1_MUSIC_YELLOW_FR,
            GEN1_MUSIC_YELLOW_IT, GEN1_MUSIC_YELLOW_ES, GEN1_MUSIC_RED, GEN1_MUSIC_RED_GEN2_GRAPHICS,
            GEN1_MUSIC_BLUE, GEN1_MUSIC_RED_DE, GEN1_MUSIC_BLUE_DE, GEN1_MUSIC_RED_FR, GEN1_MUSIC_BLUE_FR,
            GEN1_MUSIC_RED_IT, GEN1_MUSIC_BLUE_IT, GEN1_MUSIC_RED_ES, GEN1_MUSIC_BLUE_ES,
            GEN1_MUSIC_GREEN_LANDAR, GEN1_MUSIC_PURE_RED, GEN1_MUSIC_PURE_BLUE, GEN1_MUSIC_YELLOW_LEGACY,
            GEN2_MUSIC_CRYSTAL, GEN2_MUSIC_CRYSTAL_REV1, GEN2_MUSIC_CRYSTAL_AU, GEN2_MUSIC_CRYSTAL_DE,
            GEN2_MUSIC_CRYSTAL_FR, GEN2_MUSIC_CRYSTAL_IT, GEN2_MUSIC_CRYSTAL_ES, GEN2_MUSIC_CRYSTAL_LEGACY,
        ) + GEN2_MUSIC_GOLD_SILVER + GEN2_MUSIC_GOLD_SILVER_DE + GEN2_MUSIC_GOLD_SILVER_EU +
            GEN2_MUSIC_CRYSTAL_CLEAR + GEN2_MUSIC_POLISHED_CRYSTAL
    }

    /** The tables of the ROM with this SHA-1, or null for a ROM they don't know. */
    fun forSha1(sha1: String): Gen1MusicTables? = ALL.firstOrNull { it.sha1.equals(sha1, ignoreCase = true) }

    /**
     * The key of the song on the first music channel ("bank-id"), or null while it plays no song
     * of [Gen1MusicTables.songEntries].
     */
    fun current(reader: MemoryReader, tables: Gen1MusicTables): String? {
        // Reads two bytes at channel1 even for Gen 1, where only the first byte is used.
        val raw = reader.readCoreMemory(tables.channel1, 2)
        // For Gen 2, u16le turns bytes 0x05, 0x00 into id 5. For Gen 1, the single byte is masked
        // to the range 0 to 255.
        val id = if (tables.gen2) raw.u16le(0) else raw[0].toInt() and 0xFF
        // When bankAddr is 0 the second read is skipped and bank is 0, which matches the bank-0
        // pairs built for the Gen 2 records.
        val bank = if (tables.bankAddr != 0L) reader.readCoreMemory(tables.bankAddr, 1)[0].toInt() and 0xFF else 0
        // On a Yellow record, bank byte 31 with id 195 gives "31-195". On a Crystal record, id 103
        // gives null because its songs stop at 102.
        return if ((bank to id) in tables.songEntries) "$bank-$id" else null
    }
}
