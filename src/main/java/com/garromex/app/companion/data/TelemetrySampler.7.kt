package com.garromex.app.companion.data

import com.garromex.app.companion.kits.GameKit
import com.garromex.app.companion.kits.GameKitRegistry

/**
 * Identifies the loaded game and its engine.
 */
class TelemetrySampler {

    private var beMatch: BestEffort.Match? = null

    private var kind: GameKind? = null
    private var retailEngine: RetailEngine.Proof? = null
    private var gen4Cfg: Gen4Config? = null
    private var gen5Cfg: Gen5Config? = null
    private var nativeCfg: NativeConfig? = null
    private var randomizedRom: RandomizedRetailRom? = null
    private var unsupportedHackLabel: String? = null

    private var dsBoundless: Boolean = false
    private var dsDiamondPearl: Boolean = false
    private var dsHeartfelt: Boolean = false
    private var dsOrigin: Boolean = false
    private var dsRedux: Boolean = false
    private var dsRenegade: Boolean = false
    private var dsSacredGold: Boolean = false

    private fun randomizedDump(reader: MemoryReader, code: String, size: Long): Boolean {
        // An unreadable header byte leaves region null, and the match still runs.
        val region = runCatching { reader.readCoreMemory(0x08000000L + 0xBC, 1)[0].toInt() and 0xFF }
            .getOrNull()
        randomizedRom = runCatching {
            RandomizedRetail.match(code, region, size) { addr, n ->
                reader.readCoreMemory(0x08000000L + addr, n)
            }
        }.getOrNull()?.also {
            Logs.i("$code: retail randomized by Universal Pokemon Randomizer (retail ${it.retailSha1})")
        }
        // A failed or thrown match stores null, so an earlier randomized result never carries
        // over.
        return randomizedRom != null
    }

    /**
     * A retail dump whose bytes differ from the reference (save code patched into the dump or
     * the end trimmed off), matched against the known retail dumps.
     */
    private fun retailDump(reader: MemoryReader, code: String, size: Long): Boolean {
        val region = runCatching { reader.readCoreMemory(0x08000000L + 0xBC, 1)[0].toInt() and 0xFF }
            .getOrNull()
        val retailDump = runCatching {
            RetailDumps.match(code, region, size) { addr, n ->
                reader.readCoreMemory(0x08000000L + addr, n)
            }
        }.getOrNull()
        retailDump?.let {
            Logs.i("$code: a retail dump with its save code patched / end trimmed (retail $it)")
        }
        return retailDump != null
    }

    /**
     * Drops the baked Pokédex and guide tables when the running ROM's own tables don't match them.
     */
    private fun withCheckedTables(reader: MemoryReader, cfg: NativeConfig): NativeConfig {
        var c = cfg
        // The let gives null when the ROM's Pokédex matches, so a non-null value here means a
        // mismatch and the baked table is dropped.
        val pokedex = c.pokedex?.let { if (pokedexMatchesRom(reader, it)) null else it }
        if (pokedex != null) c = c.copy(pokedex = null)
        // The third argument tells the check whether the ROM is unrandomized. Clearing the tables
        // also zeroes guideTablesAddr so no stale address remains.
        val guideTables = c.guideTables?.let { if (guideTablesMatchRom(reader, it, randomizedRom == null)) null else it }
        if (guideTables != null) c = c.copy(guideTables = null, guideTablesAddr = 0L)
        return c
    }

    // The native engine's gMain address and in-battle offset, or null when no gMain is known.
    fun getKnownGMain(): Pair<Long, Long>? =
        (if (kind == GameKind.UNBOUND) NATIVE_UNBOUND else nativeCfg)
            ?.takeIf { it.gMain != 0L }?.let { it.gMain to it.inBattleOff }

    // The proven retail engine build, only while a best-effort match on FireRed or Emerald is active.
    private val retailEngineBuild: RetailEngineBuild?
        get() = retailEngine?.build?.takeIf {
            // The build is exposed only while a best-effort match is active on FireRed or Emerald.
            // For any other kind it reads as null even when a proof is stored.
            beMatch != null && (kind == GameKind.FIRERED || kind == GameKind.EMERALD)
        }
    private var kitInUse: GameKit? = null

    /**
     * The loaded Nintendo DS cart's game code and header revision.
     */
    private var dsGameCode: String? = null
    private var dsRevision: Int = 0

    /**
     * Checks the ROM against the known retail engine builds and keeps the proof only when its RAM
     * layout is proven.
     */
    private fun proveRetailEngine(reader: MemoryReader, code: String) {
        // Header byte 0xBC is taken as the region. If it can't be read, no check runs and any
        // earlier proof stays in place.
        val region = runCatching { reader.readCoreMemory(0x08000000L + 0xBC, 1)[0].toInt() and 0xFF }
            .getOrNull() ?: return
        val proof = runCatching {
            RetailEngine.check(code, region) { addr, n -> reader.readCoreMemory(0x08000000L + addr, n) }
        }.getOrNull() ?: return
        // At most the first four entries of why are logged.
        Logs.i("retail engine: ${proof.build.id} ${if (proof.ramProven) "proven (EXPAND row ${if (proof.wideRow != null) "rebuilt" else "not proven"})" else "not proven: ${proof.why.take(4)}"}")
        // Only a proof with a proven RAM layout is kept. Otherwise any earlier proof is cleared as
        // well.
        retailEngine = if (proof.ramProven) proof else null
    }

    private fun detectDs() {
        val code = runCatching { EmulatorCore.current.romCode() }.getOrNull().orEmpty()
        // A thrown read and an empty read both give -1 for the revision. Such a revision satisfies
        // none of the revision-0 checks below.
        val revision = runCatching { reader0x1E() }.getOrDefault(-1)
        dsGameCode = code
        dsRevision = revision
        // Origin HeartGold, identified by its ROM bytes.
        dsOrigin = code == "IPKJ" && OriginHeartGold.matches { off, len ->
            EmulatorCore.current.readBytes(0x08000000L + off, len)
        }
        dsDiamondPearl = code == "ADAE" || code == "APAE"
        // Renegade Platinum, identified by its ROM bytes.
        dsRenegade = code == "CPUE" && RenegadePlatinum.matches { off, len ->
            EmulatorCore.current.readBytes(0x08000000L + off, len)
        }
        // Heartfelt Gold, identified by its ROM bytes.
        dsHeartfelt = code == "IPKE" && HeartfeltGold.matches { off, len ->
            EmulatorCore.current.readBytes(0x08000000L + off, len)
        }
        // Sacred Gold, on a HeartGold or SoulSilver base.
        dsSacredGold = (code == "IPKE" || code == "IPGE") && SacredGold.matches { off, len ->
            EmulatorCore.current.readBytes(0x08000000L + off, len)
        }
        // Black 2 / White 2 Redux, identified by its ROM bytes.
        dsRedux = (code == "IREO" || code == "IRDO") && Black2Redux.matches { off, len ->
            EmulatorCore.current.readBytes(0x08000000L + off, len)
        }
        // Boundless Black 2: the recognized build, read from the ROM's own bytes.
        val boundlessBuild = if (code == "IMWE") BoundlessBlack2.buildOf { off, len ->
            EmulatorCore.current.readBytes(0x08000000L + off, len)
        } else null
        dsBoundless = boundlessBuild != null
        // This is written on every detection, null included, so a build from an earlier cart can't
        // linger.
        BoundlessBlack2.build = boundlessBuild
        // Order matters because the first match wins. Boundless, the PMD carts and Origin come
        // before the bundled ports. Ports come before the baked configs, a loaded kit comes after
        // them, and FireRed is the fallback.
        when {
            dsBoundless -> {
                kind = GameKind.BLACK2
                gen5Cfg = gen5BoundlessConfig(boundlessBuild)
            }
            // The PMD branches need revision 0 and PmdRed.enabled. Otherwise they fall through to
            // the later checks.
            code == "C2SE" && revision == 0 && PmdRed.enabled ->
                kind = GameKind.PMD_SKY
            code in PmdTd.CODES && revision == 0 && PmdRed.enabled -> {
                // YFTE and YFTP are Time. Every other code in PmdTd.CODES is Darkness.
                kind = if (code == "YFTE" || code == "YFTP") GameKind.PMD_TIME else GameKind.PMD_DARKNESS
                PmdTd.europe = code == "YFTP" || code == "YFYP"
            }
            dsOrigin -> { kind = GameKind.HEARTGOLD; gen4Cfg = GEN4_ORIGIN_HEARTGOLD }
            // Bundled ports lead the baked configs below.
            ndsSupported(code, revision) && DsPorts.of(code, revision) != null -> {
                // The condition above already found a port, so the !! cannot fail here.
                val port = DsPorts.of(code, revision)!!
                kind = port.kind
                gen4Cfg = DsPorts.gen4Config(port)
                gen5Cfg = DsPorts.gen5Config(port)
            }
            // Baked configs for the supported retail carts.
            ndsSupported(code, revision) -> when (code) {
                "ADAE" -> { kind = GameKind.PLATINUM; gen4Cfg = GEN4_DIAMOND_US }
                "APAE" -> { kind = GameKind.PLATINUM; gen4Cfg = GEN4_PEARL_US }
                "IPKE" ->
                    if (dsHeartfelt) { kind = GameKind.HEARTGOLD; gen4Cfg = GEN4_HEARTFELT_GOLD }
                    else { kind = GameKind.HEARTGOLD; gen4Cfg = GEN4_HEARTGOLD_US }
                "IPGD" -> { kind = GameKind.SOULSILVER; gen4Cfg = GEN4_SOULSILVER_DE }
                "IPGF" -> { kind = GameKind.SOULSILVER; gen4Cfg = GEN4_SOULSILVER_FR }
                "IPGE" -> { kind = GameKind.SOULSILVER; gen4Cfg = GEN4_SOULSILVER_US }
                "IPKF" -> { kind = GameKind.HEARTGOLD; gen4Cfg = GEN4_HEARTGOLD_FR }
                "IPKD" -> { kind = GameKind.HEARTGOLD; gen4Cfg = GEN4_HEARTGOLD_DE }
                "CPUF" -> { kind = GameKind.PLATINUM; gen4Cfg = GEN4_PLATINUM_FR }
                "IRAO" -> { kind = GameKind.WHITE; gen5Cfg = GEN5_WHITE }
                "IRAF" -> { kind = GameKind.WHITE; gen5Cfg = GEN5_WHITE_FR }
                "IRBO" -> { kind = GameKind.BLACK; gen5Cfg = GEN5_BLACK }
                "IRBF" -> { kind = GameKind.BLACK; gen5Cfg = GEN5_BLACK_FR }
                "IRDO" -> {
                    kind = GameKind.WHITE2
                    gen5Cfg = if (dsRedux) GEN5_WHITE2_REDUX else GEN5_WHITE2
                }
                "IREO" -> {
                    kind = GameKind.BLACK2
                    gen5Cfg = if (dsRedux) GEN5_BLACK2_REDUX else GEN5_BLACK2
                }
                else -> {
                    // Every other supported code lands here as Platinum. Renegade gets its own
                    // config.
                    kind = GameKind.PLATINUM
                    gen4Cfg = if (dsRenegade) GEN4_RENEGADE_PLATINUM else GEN4_PLATINUM_US
                }
            }
            // A loaded game kit that ports this exact cart and revision.
            DsPorts.kit != null && DsPorts.kit!!.code == code && DsPorts.kit!!.revision == revision -> {
                val kit = DsPorts.kit!!
                kind = kit.kind
                gen4Cfg = DsPorts.gen4Config(kit)
                gen5Cfg = DsPorts.gen5Config(kit)
                // kitInUse is set only in this branch.
                kitInUse = GameKitRegistry.active
            }
            // Unsupported DS game: fall back to FireRed and record why.
            else -> {
                kind = GameKind.FIRERED
                // A Boundless ROM that matches some build but not a recognized one gets its own
                // label. Every other code gets a generic message with the code and revision.
                unsupportedHackLabel = when {
                    code == "IMWE" && BoundlessBlack2.isAnyBuild { off, len ->
                        EmulatorCore.current.readBytes(0x08000000L + off, len)
                    } -> BoundlessBlack2.UNSUPPORTED_BUILD
                    else -> "DS game $code (rev $revision) isn't supported yet"
                }
            }
        }
    }

    /** Byte 0x1E of the cart header (the revision), or -1 when the read returns nothing. */
    private fun reader0x1E(): Int {
        val bytes = EmulatorCore.current.readBytes(0x08000000L + 0x1E, 1)
        // The mask turns the signed byte into 0..255, so byte -1 becomes 255.
        return bytes?.get(0)?.toInt()?.and(0xFF) ?: -1
    }
}
