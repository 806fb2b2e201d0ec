package com.garromex.app.companion.data.save

import com.garromex.app.GameTitleCatalog
import com.garromex.app.companion.data.*
import com.garromex.app.companion.i18n.tr
import okio.Path

/**
 * Opens Gen 3 battery saves and picks the save format and offset rules for the loaded ROM. Retail
 * builds are told apart by their game code; known ROM hacks by the SHA-1 of the ROM.
 */
object Gen3SaveReader {

    /**
     * Named so this dump can be listed in NOT_RETAIL_SAVES, where a retail-sized copy with this
     * hash is refused.
     */
    private const val FIRERED_LEAFGREEN_PLUS_V1_5_1_SHA1 = "c34a4401f2fe86c515fc6d9a6d231224a98f55d5"
    /**
     * 16 MiB (2^24 bytes). Dumps of this size or larger are checked by SHA-1 before the retail
     * format is trusted.
     */
    private const val MAX_ROM_SIZE = 16_777_216L

    /** Everything read off one save file. */
    sealed interface Result {
        /** A parsed save, with the raw bytes it was read from. */
        class Ready(val bytes: ByteArray, val save: Gen3SaveFile) : Result
        /** Nothing usable - a readable message shown to the player. */
        class Failed(val message: String) : Result
    }

    /** A known hack: its save format, native config and whatever its rules are built from. */
    private class Hack(
        val format: Gen3SaveFormat,
        val config: () -> NativeConfig,
        val family: String,
        val inPlace: InPlaceBase? = null,
        val itemLayout: ItemLayout? = null,
        val expansion: ((NativeConfig) -> ExpansionTables?)? = null,
        val cfru: CfruTables? = null,
        val romTables: Gen3RomTables? = null,
    )

    /**
     * One table set shared by all four Let's Go ROM entries below.
     */
    private val LETS_GO_TABLES = Gen3RomTables("lets-go", 144714576L, 144742212L, 145355636L, 138782116L,
        145365456L, 143982592L, 145351692L, 0L, 151, 987, 138260520L, 144703720L, 143661056L, 143654912L,
        ItemLayout.FIRERED_NO_ID, nationalCount = 855)

    // Known hacks, keyed by ROM SHA-1.
    private val hacks: Map<String, Hack> by lazy { mapOf(
        "cbd71af65ee3dcd53280a6a12014bfb11e8f626a" to Hack(Gen3SaveFormat.EMERALD_LEGACY, ::NATIVE_EMERALD_LEGACY, "emerald-legacy"),
        // Hacks whose tables are followed in place from a retail base.
        "a7c4e34fafb53f2d5283eb6d43dad285c0dd40a8" to Hack(Gen3SaveFormat.EMERALD_KAIZO, ::NATIVE_EMERALD_KAIZO, "emerald-kaizo", InPlaceBase.EMERALD),
        "e10105d8544469c6a11ca2cf510289981df3c3b0" to Hack(
            Gen3SaveFormat.GLAZED, ::NATIVE_GLAZED, "glazed", InPlaceBase.EMERALD),
        "d2e3800e69e44c9649c3d9a15dc1cd12c1d90501" to Hack(Gen3SaveFormat.ORANGE_ISLANDS, ::NATIVE_ORANGE_ISLANDS, "orange-islands", InPlaceBase.FIRERED_REV0),
        "8bac897de515f88e6ce92d0712ce2c018a394b37" to Hack(Gen3SaveFormat.ORANGE_ISLANDS, ::NATIVE_ORANGE_ISLANDS, "orange-islands", InPlaceBase.FIRERED_REV0),
        "3b6c51d8fb6b513bdd01b7bda3ed8965bc985d58" to Hack(Gen3SaveFormat.ULTRA_VIOLET, ::NATIVE_ULTRA_VIOLET, "ultra-violet", InPlaceBase.FIRERED_REV0),
        "1ee1557db1e4c2e0e94c6306efcc40506bc40cc9" to Hack(Gen3SaveFormat.ASH_GRAY, ::NATIVE_ASH_GRAY, "ash-gray", InPlaceBase.FIRERED_REV0),
        "92ed82145c013069472153391c7aab1cfbf37b75" to Hack(Gen3SaveFormat.ASH_GRAY, ::NATIVE_ASH_GRAY, "ash-gray", InPlaceBase.FIRERED_REV0),
        "7eca3ef1580e21b96027b721ecd3ba1aa36a6ea2" to Hack(Gen3SaveFormat.CLOVER, ::NATIVE_CLOVER, "clover", InPlaceBase.FIRERED_REV0),
        "d2440fd6bae5a12dfc3cecc129b9bbff22d74b2e" to Hack(Gen3SaveFormat.ELYSIUM, ::NATIVE_ELYSIUM_A, "elysium", InPlaceBase.FIRERED_REV0),
        "71bf40178a1f5c69dc1c22099623434ba1e74318" to Hack(Gen3SaveFormat.ELYSIUM, ::NATIVE_ELYSIUM_B, "elysium", InPlaceBase.FIRERED_REV0),
        "033d05374ae34eb84fae62c693ca8f3da23dd1bd" to Hack(Gen3SaveFormat.ROCKET_EDITION, ::NATIVE_ROCKET_EDITION, "rocket-edition", InPlaceBase.FIRERED_REV0),
        // Expansion-engine hacks: tables built from the native config.
        "b9f4d332d30fc88c379f9e037f9eae3b2755ead4" to Hack(Gen3SaveFormat.SEAGLASS, ::NATIVE_EMERALD_SEAGLASS, "seaglass",
            expansion = { cfg -> expansionTables(cfg, "seaglass", 141371872L, 56) }),
        "7dcdc7e280bc4631487e13dd37e6e0cea04adea6" to Hack(Gen3SaveFormat.LAZARUS, ::NATIVE_LAZARUS, "lazarus",
            expansion = { cfg -> expansionTables(cfg, "lazarus", 143456968L, 52) }),
        "20e91aecb3243eea7cd610659846f37062f5d709" to Hack(Gen3SaveFormat.DREAMSTONE, ::NATIVE_DREAMSTONE, "dreamstone",
            expansion = { cfg -> expansionTables(cfg, "dreamstone", 141924440L, 48,
                mapOf(1 to BagPocket.ITEMS, 2 to BagPocket.MEDICINE, 3 to BagPocket.BATTLE, 4 to BagPocket.BALLS,
                      5 to BagPocket.BERRIES, 6 to BagPocket.TMHM, 7 to BagPocket.KEY)) }),
        "60182b934d2e8eb3eef226a9bbc25e5df6becd4f" to Hack(Gen3SaveFormat.WISHES, ::NATIVE_WISHES, "wishes",
            expansion = { cfg -> expansionTables(cfg, "wishes", 141361404L, 68,
                mapOf(0 to BagPocket.ITEMS, 1 to BagPocket.BALLS, 2 to BagPocket.TMHM,
                      3 to BagPocket.BERRIES, 4 to BagPocket.KEY),
                141324968L to 100) }),
        "3fa8e61ec1727cc51540c54677623f736a446e1b" to Hack(Gen3SaveFormat.TMT2, ::NATIVE_TMT2, "too-many-types-2",
            expansion = { cfg -> expansionTables(cfg, "too-many-types-2", 141425452L, 56,
                mapOf(1 to BagPocket.ITEMS, 2 to BagPocket.MEDICINE, 3 to BagPocket.BATTLE, 4 to BagPocket.BALLS,
                      5 to BagPocket.TMHM, 6 to BagPocket.BERRIES, 7 to BagPocket.KEY),
                tmCount = 46, tutorCount = 23, hmCount = 16) }),
        "79ee6df0869c1773c8c6a5f764afc1f8d833d8bb" to Hack(Gen3SaveFormat.HEART_AND_SOUL, ::NATIVE_HEART_AND_SOUL, "heart-and-soul",
            expansion = { cfg -> expansionTables(cfg, "heart-and-soul", 142302312L, 68,
                mapOf(0 to BagPocket.ITEMS, 1 to BagPocket.MEDICINE, 2 to BagPocket.BALLS,
                      3 to BagPocket.TMHM, 4 to BagPocket.BERRIES, 5 to BagPocket.KEY),
                142239612L to 100) }),
        "ea5d369cc8a31cbf1cfacb7c9470ea670f08957b" to Hack(Gen3SaveFormat.SOULGOLD, ::NATIVE_SOULGOLD, "soulgold",
            expansion = { cfg -> soulGoldTables(cfg, 142043000L, 141855972L) }),
        "805d880ee229fb6dc3ce03d7b03baf48f0d759d0" to Hack(Gen3SaveFormat.SOULGOLD, ::NATIVE_SOULGOLD_V1_2, "soulgold",
            expansion = { cfg -> soulGoldTables(cfg, 142049020L, 141862008L) }),
        "5d6a036260fdbde96f85b5c1b92d0256d3aebafb" to Hack(Gen3SaveFormat.SOULGOLD, ::NATIVE_SOULGOLD_V1_2B, "soulgold",
            expansion = { cfg -> soulGoldTables(cfg, 142048868L, 141861856L) }),
        "2be7c99aa473308debe1d03ff2015bab7d9addb5" to Hack(Gen3SaveFormat.SOULGOLD, ::NATIVE_SOULGOLD_V1_2C, "soulgold",
            expansion = { cfg -> soulGoldTables(cfg, 142049264L, 141862252L) }),
        // Hacks with their own item layout.
        "67f44fb4cdbb16c0d1a495ac219f2979b1e3005f" to Hack(Gen3SaveFormat.RECHARGED_EMERALD_V2_2_5, ::NATIVE_RECHARGED_EMERALD_V2_2_5,
            "recharged-emerald", itemLayout = ItemLayout.RECHARGED),
        "56c9777215f5be627f7c3099e68985aefc10f2b7" to Hack(Gen3SaveFormat.RECHARGED_EMERALD_V2_2_8, ::NATIVE_RECHARGED_EMERALD_V2_2_8,
            "recharged-emerald", itemLayout = ItemLayout.RECHARGED),
        "08b9c7903ae4c4e26d80ef945a90c004ae1e0ebb" to Hack(Gen3SaveFormat.RECHARGED_EMERALD_REBALANCED,
            ::NATIVE_RECHARGED_EMERALD_REBALANCED_V2_2_8, "recharged-emerald", itemLayout = ItemLayout.RECHARGED),
        // CFRU hacks.
        "b4776b82a4c7915d0fadeaa27e013523f99dfd94" to Hack(Gen3SaveFormat.UNBOUND, ::NATIVE_UNBOUND_WITH_DEX, "unbound",
            cfru = CFRU_UNBOUND),
        "0ce2a880aa097f1dce4e1db8ee513d0e82d15859" to Hack(Gen3SaveFormat.UNBOUND, ::NATIVE_UNBOUND_FR, "unbound",
            cfru = CFRU_UNBOUND_FR),
        "8114e0f81eb3581f699c74a5891c7b75a130269d" to Hack(Gen3SaveFormat.UNBOUND, ::NATIVE_UNBOUND_IT, "unbound",
            cfru = CFRU_UNBOUND),
        "e7573638cd25aa455b933090775de42338a0dcd7" to Hack(Gen3SaveFormat.UNBOUND, ::NATIVE_UNBOUND_ES, "unbound",
            cfru = CFRU_UNBOUND_ES),
        // Hacks with fixed ROM tables.
        "d5b1e77975fcda831e0e9a7b527906bf3f40ecd0" to Hack(Gen3SaveFormat.GAIA, ::NATIVE_GAIA_V3_2, "gaia",
            romTables = Gen3RomTables("gaia", 145543168L, 137092464L, 137367296L, 138782116L, 145315180L,
                145121280L, 160678352L, 0L, 721, 935, 138260520L, 141842512L, 143678464L, 143654912L,
                ItemLayout.FIRERED, 16, 721, true)),
        "62bb900925118796fb963b7df92d02cb548c404e" to Hack(Gen3SaveFormat.LETS_GO, ::NATIVE_LETS_GO_PIKACHU, "lets-go",
            romTables = LETS_GO_TABLES),
        "11f6ee3890a0aaeb95903471ec73413c846e86fc" to Hack(Gen3SaveFormat.LETS_GO, ::NATIVE_LETS_GO_PIKACHU, "lets-go",
            romTables = LETS_GO_TABLES),
        "4a41d539cbf6108cfe3344db5ba997fc5660d77d" to Hack(Gen3SaveFormat.LETS_GO, ::NATIVE_LETS_GO_EEVEE, "lets-go",
            romTables = LETS_GO_TABLES),
        "5b6146adec1a30f88c565e8f555ab7a578825598" to Hack(Gen3SaveFormat.LETS_GO, ::NATIVE_LETS_GO_EEVEE, "lets-go",
            romTables = LETS_GO_TABLES),
        "00e70c0384a5f1698588034201fd5b849d3542e2" to Hack(Gen3SaveFormat.AMETHYST, ::NATIVE_AMETHYST, "amethyst",
            cfru = CFRU_AMETHYST_V1_3_0), // v1.3.0
        "91291aade04b4b111cd03ae7b6e2ff460e1edd8a" to Hack(Gen3SaveFormat.AMETHYST, ::NATIVE_AMETHYST_V1_4_1, "amethyst",
            cfru = CFRU_AMETHYST_V1_4_1), // v1.4.1
        "b43db8fec159324f8eef63d779a19d618d30d3c1" to Hack(Gen3SaveFormat.AMETHYST, ::NATIVE_AMETHYST_V1_4_3, "amethyst",
            cfru = CFRU_AMETHYST_V1_4_3), // v1.4.3
        "25f8840ecb58e584edf18ffde35f845e94f3f17c" to Hack(Gen3SaveFormat.GS_CHRONICLES, ::NATIVE_GS_CHRONICLES,
            "gs-chronicles", cfru = CFRU_GS_CHRONICLES),
        "afe4c8e0f9c7186860fcea5f25d8318f5d7929b9" to Hack(Gen3SaveFormat.SWORD_SHIELD, ::NATIVE_SWORD_SHIELD, "sword-shield",
            cfru = CFRU_SWORD_SHIELD),
        "daa2f89934d2c0447d5271dabeba86bfba04e1fd" to Hack(Gen3SaveFormat.SWORD_SHIELD, ::NATIVE_SWORD_SHIELD, "sword-shield",
            cfru = CFRU_SWORD_SHIELD),
        "4858cc3d7b335bb5eed553861d7a4a17bad9ce2c" to Hack(Gen3SaveFormat.SWORD_SHIELD, ::NATIVE_SWORD_SHIELD, "sword-shield",
            cfru = CFRU_SWORD_SHIELD),
        "932323d1fa3732d8673d1319fa86ed4df41087b9" to Hack(Gen3SaveFormat.SWORD_SHIELD, ::NATIVE_SWORD_SHIELD, "sword-shield",
            cfru = CFRU_SWORD_SHIELD),
        "964f951a0fdaf209e4ea1344883ef0d557bb3a80" to Hack(Gen3SaveFormat.RADICAL_RED, ::NATIVE_RADICAL_RED_V4_1, "radical-red",
            cfru = CFRU_RADICAL_RED),
    ) }

    // Retail-sized hack ROMs that must not be opened with the retail format.
    private val NOT_RETAIL_SAVES: Set<String> = setOf(
        "be5033598e91d0e80fa93e551406f02a7876d7c2",
        "ac30d1ed80e75104a3fb92f71e2b9a51c26e80c8",
        "7d9fae6cf31c07bc7fa5cf7afe137ad5385cefb1",
        "ed60654d7525ba005bfc8f799bf0ecba2ef08a2e",
        FIRERED_LEAFGREEN_PLUS_V1_5_1_SHA1,
    )

    // SHA-1 per file key, since hashing a whole ROM is costly.
    private val shaCacheLock = Any()
    /**
     * getOrPut treats a stored null as absent, so a ROM whose hash comes back null is hashed again
     * on every call instead of being served from here.
     */
    private val shaCache = HashMap<String, String?>()

    // A hack's rules, filled the first time the hack's ROM is read and reused from then on.
    private val hackRulesLock = Any()
    /**
     * Keyed by ROM SHA-1, not file key, so the same hack ROM under another path reuses its rules.
     */
    private val hackRules = HashMap<String, Gen3Rules>()

    // Rules followed in place off a retail-coded ROM whose SHA-1 isn't a retail one, per file key.
    private val inPlaceLock = Any()
    /**
     * Keyed by file key. An entry is added only after following succeeds.
     */
    private val inPlace = HashMap<String, Gen3Rules>()

    /**
     * The icon tables a known hack ships, or null otherwise. Only returned when
     * `IconTables.monPresent` is set.
     */
    fun hackIconTables(sha1: String?): IconTables? = sha1?.let { hacks[it] }?.config()?.iconTables
        ?.takeIf { it.monPresent }

    /**
     * The save format for the loaded ROM, or null when its saves can't be handled. Hack-sized Emerald /
     * Fire Red / Ultra Violet dumps are recognised by their SHA-1, cached per [key].
     */
    fun formatFor(rom: RomIdentityReader, key: String? = null, size: () -> Long): Gen3SaveFormat? {
        // Game Boy ROMs never have a Gen 3 save.
        if (rom.isGameBoy()) return null
        val romBytes = size()
        // Nothing above 32 MiB is a GBA ROM.
        if (romBytes > 33_554_432L) return null
        val code = rom.gameCode()
        // Only Emerald, Fire Red and Ultra Violet codes are hashed. A ROM of exactly 16 MiB with
        // one of these codes, no known hack SHA and no entry in NOT_RETAIL_SAVES falls through to
        // the retail format.
        if (romBytes >= MAX_ROM_SIZE && (code == "BPEE" || code == "BPRE" || code == "PUVV")) {
            val sha1 = if (key == null) rom.sha1() else {
                // rom.sha1() runs inside the lock, so other callers wait while one ROM is hashed.
                synchronized(shaCacheLock) { shaCache.getOrPut(key) { rom.sha1() } }
            }
            if (sha1 != null) {
                val hack = hacks[sha1]
                // A known hack is never handed the retail format. It gets its own format only when
                // hack support is on and its rules load, and the rules are installed before the
                // format is returned.
                if (hack != null) return if (SaveEditorHacks.enabled && loadRules(hack, rom, sha1)) hack.format else null
            }
            // A larger dump, or a known non-retail one, without a known hack SHA stays closed.
            if (romBytes > MAX_ROM_SIZE || sha1 in NOT_RETAIL_SAVES) return null
        }
        // Catches oversized ROMs whose game code skipped the hash check above.
        if (romBytes > MAX_ROM_SIZE) return null
        return Gen3SaveFormat.forGameCode(code)
    }

    /**
     * The four SoulGold builds share this shape and differ only in the two addresses passed in.
     */
    private fun soulGoldTables(cfg: NativeConfig, moves: Long, tmList: Long): ExpansionTables? =
        expansionTables(cfg, "soulgold", moves, 72,
            mapOf(0 to BagPocket.ITEMS, 1 to BagPocket.MEDICINE, 2 to BagPocket.HELD, 3 to BagPocket.BALLS,
                  4 to BagPocket.TMHM, 5 to BagPocket.MEGA, 6 to BagPocket.BERRIES, 7 to BagPocket.KEY),
            tmList to 100, 51, megaPocket = true)

    /** Reads the hack's rules once and installs them for its format; false when they can't be read. */
    private fun loadRules(hack: Hack, rom: RomIdentityReader, sha1: String): Boolean {
        // The check and the store are separate locked steps with the ROM read between them. Two
        // callers can both read the same hack; the later store replaces the earlier one.
        if (synchronized(hackRulesLock) { hackRules.containsKey(sha1) }) return true
        val rules = readRules(hack, rom) ?: return false
        synchronized(hackRulesLock) { hackRules[sha1] = rules }
        // Several SHAs share one format (four SoulGold builds, two Orange Islands dumps), so the
        // format's installed rules come from whichever ROM loaded first. The per-SHA rules stay in
        // hackRules, and rulesFor prefers those.
        if (!Gen3Rules.isInstalled(hack.format)) Gen3Rules.install(hack.format, rules)
        return true
    }

    private fun readRules(hack: Hack, rom: RomIdentityReader): Gen3Rules? {
        // Any exception while reading becomes null. loadRules then reports false, and formatFor
        // returns null for the ROM.
        return runCatching {
            val bytes = rom.readAll() ?: return null
            // Only the first table source set on a Hack is used: CFRU first, then fixed ROM
            // tables, then expansion. Only if none is set are the tables learnt and followed in
            // place.
            hack.cfru?.let { cfru -> return RomBytes.compact(bytes) { CfruGen3Rules(it, cfru) } }
            hack.romTables?.let { romTables -> return RomBytes.compact(bytes) { RomGen3Rules(it, romTables) } }
            hack.expansion?.let { expansion ->
                val tables = expansion(hack.config()) ?: return null
                return RomBytes.compact(bytes) { ExpansionGen3Rules(it, tables) }
            }
            // The item layout is passed only when the hack sets one, so gen3RomTables' own default
            // applies otherwise.
            val learnt = (if (hack.itemLayout != null) gen3RomTables(hack.config(), hack.family, hack.inPlace, hack.itemLayout)
                else gen3RomTables(hack.config(), hack.family, hack.inPlace)) ?: return null
            // With an in-place base, the learnt tables are only a starting point traced through
            // the ROM bytes. If that trace fails, there are no rules at all.
            val tables = hack.inPlace?.let { it.follow(bytes, learnt) ?: return null } ?: learnt
            RomBytes.compact(bytes) { RomGen3Rules(it, tables) }
        }.getOrNull()
    }

    /**
     * The offset rules for a save of [format] on this ROM: a loaded hack's rules, rules followed in
     * place off a retail-coded ROM that isn't a retail dump, or the format's own.
     */
    fun rulesFor(rom: RomIdentityReader, format: Gen3SaveFormat, key: String? = null): Gen3Rules {
        // A hack format uses the rules that loadRules stored for this ROM's SHA. If none were
        // stored, it falls back to the format's own rules.
        if (!format.retail) {
            val sha1 = if (key == null) rom.sha1() else {
                synchronized(shaCacheLock) { shaCache.getOrPut(key) { rom.sha1() } }
            }
            sha1?.let { h -> synchronized(hackRulesLock) { hackRules[h] } }?.let { return it }
            return format.rules
        }
        // Only Emerald and Fire Red are followed in place. A Fire Red revision other than 1 is
        // treated as revision 0, and other retail codes keep the format's rules.
        val variant = when (rom.gameCode()) {
            "BPEE" -> InPlaceBase.EMERALD
            "BPRE" -> if (rom.revision() == 1) InPlaceBase.FIRERED_REV1 else InPlaceBase.FIRERED_REV0
            else -> return format.rules
        }
        // The per-key cache is only consulted and filled when a key is given. Without one, every
        // call hashes and reads the ROM again.
        key?.let { synchronized(inPlaceLock) { inPlace[it] } }?.let { return it }
        val sha1 = if (key == null) rom.sha1() else {
            synchronized(shaCacheLock) { shaCache.getOrPut(key) { rom.sha1() } }
        }
        // A retail dump keeps the built-in rules; only one that misses the retail SHA is followed.
        if (sha1 == null || GameTitleCatalog.isRetail(sha1)) return format.rules
        // Any failure, including the early returns inside the block and a build config whose
        // values are not known, falls back to the built-in rules without caching them, so a later
        // call tries again.
        return runCatching {
            val config = when (variant) {
                InPlaceBase.EMERALD -> NATIVE_EMERALD_RETAIL
                InPlaceBase.FIRERED_REV1 -> NATIVE_FIRERED_REV1
                else -> NATIVE_FIRERED_REV0_RETAIL
            }
            val bytes = rom.readAll() ?: return format.rules
            val learnt = gen3RomTables(config, "retail", variant) ?: return format.rules
            val tables = variant.follow(bytes, learnt) ?: return format.rules
            RomBytes.compact(bytes) { RomGen3Rules(it, tables) }
        }.getOrNull()?.also { rules ->
            key?.let { synchronized(inPlaceLock) { inPlace[it] = rules } }
        } ?: format.rules
    }

    /** Reads and parses the save at [path], refusing one that doesn't match [format]. */
    fun open(
        path: Path,
        format: Gen3SaveFormat,
        rules: Gen3Rules = format.rules,
    ): Result {
        if (!path.isFile) return Result.Failed(tr("No save yet - save once in the game first."))
        // Any read exception is reported as an unreadable save rather than thrown.
        val bytes = runCatching { path.readBytes() }.getOrNull()
            ?: return Result.Failed(tr("Can't read the save {0}", path.toString()))
        // Callers pass rulesFor's result here. The default is the format's built-in rules.
        return when (val parsed = Gen3SaveFile.parse(bytes, format, rules)) {
            is Gen3SaveFile.Parsed.Ok -> {
                // A save that parses but fails the sanity check is refused, so data from another
                // game is not read as this format.
                val mismatch = Gen3SaveData(parsed.save).mismatch()
                if (mismatch != null) Result.Failed(
                    tr("This save doesn't look like a {0} save ({1}), so it's left alone.", format.label, mismatch))
                else Result.Ready(bytes, parsed.save)
            }
            is Gen3SaveFile.Parsed.Failed -> Result.Failed(parsed.reason)
        }
    }
}
