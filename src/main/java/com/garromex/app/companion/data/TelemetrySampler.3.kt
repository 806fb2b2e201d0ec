package com.garromex.app.companion.data

import com.garromex.app.companion.kits.GameKit
import com.garromex.app.companion.kits.GameKitRegistry
import com.garromex.app.companion.kits.KitEngine
import kotlinx.coroutines.channels.Channel
import kotlin.time.TimeSource

class TelemetrySampler {

    private var kind: GameKind? = null
    private var baseCfg: NativeConfig? = null
    private var romSha1: String? = null
    private var blocked: BlockedGame? = null

    private var kitText: HackText? = null      // text read from the active kit ROM
    private var mappedText: HackText? = null   // auto-read expansion text
    private var randomizedText: HackText? = null
    private var randomizedRom: RandomizedRetailRom? = null
    /** The kit whose config is in force; null when no kit matched. */
    private var kitInUse: GameKit? = null
    private var fireRedEngine = false
    private var ramVerified = false
    @Volatile var retailRom = false
        private set
    private var retailEngine: RetailEngine.Proof? = null
    private var itemTextChosen = false
    private var moveSplitChosen = false

    private var unsupportedHackLabel: String? = null   // player-facing name of a recognised but unsupported hack
    private var dsOrigin   = false
    private var dsGameCode = ""

    /** Best-effort state for an unsupported hack. */
    private var beCode: String? = null; private var beSize = 0L
    private var beLabel: String? = null; private var beRev = 0
    private var beSha1: String? = null; private var beMatch: BestEffort.Match? = null
    private var beDeclined = false; private var beGuess = false
    private var beVerified = false
    /** Which store body the best-effort match was loaded from. */
    private var beSource: BestEffortStore.Source? = null
    private var beSamples = 0

    /** Expansion auto-read: globals and text resolved from the ROM itself. */
    private class AutoGame(val rom: ExpansionAuto.Rom, var cfg: NativeConfig, val text: HackText)
    private var auto: AutoGame? = null
    private var autoOn = false
    private var autoBattle = false   // a battle has been seen under the settled config
    private var autoKeyed = false    // the encryption key has been settled
    private var autoTries = 0
    private var autoBad   = 0        // consecutive ticks with an unreadable live party

    private val answers = Channel<PickAnswer>(Channel.UNLIMITED)

    private sealed interface PickAnswer {
        object Keep : PickAnswer
        object None : PickAnswer
        class Pick(val id: String) : PickAnswer
        object Seen : PickAnswer
    }

    private val unboundCfg: NativeConfig get() = shinyMarked(NATIVE_UNBOUND_WITH_DEX)

    /** Stamps the hack's shiny-odds marker onto a config that has none yet. */
    private fun shinyMarked(c: NativeConfig): NativeConfig {
        // No marker is known unless this ROM's SHA-1 is listed; the config then comes back
        // unchanged.
        val b = ShinyOdds.HACK_SHINY_BELOW[romSha1] ?: return c
        // A shinyBelow already set by the config wins over the per-hack marker.
        return if (c.shinyBelow == 0) c.copy(shinyBelow = b) else c
    }

    private fun readRom(m: MemoryReader, size: Int): ByteArray {   // read in 64 KiB chunks
        val rom = ByteArray(size); var off = 0
        while (off < size) {
            // Reads go in 0x10000-byte pieces: a 0x2A000-byte ROM takes 0x10000, 0x10000, then
            // 0xA000.
            val n = minOf(0x10000, size - off)
            m.readCoreMemory(0x0800_0000L + off, n).copyInto(rom, off); off += n
        }
        return rom
    }

    /**
     * This also caches the hash in romSha1, so later callers can reuse it instead of rehashing.
     */
    private fun romHash(m: MemoryReader, size: Long): String =
        sha1HexChunked(m, 0x0800_0000L, size).also { romSha1 = it }

    private val dsLanguage: Char?
        get() = if (dsOrigin) 'E' else dsGameCode.getOrNull(3)

    /** Player picked a game. */
    fun pickGame(id: String) { answers.trySend(PickAnswer.Pick(id)) }
    /** Player picked none of the offered games. */
    fun pickNone() { answers.trySend(PickAnswer.None) }
    /** Player keeps the current game. */
    fun keepGame() { answers.trySend(PickAnswer.Keep) }
    /** Player has seen the best-effort notice. */
    fun bestEffortSeen() { answers.trySend(PickAnswer.Seen) }

    /** Sets up the best-effort path for a ROM whose hack isn't supported. */
    private fun unsupportedRom(m: MemoryReader, code: String, size: Long, sha1: String?, label: String?) {
        unsupportedHackLabel = label
        if (!BestEffort.canTry(code)) return

        beCode = code; beSize = size; beLabel = label

        // ROM header software version byte
        beRev = runCatching {
            // This is masked to 0..255; a failed read gives revision 0.
            m.readCoreMemory(0x0800_00BCL, 1)[0].toInt() and 0xFF
        }.getOrDefault(0)
        // A failed hash leaves beSha1 null, so the store lookups below find nothing.
        beSha1 = sha1 ?: runCatching { sha1HexChunked(m, 0x0800_0000L, size) }.getOrNull()

        beDeclined = BestEffortStore.declined(beSha1)
        // A stored match resolves at once from the saved body.
        BestEffortStore.load(beSha1)?.let { stored ->
            BestEffortStore.matchOf(stored)?.let { useBestEffort(it) }
            // The source and verified flag come from the stored body even when matchOf yields no
            // match.
            beSource = stored.source; beVerified = stored.verified
            // Only an unverified automatic match counts as a guess.
            beGuess = stored.source == BestEffortStore.Source.AUTO && !stored.verified
        }
        beSamples = 5

        // Only when nothing stored resolved the ROM.
        if (beMatch == null) findExpansionAuto(m, size)
    }

    /** Back to no expansion assumption. */
    private fun leaveExpansionAuto() {
        if (!autoOn) return
        autoOn = false
        mappedText = null
    }

    private fun checkExpansionAuto(t: Telemetry) {
        val a = auto ?: return
        val live = t.party.take(t.partyCount)
        val sane = t.partyCount <= 6 && live.size >= t.partyCount &&
            live.all { it.species in 1..a.rom.speciesCount && it.level in 1..100 && it.maxHp in 1..999 && it.hp <= it.maxHp }
        if (sane) { autoBad = 0; return }
        // Any sane tick resets the count, so only five bad ticks in a row abandon auto-read.
        if (++autoBad < 5) return              // give up only after five unreadable ticks in a row
        Logs.i("expansion auto: the party doesn't read (${t.partyCount} Pokémon), left to best effort")
        leaveExpansionAuto(); auto = null
        // The fallback kind follows the ROM's code family, since no kit or auto config is left.
        kind = if (BestEffort.isFireRedFamily(beCode)) GameKind.FIRERED else GameKind.EMERALD
        setNativeCfg(null)
        unsupportedHackLabel = beLabel
        itemTextChosen = false
        resetNativeBagCache()
    }

    private fun findExpansionAuto(m: MemoryReader, size: Long) {
        val t0 = TimeSource.Monotonic.markNow()
        val rom = ExpansionAuto.describe(m, size) ?: run {
            Logs.i("expansion auto: not read (${ExpansionAuto.why})")
            return
        }
        val sites = runCatching {
            EngineSites.find(size) { off, n ->
                m.readCoreMemory(0x0800_0000L + off.toInt(), n.toInt())
            }.mapValues { it.value.address }
        }.getOrDefault(emptyMap())
        val cfg = ExpansionAuto.config(rom, sites)
        val text = runCatching { rom.text.read(m) }.getOrNull()
        Logs.i("expansion auto: $rom, ${sites.size} globals, ${cfg?.let { "read" } ?: "a global missing"} in ${t0.elapsedNow().inWholeMilliseconds} ms")
        // Auto-read is adopted only when both the config and the text were read; otherwise auto
        // stays null.
        if (cfg != null && text != null) {
            auto = AutoGame(rom, cfg, text)
            useExpansionAuto()
        }
    }

    private fun useExpansionAuto() {
        val a = auto ?: return
        kind = GameKind.EXPANSION
        setNativeCfg(a.cfg)
        baseCfg = null
        mappedText = a.text
        unsupportedHackLabel = null
        autoOn = true
        itemTextChosen = false
        resetNativeBagCache()
    }

    /** Refines the auto-read config until the key is settled and a battle has
     *  been seen; after 60 unkeyed tries only every 20th tick settles. */
    private fun settleExpansionAuto(m: MemoryReader) {
        val a = auto?.takeUnless { !autoOn || (autoKeyed && autoBattle) } ?: return
        // The counter only advances while unkeyed. Tries 1..60 all settle, then only 80, 100, 120
        // and so on.
        if (!autoKeyed && ++autoTries > 60 && autoTries % 20 != 0) return
        val s = runCatching { ExpansionAuto.settle(m, a.rom, a.cfg) }.getOrNull() ?: return
        // The proofs are ORed, so a tick that misses the key or battle never clears one already
        // seen.
        autoKeyed = autoKeyed || s.keyed; autoBattle = autoBattle || s.battleSeen   // proof accretes
        // The config is pushed and the bag cache reset only when settling changed something.
        if (s.cfg != a.cfg) {
            Logs.i("expansion auto: key +${s.cfg.encryptionKeyOff.toString(16)}, ${s.cfg.bagPocketCount} pockets, battle record ${s.cfg.battleMonLayout.size.toString(16)}")
            a.cfg = s.cfg; setNativeCfg(s.cfg); resetNativeBagCache()
        }
    }

    /** Switches to a matching game kit for a GBA ROM, clearing every other hack
     *  signal; false when no kit with a config matches. */
    private fun useKit(m: MemoryReader): Boolean {
        val reg = GameKitRegistry
        // Only platform 0 qualifies; if the query fails it yields -1 and no kit is used.
        if (runCatching { EmulatorCore.current.platform() }.getOrDefault(-1) != 0) return false
        val code = runCatching { EmulatorCore.current.romCode() }.getOrNull() ?: ""
        val size = runCatching { EmulatorCore.current.romSize() }.getOrDefault(0L)
        if (!reg.mayMatch(size, code)) return false
        // A cached hash is reused; otherwise romHash computes it and stores it in romSha1.
        val sha1 = romSha1 ?: runCatching { romHash(m, size) }.getOrNull()
        // A matching kit without a config counts as no match.
        val kit = reg.forRom(sha1, reg.romCrc, size, code)?.takeIf { it.config != null } ?: return false
        blocked = null; unsupportedHackLabel = null
        beCode = null; beMatch = null; beSha1 = null
        leaveExpansionAuto(); auto = null
        kind = kit.kind
        fireRedEngine = kit.game.engine == KitEngine.FIRERED
        // The takeIf above guarantees config is non-null here.
        setNativeCfg(kit.config!!)
        baseCfg  = kit.baseKey?.let { kitBaseConfig(it) }
        ramVerified = false; retailRom = false; retailEngine = null
        randomizedRom = null; randomizedText = null; mappedText = null
        kitInUse = kit
        val names = kit.names
        // If reading the kit's names fails, kitText is left null rather than aborting the switch.
        kitText = if (names == null) null else runCatching { KitText.read(m, names) }.getOrNull()
        reg.setActive(kit)
        itemTextChosen = false; moveSplitChosen = false
        resetNativeBagCache()
        return true
    }
}
