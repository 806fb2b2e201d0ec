/*
 * Maps field actions (opening the PC, flying, using bag items, moving boxed mons and PC items,
 * swapping party slots, trade evolution and holding off wild encounters) onto the RAM and ROM
 * layout of each supported Game Boy build. GbField holds the shared contract and its defaults,
 * which answer FAILED, empty, true or null. Its wrappers report NOT_NOW for PC, box and bag
 * actions unless pcFree agrees. CrystalEngine serves Gen 2 builds by writing a (bank, address)
 * call into a WRAM queue, while Gen1 calls routines through gbCallAt or sets RAM flags directly.
 * codeMatches checks the live ROM against a build's signatures, and forGame picks the instance
 * from the game kind plus romLanguage, gen1Shin or activeGen2. After an action, taken tells
 * whether the game picked it up and, if not, undoes what was written.
 */
package com.garromex.app.companion.data

/** Game field for one supported Game Boy game + language. */
sealed class GbField {
    /** ROM fingerprints (address, hex bytes) that identify this game build. */
    protected abstract val signatures: List<Pair<Long, String>>

    /** Trade-evolution support, null when the game has none. */
    open val tradeEvo: GbTradeEvo? get() = null

    /** Does the live cart still carry this game + engine? */
    fun codeMatches(rom: (Long, Int) -> ByteArray?): Boolean = matches(signatures, rom)
    /**
     * Answers false when the build has no trade-evolution support; otherwise every trade signature
     * must match, using the same check as codeMatches.
     */
    fun tradeCodeMatches(rom: (Long, Int) -> ByteArray?): Boolean =
        tradeEvo?.let { matches(it.signatures, rom) } ?: false

    /** Trade-evolve the party mon in [slot] if it still has [key]. */
    open fun tradeEvolve(slot: Int, key: Long, g: GameCalls): TradeEvoResult = TradeEvoResult.FAILED
    /** Party mons that would evolve by trade, keyed by mon key; empty when unsupported. */
    open fun tradeTargets(g: GameCalls): Map<Long, Int> = emptyMap()

    /** Keeps wild encounters from starting. */
    abstract fun holdWild(g: GameCalls)

    /** Lets wild encounters start again; false when that can't be done right now. */
    open fun releaseWild(g: GameCalls): Boolean = true

    /** Whether the last field action was picked up by the game; otherwise cleans up after it. */
    open fun taken(g: GameCalls): Boolean = true

    /** Open the PC. */
    abstract fun openPc(g: GameCalls): ItemUseResult

    /** Fly destinations reachable right now. */
    abstract fun flyTargets(g: GameCalls): FlyTargets
    /** Fly to [mapsec]. */
    abstract fun fly(mapsec: Int, targets: FlyTargets, g: GameCalls): FlyResult

    // ── Engine surfaces — null/false where the game lacks them ──
    open val swapsParty: Boolean get() = false
    /**
     * When null, pcItemMove answers FAILED without consulting pcFree.
     */
    open val pcItems: GbPcItems? get() = null
    /**
     * When null, pcMove, pcMoveBetweenBoxes and pcChangeBox all answer FAILED before any free
     * check.
     */
    open val pcBox: GbBoxMoves? get() = null
    /**
     * When null, the base itemTargets and useItem answer FAILED; CrystalEngine overrides both and
     * goes to its item calls directly.
     */
    open val bagUse: GbBagUse? get() = null
    /**
     * The default answers FAILED for any slots; only engines that override it can swap, and
     * swapsParty tells callers whether to offer it.
     */
    open fun swapParty(g: GameCalls, a: Int, keyA: Long, b: Int, keyB: Long): PartySwapResult =
        PartySwapResult.FAILED
    /** Whether the cart still carries this game's party-switch code; true where it isn't checked. */
    open fun partySwapMatches(rom: (Long, Int) -> ByteArray?): Boolean = true
    /** A box↔box move/swap. */
    fun pcMove(g: GameCalls, move: (GbBoxMoves) -> BoxSwapResult): BoxSwapResult =
        pcBox?.let { if (!pcFree(g)) BoxSwapResult.NOT_NOW else move(it) }
            ?: BoxSwapResult.FAILED
    /** Move a mon from one box to another. */
    fun pcMoveBetweenBoxes(g: GameCalls, from: Int, slot: Int, key: Long, to: Int): BoxMoveResult =
        pcBox?.let { if (!pcFree(g)) BoxMoveResult.NOT_NOW else it.moveBetweenBoxes(g, from, slot, key, to) }
            ?: BoxMoveResult.FAILED
    /** Switch the current box. */
    fun pcChangeBox(g: GameCalls, to: Int): BoxChangeResult =
        pcBox?.let { if (!pcFree(g)) BoxChangeResult.NOT_NOW else it.changeBox(g, to) }
            ?: BoxChangeResult.FAILED
    /** A bag↔PC-item move. */
    fun pcItemMove(g: GameCalls, move: (GbPcItems) -> PcItemResult): PcItemResult =
        pcItems?.let { if (!pcFree(g)) PcItemResult.NOT_NOW else move(it) } ?: PcItemResult.FAILED
    /** Party mons the chosen item can be used on. */
    open fun itemTargets(g: GameCalls, itemId: Int): PartyTargets =
        bagUse?.let { if (!pcFree(g)) PartyTargets(ItemUseResult.NOT_NOW) else it.targets(g, itemId) }
            ?: PartyTargets(ItemUseResult.FAILED)
    /** Use [itemId], on [target] when one is given. */
    open fun useItem(g: GameCalls, itemId: Int, target: PartyTarget?, moveIndex: Int): ItemUseOutcome =
        bagUse?.let {
            // The base pcFree answers false, so each of these wrappers yields NOT_NOW in a
            // subclass that supplies a surface but does not override pcFree; both engines here
            // override it.
            if (!pcFree(g)) ItemUseOutcome(ItemUseResult.NOT_NOW)
            else it.use(g, itemId, target, moveIndex)
        } ?: ItemUseOutcome(ItemUseResult.FAILED)

    /** Whether the PC and bag may be used right now. */
    protected open fun pcFree(g: GameCalls): Boolean = false

    /**
     * Reads one byte and masks it to 0..255, so a stored 0xFF comes back as 255 rather than -1.
     */
    protected fun u8(g: GameCalls, addr: Long) = g.read(addr, 1)[0].toInt() and 0xFF
    /**
     * Each Int is cut to its low 8 bits by toByte, so put(g, a, 0x1FF) writes 0xFF. All values go
     * out in one write starting at addr, in argument order.
     */
    protected fun put(g: GameCalls, addr: Long, vararg v: Int) = g.write(addr, ByteArray(v.size) { v[it].toByte() })

    /**
     * Every pair must match, so an empty list matches any cart. Each hex string is parsed two
     * digits per byte (for example "010e030f" becomes 4 bytes) and compared with that many ROM
     * bytes read at the address. A null read counts as a mismatch.
     */
    private fun matches(sigs: List<Pair<Long, String>>, rom: (Long, Int) -> ByteArray?) =
        sigs.all { (addr, hex) ->
            val bytes = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            rom(addr, bytes.size)?.contentEquals(bytes) == true
        }

    /**
     * Holds the selection of a GbField instance for the running game.
     */
    companion object {
        const val TAKE_FRAMES = 24

        /**
         * The answer is read from the current values of romLanguage, gen1Shin and activeGen2 at
         * call time, so it follows whatever those hold then; any game kind or language not listed
         * gives null.
         */
        fun forGame(game: GameKind?): GbField? = when (game) {
            GameKind.YELLOW -> when (romLanguage) {
                'E' -> GB_FIELD_YELLOW
                'D' -> GB_FIELD_YELLOW_DE
                'F' -> GB_FIELD_YELLOW_FR
                'I' -> GB_FIELD_YELLOW_IT
                'S' -> GB_FIELD_YELLOW_ES
                else -> null
            }
            // When gen1Shin is true, Red and Blue get no field support, whatever the language.
            GameKind.RED, GameKind.BLUE -> when (gen1Shin) {
                true -> null
                // Only Italian tells Red from Blue. Both Italian instances share one signature set
                // but carry different box and item calls, so the game kind, not the ROM check,
                // decides which is used.
                false -> when (romLanguage) {
                    'E' -> GB_FIELD_RED_BLUE
                    'D' -> GB_FIELD_RED_BLUE_DE
                    'F' -> GB_FIELD_RED_BLUE_FR
                    'I' -> if (game == GameKind.BLUE) GB_FIELD_BLUE_IT else GB_FIELD_RED_IT
                    'S' -> GB_FIELD_RED_BLUE_ES
                    else -> null
                }
            }
            // These kinds map to one fixed instance each, with no language check.
            GameKind.PURE_RED, GameKind.PURE_BLUE -> GB_FIELD_PURE_RGB
            GameKind.BROWN -> GB_FIELD_BROWN
            GameKind.GREEN_JP -> GB_FIELD_GREEN_LANDAR
            GameKind.YELLOW_LEGACY -> GB_FIELD_YELLOW_LEGACY
            // Crystal builds are matched by identity (===) against the Gen2Config that activeGen2
            // holds, so an equal but separate config object would give null.
            GameKind.CRYSTAL -> when {
                activeGen2 === GEN2_CRYSTAL -> Crystal
                activeGen2 === GEN2_CRYSTAL_DE -> CrystalDe
                activeGen2 === GEN2_CRYSTAL_FR -> CrystalFr
                activeGen2 === GEN2_CRYSTAL_IT -> CrystalIt
                activeGen2 === GEN2_CRYSTAL_ES -> CrystalEs
                else -> null
            }
            // Crystal Legacy has one instance, chosen without looking at activeGen2.
            GameKind.CRYSTAL_LEGACY -> CrystalLegacy
            // Gold, like Crystal and Silver, is chosen by the identity of the active Gen2Config.
            GameKind.GOLD -> when {
                activeGen2 === GEN2_GOLD -> Gold
                activeGen2 === GEN2_GOLD_DE -> GoldDe
                activeGen2 === GEN2_GOLD_FR -> GoldFr
                activeGen2 === GEN2_GOLD_IT -> GoldIt
                activeGen2 === GEN2_GOLD_ES -> GoldEs
                else -> null
            }
            // Silver uses the same identity match.
            GameKind.SILVER -> when {
                activeGen2 === GEN2_SILVER -> Silver
                activeGen2 === GEN2_SILVER_DE -> SilverDe
                activeGen2 === GEN2_SILVER_FR -> SilverFr
                activeGen2 === GEN2_SILVER_IT -> SilverIt
                activeGen2 === GEN2_SILVER_ES -> SilverEs
                else -> null
            }
            else -> null
        }
    }

    /** Field calls for the Gen 2 engine: actions run as scripts queued in WRAM. */
    open class CrystalEngine(
        private val cfg: Gen2Config,
        private val QUEUE: Long,
        private val PC_SCRIPT: Int,
        private val FLY_SCRIPT: Int,
        private val SCRIPT_RUNNING: Long,
        private val MAP_EVENT_STATUS: Long,
        private val VISITED_SPAWNS: Long,
        private val JOHTO_BADGES: Long,
        private val ENVIRONMENT: Long,
        private val PARTY_MON1_MOVES: Long,
        private val COOLDOWN: Long,
        private val FLYPOINTS: Long,
        override val signatures: List<Pair<Long, String>>,
        private val DEFAULT_SPAWN: Long = wramx(1, 53249),
        private val PC_SCRIPT_BANK: Int = 47,
        private val KANTO_LANDMARK: Int = 47,
        val boxCalls: Gen2BoxCalls? = null,
        val itemCalls: Gen2ItemCalls? = null,
        private val STATUS_FLAGS2: Long? = null,
        private val LINK_MODE: Long? = null,
        override val tradeEvo: GbTradeEvo.Gen2? = null,
    ) : GbField() {
        /**
         * Battle mode and party count addresses come from the config; the other RAM addresses are
         * constructor arguments.
         */
        private val BATTLE_MODE = cfg.battleMode
        private val PARTY_COUNT = cfg.partyCount
        /**
         * The Fly script bank is the same for every build, while the PC script bank is a
         * constructor argument.
         */
        private val FLY_SCRIPT_BANK = 3
        /**
         * Stride between party mon structs, used for the move lists and for reading a mon's bytes
         * for its key.
         */
        private val PARTY_MON_SIZE = 48
        /**
         * Species value that flyer treats as an egg, which can never be the flyer.
         */
        private val EGG = 253
        /**
         * Number of leading flypoint entries that make up the Johto list; shownPoints keeps these
         * or drops them.
         */
        private val KANTO_FLYPOINT = 12
        /**
         * Spawn index whose visited bit, together with the current landmark, switches shownPoints
         * to the Kanto list.
         */
        private val SPAWN_INDIGO = 13

        /**
         * Built on first access and then reused; null when the build has no box calls.
         */
        override val pcBox: GbBoxMoves? by lazy { boxCalls?.let { Gen2BoxMoves(it, cfg) } }
        /**
         * Built lazily and cached; null when the build has no item calls.
         */
        override val bagUse: GbBagUse? by lazy { itemCalls?.let { Gen2BagUse(it, cfg) } }
        override val pcItems: GbPcItems? by lazy {
            // A negative numPcItems in the config means the build has no PC item list, so pcItems
            // stays null even when item calls exist.
            itemCalls?.takeIf { cfg.numPcItems >= 0L }?.let { Gen2PcItems(it, cfg) }
        }

        /**
         * The game counts as idle only when no script is running, no map event is pending, no
         * battle is on and the queue byte is clear. Bit 0x04 of STATUS_FLAGS2 must also be clear,
         * and the link mode byte zero, each checked only when the build supplies that address. A
         * set queue byte blocks any second call until the first is taken.
         */
        private fun free(g: GameCalls): Boolean =
            u8(g, SCRIPT_RUNNING) == 0 && u8(g, MAP_EVENT_STATUS) == 0 && u8(g, BATTLE_MODE) == 0
                && u8(g, QUEUE) == 0
                && (STATUS_FLAGS2 == null || u8(g, STATUS_FLAGS2) and 4 == 0)
                && (LINK_MODE == null || u8(g, LINK_MODE) == 0)

        /** Queues a script call (bank, address) for the game to run. */
        private fun queue(g: GameCalls, bank: Int, addr: Int) {
            // Pointer bytes go in first, low byte before high, after the flag byte: 16809 (0x41A9)
            // is written as A9 41. The flag is set only afterwards, so the flag never stands in
            // front of a half-written pointer.
            put(g, QUEUE + 1, bank, addr and 0xFF, addr shr 8)
            // Setting the queue flag last is what hands the call to the game.
            put(g, QUEUE, 1)
        }

        /**
         * Only queues the call; whether the game ran it is learned later through taken.
         */
        override fun openPc(g: GameCalls): ItemUseResult {
            if (!free(g)) return ItemUseResult.NOT_NOW
            queue(g, PC_SCRIPT_BANK, PC_SCRIPT)
            return ItemUseResult.USED
        }

        /**
         * PC, box and bag wrappers in GbField use the same idle test as this engine's own actions.
         */
        override fun pcFree(g: GameCalls): Boolean = free(g)

        /**
         * Unlike pcMove, this passes the raw box calls and config to the lambda, without going
         * through Gen2BoxMoves.
         */
        fun boxMove(g: GameCalls, move: (Gen2BoxCalls, Gen2Config) -> BoxSwapResult): BoxSwapResult {
            val boxCalls = this.boxCalls ?: return BoxSwapResult.FAILED
            return if (!free(g)) BoxSwapResult.NOT_NOW else move(boxCalls, cfg)
        }

        /**
         * Party swaps are offered exactly when the build has box calls.
         */
        override val swapsParty: Boolean get() = boxCalls != null

        /**
         * Without box calls this answers false, whereas the base default answers true.
         */
        override fun partySwapMatches(rom: (Long, Int) -> ByteArray?): Boolean =
            boxCalls?.switchMatches(rom) == true

        /**
         * Battle is checked before free, even though free also checks battle mode, so a battle is
         * reported as IN_BATTLE rather than NOT_NOW.
         */
        override fun swapParty(g: GameCalls, a: Int, keyA: Long, b: Int, keyB: Long): PartySwapResult {
            val boxCalls = this.boxCalls ?: return PartySwapResult.FAILED
            if (u8(g, BATTLE_MODE) != 0) return PartySwapResult.IN_BATTLE
            return if (!free(g)) PartySwapResult.NOT_NOW else boxCalls.swapParty(g, cfg, a, keyA, b, keyB)
        }

        /**
         * Goes to the box calls directly, whereas pcChangeBox goes through Gen2BoxMoves.
         */
        fun changeBox(g: GameCalls, to: Int): BoxChangeResult {
            val boxCalls = this.boxCalls ?: return BoxChangeResult.FAILED
            return if (!free(g)) BoxChangeResult.NOT_NOW else boxCalls.changeBox(g, to)
        }

        /**
         * Overrides the base version, so targets come from the item calls with this engine's
         * config and bagUse is bypassed.
         */
        override fun itemTargets(g: GameCalls, itemId: Int): PartyTargets {
            val itemCalls = this.itemCalls ?: return PartyTargets(ItemUseResult.FAILED)
            return if (!free(g)) PartyTargets(ItemUseResult.NOT_NOW) else itemCalls.targets(g, cfg, itemId)
        }

        /**
         * Items that have neither an on-the-spot script nor a field effect are handled without the
         * queue: opened in-game when inGame says so, otherwise used as a repel when no target is
         * given, or used on the target.
         */
        override fun useItem(g: GameCalls, itemId: Int, target: PartyTarget?, moveIndex: Int): ItemUseOutcome {
            val itemCalls = this.itemCalls ?: return ItemUseOutcome(ItemUseResult.FAILED)
            if (!free(g)) return ItemUseOutcome(ItemUseResult.NOT_NOW)
            if (!itemCalls.onTheSpot(itemId) && !itemCalls.fieldEffect(itemId)) {
                if (itemCalls.inGame(itemId)) return itemCalls.openInGame(g, cfg, itemId)
                return if (target == null) itemCalls.useRepel(g, cfg, itemId)
                else itemCalls.useOn(g, cfg, itemId, target, moveIndex)
            }
            // Items with a script of their own are queued like the PC and Fly scripts.
            val (bank, addr) = (if (itemCalls.onTheSpot(itemId)) itemCalls.onTheSpot(g, itemId)
            else itemCalls.fieldEffect(g, cfg, itemId))
                ?: return ItemUseOutcome(ItemUseResult.FAILED)
            // A null (bank, address) from either lookup has already returned FAILED, so only a
            // real call is queued.
            queue(g, bank, addr)
            return ItemUseOutcome(ItemUseResult.USED)
        }

        /**
         * A queue byte still set means the game never ran the call. Clearing it cancels the call
         * and frees the engine for the next action, and false tells the caller it wasn't taken.
         */
        override fun taken(g: GameCalls): Boolean {
            if (u8(g, QUEUE) == 0) return true
            put(g, QUEUE, 0)
            return false
        }

        /** First non-egg party slot that knows Fly (move 19), -1 when none. */
        private fun flyer(g: GameCalls): Int {
            // The count is capped at 6, matching the 6 species bytes read after the count byte.
            val count = u8(g, PARTY_COUNT).coerceAtMost(6)
            val species = g.read(PARTY_COUNT + 1, 6)
            // A slot qualifies when its species isn't an egg and any of its 4 move bytes equals
            // FLY_MOVE_ID.
            val withFly = (0 until count).firstOrNull { slot ->
                species[slot].toInt() and 0xFF != EGG &&
                    g.read(PARTY_MON1_MOVES + slot * PARTY_MON_SIZE, 4).any { it.toInt() and 0xFF == FLY_MOVE_ID }
            }
            if (withFly != null) return withFly
            // When HmFree.active holds and no mon knows Fly, the first non-egg slot is used
            // instead; eggs are still excluded.
            if (HmFree.active) {
                val anyMon = (0 until count).firstOrNull { species[it].toInt() and 0xFF != EGG }
                if (anyMon != null) return anyMon
            }
            // -1 means no usable flyer, which flyTargets turns into NO_FLYER.
            return -1
        }

        /**
         * One bit per spawn, low bit first: spawn 13 reads byte VISITED_SPAWNS + 1 and tests bit
         * 5.
         */
        private fun visited(g: GameCalls, spawn: Int): Boolean =
            (u8(g, VISITED_SPAWNS + spawn / 8) shr (spawn % 8)) and 1 != 0

        /** (landmark, spawn) pairs from the ROM's flypoint table, up to its 255 terminator. */
        private fun flypoints(g: GameCalls): List<Pair<Int, Int>> {
            // Reads 32 two-byte entries. A failed ROM read yields no points, so flyTargets then
            // offers no destinations.
            val bytes = g.rom(FLYPOINTS, 64) ?: return emptyList()
            // Entries stop at the first landmark of 255; without one, all 32 are kept.
            return (0 until 32)
                .map { val i = it * 2; (bytes[i].toInt() and 0xFF) to (bytes[i + 1].toInt() and 0xFF) }
                .takeWhile { it.first != 255 }
        }

        /** Kanto points once in Kanto with Indigo Plateau visited, else the Johto points. */
        private fun shownPoints(g: GameCalls): List<Pair<Int, Int>> {
            // Both the current map and the backup map are read as (group, number) byte pairs.
            val here = g.read(cfg.mapGroup, 2)
            val backup = g.read(cfg.backupMapGroup, 2)
            // The current landmark decides which half of the flypoint table is shown.
            val landmark = gen2Landmark(
                cfg, here[0].toInt() and 0xFF, here[1].toInt() and 0xFF,
                backup[0].toInt() and 0xFF, backup[1].toInt() and 0xFF,
            )
            val points = flypoints(g)
            // Kanto entries (those after the first KANTO_FLYPOINT) are shown only when the
            // landmark is at least KANTO_LANDMARK and the Indigo spawn is visited. A missing
            // landmark (-1) or an unvisited Indigo gives the Johto entries.
            return if (landmark >= KANTO_LANDMARK && visited(g, SPAWN_INDIGO)) points.drop(KANTO_FLYPOINT)
            else points.take(KANTO_FLYPOINT)
        }

        /**
         * Checks run in order: idle, badge bit 0x20, environment, flyer. The first one that fails
         * decides the result.
         */
        override fun flyTargets(g: GameCalls): FlyTargets {
            if (!free(g)) return FlyTargets(FlyResult.NOT_NOW)
            if (u8(g, JOHTO_BADGES) and 0x20 == 0) return FlyTargets(FlyResult.NO_BADGE)
            // `1 until 3` admits only environment values 1 and 2.
            if (u8(g, ENVIRONMENT) !in 1 until 3) return FlyTargets(FlyResult.CANT_FLY_HERE)
            val flyer = flyer(g).takeIf { it >= 0 } ?: return FlyTargets(FlyResult.NO_FLYER)
            // Destinations are the landmarks of shown points whose spawn is visited, in table
            // order.
            val destinations = shownPoints(g).filter { visited(g, it.second) }.map { it.first }
            return FlyTargets(FlyResult.OK, destinations, flyer)
        }

        /**
         * Re-runs flyTargets against the live game, so the destination list is rebuilt at the
         * moment of flying; any non-OK result is returned as is.
         */
        override fun fly(mapsec: Int, targets: FlyTargets, g: GameCalls): FlyResult {
            val current = flyTargets(g)
            if (current.result != FlyResult.OK) return current.result
            // The point must be among those shown now and visited; otherwise FAILED and nothing is
            // written.
            val point = shownPoints(g).firstOrNull { it.first == mapsec && visited(g, it.second) }
                ?: return FlyResult.FAILED
            // The spawn is written before the call is queued, so it is already in place when the
            // queue flag is set.
            put(g, DEFAULT_SPAWN, point.second)
            queue(g, FLY_SCRIPT_BANK, FLY_SCRIPT)
            return FlyResult.OK
        }

        /**
         * Empty when the build has no trade-evolution support.
         */
        override fun tradeTargets(g: GameCalls): Map<Long, Int> = tradeEvo?.targets(g, PARTY_COUNT) ?: emptyMap()

        /**
         * Checks run in order: support, idle, slot in range, same mon in the slot, still a trade
         * target. Only then is anything written.
         */
        override fun tradeEvolve(slot: Int, key: Long, g: GameCalls): TradeEvoResult {
            val tradeEvo = this.tradeEvo ?: return TradeEvoResult.FAILED
            if (!free(g)) return TradeEvoResult.NOT_NOW
            // A slot at or past the party count (capped at 6) means the party changed, reported as
            // MOVED.
            if (slot !in 0 until u8(g, PARTY_COUNT).coerceAtMost(6)) return TradeEvoResult.MOVED
            // The first party mon sits 8 bytes past the count byte: the count, 6 species bytes and
            // a terminator.
            val partyMons = PARTY_COUNT + 8
            // The mon's full 48-byte struct is read and keyed; a different key means the slot now
            // holds another mon.
            if (gen2MonKey(g.read(partyMons + slot * PARTY_MON_SIZE, PARTY_MON_SIZE), 0) != key)
                return TradeEvoResult.MOVED
            if (tradeEvo.targets(g, PARTY_COUNT)[key] == null) return TradeEvoResult.NO_EVOLUTION
            // The slot-specific script is written at tradeEvo.script; a failed write stops here
            // with FAILED before anything is queued.
            if (!g.write(tradeEvo.script.toLong(), tradeEvo.queuedScript(slot))) return TradeEvoResult.FAILED
            // The call is queued with bank 1 and points at the script just written.
            queue(g, 1, tradeEvo.script)
            return TradeEvoResult.EVOLVING
        }

        /**
         * Refills COOLDOWN to 5 whenever it has dropped below 3, so repeated calls keep it at 3 or
         * above. releaseWild keeps the base behaviour here and writes nothing back.
         */
        override fun holdWild(g: GameCalls) {
            if (u8(g, COOLDOWN) < 3) put(g, COOLDOWN, 5)
        }
    }

    /**
     * Arguments are positional up to FLYPOINTS. The last signature sits at the FLYPOINTS address,
     * so the flypoint table itself is checked. Crystal is the only Crystal build here given
     * trade-evolution support.
     */
    object Crystal : CrystalEngine(
        GEN2_CRYSTAL, wramx(1, 54364), 16809, 19107,
        wramx(1, 54328), wramx(1, 54323), wramx(1, 56485),
        wramx(1, 55383), wramx(1, 53658), wramx(1, 56545),
        wramx(1, 54354), 597086L,
        listOf(
            621616L to "fa5cd4a7c8215ed42a666ffa5dd4cd1f",
            770473L to "470f1c00499185",
            51875L to "7c0e0016300f3500",
            616647L to "2152d47ea7c835c837c9",
            597086L to "010e030f",
        ),
        boxCalls = GEN2_BOX_CALLS_CRYSTAL,
        itemCalls = GEN2_ITEM_CALLS_CRYSTAL,
        STATUS_FLAGS2 = wramx(1, 55373),
        LINK_MODE = 49884L,
        tradeEvo = GB_TRADE_EVO_CRYSTAL,
    )

    /**
     * Same WRAM addresses as Crystal, with its own config, flypoint table address, signatures and
     * calls. With no tradeEvo, tradeEvolve answers FAILED and tradeTargets is empty.
     */
    object CrystalDe : CrystalEngine(
        GEN2_CRYSTAL_DE, wramx(1, 54364), 16809, 19107,
        wramx(1, 54328), wramx(1, 54323), wramx(1, 56485),
        wramx(1, 55383), wramx(1, 53658), wramx(1, 56545),
        wramx(1, 54354), 597116L,
        listOf(
            621617L to "fa5cd4a7c8215ed42a666ffa5dd4cd09",
            770473L to "470f1c00499185",
            51875L to "7c0e0000300f3500",
            616647L to "2152d47ea7c835c837c9",
            597116L to "010e030f",
        ),
        boxCalls = GEN2_BOX_CALLS_CRYSTAL_DE,
        itemCalls = GEN2_ITEM_CALLS_CRYSTAL_DE,
        STATUS_FLAGS2 = wramx(1, 55373),
        LINK_MODE = 49884L,
    )

    /**
     * Differs from CrystalDe also in FLY_SCRIPT (19057) and in the address of the third signature.
     */
    object CrystalEs : CrystalEngine(
        GEN2_CRYSTAL_ES, wramx(1, 54364), 16809, 19057,
        wramx(1, 54328), wramx(1, 54323), wramx(1, 56485),
        wramx(1, 55383), wramx(1, 53658), wramx(1, 56545),
        wramx(1, 54354), 597126L,
        listOf(
            621609L to "fa5cd4a7c8215ed42a666ffa5dd4cdfd",
            770473L to "470f1c00499185",
            51825L to "7c0e0000300f3500",
            616647L to "2152d47ea7c835c837c9",
            597126L to "010e030f",
        ),
        boxCalls = GEN2_BOX_CALLS_CRYSTAL_ES,
        itemCalls = GEN2_ITEM_CALLS_CRYSTAL_ES,
        STATUS_FLAGS2 = wramx(1, 55373),
        LINK_MODE = 49884L,
    )

    /**
     * FLY_SCRIPT is 19058 and the third signature address is 51826.
     */
    object CrystalFr : CrystalEngine(
        GEN2_CRYSTAL_FR, wramx(1, 54364), 16809, 19058,
        wramx(1, 54328), wramx(1, 54323), wramx(1, 56485),
        wramx(1, 55383), wramx(1, 53658), wramx(1, 56545),
        wramx(1, 54354), 597109L,
        listOf(
            621617L to "fa5cd4a7c8215ed42a666ffa5dd4cd00",
            770473L to "470f1c00499185",
            51826L to "7c0e0003300f3500",
            616647L to "2152d47ea7c835c837c9",
            597109L to "010e030f",
        ),
        boxCalls = GEN2_BOX_CALLS_CRYSTAL_FR,
        itemCalls = GEN2_ITEM_CALLS_CRYSTAL_FR,
        STATUS_FLAGS2 = wramx(1, 55373),
        LINK_MODE = 49884L,
    )

    /**
     * FLY_SCRIPT is 19108 and the third signature address is 51876.
     */
    object CrystalIt : CrystalEngine(
        GEN2_CRYSTAL_IT, wramx(1, 54364), 16809, 19108,
        wramx(1, 54328), wramx(1, 54323), wramx(1, 56485),
        wramx(1, 55383), wramx(1, 53658), wramx(1, 56545),
        wramx(1, 54354), 597104L,
        listOf(
            621615L to "fa5cd4a7c8215ed42a666ffa5dd4cd01",
            770473L to "470f1c00499185",
            51876L to "7c0e0004300f3500",
            616647L to "2152d47ea7c835c837c9",
            597104L to "010e030f",
        ),
        boxCalls = GEN2_BOX_CALLS_CRYSTAL_IT,
        itemCalls = GEN2_ITEM_CALLS_CRYSTAL_IT,
        STATUS_FLAGS2 = wramx(1, 55373),
        LINK_MODE = 49884L,
    )

    /**
     * All WRAM addresses sit 11 higher than Crystal's. Without box or item calls, swapsParty is
     * false, partySwapMatches answers false and the PC and bag wrappers answer FAILED.
     * STATUS_FLAGS2 and LINK_MODE are null, so free skips those two checks.
     */
    object CrystalLegacy : CrystalEngine(
        GEN2_CRYSTAL_LEGACY, wramx(1, 54375), 16867, 19180,
        wramx(1, 54339), wramx(1, 54334), wramx(1, 56496),
        wramx(1, 55394), wramx(1, 53669), wramx(1, 56556),
        wramx(1, 54365), 597272L,
        listOf(
            621711L to "fa67d4a7c82169d42a666ffa68d4cde8",
            770531L to "470f1c00499185",
            51948L to "7c0e00df2f0f3700",
            616665L to "215dd47ea7c835c837c9",
            597272L to "010e030f",
        ),
    )

    /** Gold/Silver builds of the Gen 2 engine; they differ only in a few script addresses and bytes. */
    open class GoldSilver(
        cfg: Gen2Config,
        flyScript: Int,
        runMemScript: Int = 31329,
        flypoints: Int = 23500,
        runMemScriptCall: String = "48",
        flyText: String = "0a",
        boxCalls: Gen2BoxCalls? = null,
        itemCalls: Gen2ItemCalls? = null,
        tradeEvo: GbTradeEvo.Gen2? = null,
    ) : CrystalEngine(
        cfg, wramx(1, 53635), 16709, flyScript,
        wramx(1, 53599), wramx(1, 53594), wramx(1, 55790),
        wramx(1, 54652), wramx(1, 53379), wramx(1, 55852),
        wramx(1, 53625), flypoints - 16384 + 589824L,
        listOf(
            runMemScript - 16384 + 606208L to "fa83d1a7c82185d12a666ffa84d1cd" + runMemScriptCall,
            1048901L to "470f1c00499084",
            flyScript - 16384 + 49152L to "7b0e00" + flyText + "310f3400",
            616436L to "2179d17ea7c835c837c9",
            flypoints - 16384 + 589824L to "010e030f",
        ),
        52972L, 64, 46, boxCalls, itemCalls,
        wramx(1, 54642), wramx(1, 53314), tradeEvo,
    )

    /**
     * With the defaults, FLYPOINTS is 23500 − 16384 + 589824 = 596940, the same address the last
     * signature checks. Gold and Silver are the only Gold/Silver builds given trade-evolution
     * support.
     */
    object Gold : GoldSilver(
        GEN2_GOLD, 19138,
        boxCalls = GEN2_BOX_CALLS_GOLD,
        itemCalls = GEN2_ITEM_CALLS_GOLD,
        tradeEvo = GB_TRADE_EVO_GOLD_SILVER,
    )

    /**
     * Positional arguments are: fly script, run-memory script, flypoint address, and the hex bytes
     * used in the first and third signatures. This build gets box and item calls but no trade
     * evolution.
     */
    object GoldDe : GoldSilver(
        GEN2_GOLD_DE, 19138, 31360, 23549, "75", "37",
        GEN2_BOX_CALLS_GOLD_DE, GEN2_ITEM_CALLS_GOLD_DE,
    )

    /**
     * The Spanish build moves the fly script to 19137 and the flypoints to 23554.
     */
    object GoldEs : GoldSilver(
        GEN2_GOLD_ES, 19137, 31352, 23554, "6c", "2e",
        GEN2_BOX_CALLS_GOLD_ES, GEN2_ITEM_CALLS_GOLD_ES,
    )

    /**
     * The French build keeps Gold's fly script address but has its own flypoint address and
     * signature bytes.
     */
    object GoldFr : GoldSilver(
        GEN2_GOLD_FR, 19138, 31360, 23539, "5a", "1c",
        GEN2_BOX_CALLS_GOLD_FR, GEN2_ITEM_CALLS_GOLD_FR,
    )

    /**
     * The Italian build moves the fly script to 19139.
     */
    object GoldIt : GoldSilver(
        GEN2_GOLD_IT, 19139, 31358, 23525, "6d", "2f",
        GEN2_BOX_CALLS_GOLD_IT, GEN2_ITEM_CALLS_GOLD_IT,
    )

    /**
     * Differs from Gold only in the fly script address (19136), config and calls.
     */
    object Silver : GoldSilver(
        GEN2_SILVER, 19136,
        boxCalls = GEN2_BOX_CALLS_SILVER,
        itemCalls = GEN2_ITEM_CALLS_SILVER,
        tradeEvo = GB_TRADE_EVO_GOLD_SILVER,
    )

    /**
     * Same script addresses and signature bytes as GoldDe; only the config and calls differ.
     */
    object SilverDe : GoldSilver(
        GEN2_SILVER_DE, 19136, 31360, 23549, "75", "37",
        GEN2_BOX_CALLS_SILVER_DE, GEN2_ITEM_CALLS_SILVER_DE,
    )

    /**
     * Same as GoldEs except the fly script address (19135), config and calls.
     */
    object SilverEs : GoldSilver(
        GEN2_SILVER_ES, 19135, 31352, 23554, "6c", "2e",
        GEN2_BOX_CALLS_SILVER_ES, GEN2_ITEM_CALLS_SILVER_ES,
    )

    /**
     * Same as GoldFr apart from config and calls.
     */
    object SilverFr : GoldSilver(
        GEN2_SILVER_FR, 19136, 31360, 23539, "5a", "1c",
        GEN2_BOX_CALLS_SILVER_FR, GEN2_ITEM_CALLS_SILVER_FR,
    )

    /**
     * Same as GoldIt except the fly script address (19135), config and calls.
     */
    object SilverIt : GoldSilver(
        GEN2_SILVER_IT, 19135, 31358, 23525, "6d", "2f",
        GEN2_BOX_CALLS_SILVER_IT, GEN2_ITEM_CALLS_SILVER_IT,
    )

    /** Field calls for the Gen 1 engine; addresses differ per game and language. */
    class Gen1(
        private val loopAfterWait: Int,
        private val bankswitch: Int,
        private val pcRoutine: Int,
        private val walkCounter: Long,
        private val flags5: Long,
        private val inBattle: Long,
        private val badges: Long,
        private val tileset: Long,
        private val townsVisited: Long,
        private val destination: Long,
        private val flags6: Long,
        private val pikachuFlags: Long, // negative when the game has no following Pikachu
        private val pikachuImage: Long,
        private val partyCount: Long,
        private val partyMoves: Long,
        private val curMap: Long,
        private val grassRate: Long,
        private val waterRate: Long,
        private val wildDataPointers: Int,
        override val signatures: List<Pair<Long, String>>,
        /** Bank the PC routine lives in. */
        private val pcBank: Int = 24,
        /** Bank of the wild data pointer table and the wild data. */
        private val wildBank: Int = 3,
        private val flySlots: List<Pair<Int, Int>>? = null, // (bit in townsVisited, destination)
        private val flyWarpMap: Map<Int, Int> = emptyMap(), // destination -> value written to the fly destination
        private val flyMaps: Set<Int> = emptySet(),
        private val noFlyMaps: Set<Int> = emptySet(),
        private val boxCalls: Gen1BoxCalls? = null,
        private val startingPartySynthValid: Boolean = false,
        private val itemCalls: Gen1ItemCalls? = null,
        private val joyIgnore: Long = 0xCD6BL,
        private val nameLength: Int = NAME_LENGTH,
        override val tradeEvo: GbTradeEvo.Gen1? = null,
    ) : GbField() {
        // Pikachu flags and image saved before a flight, restored by taken().
        private var pikachuBefore: Pair<Int, Int>? = null

        // flags7 is the byte right after flags6; fly and taken set and clear its bit 0x80.
        private val flags7 = flags6 + 1

        // Built lazily once and cached; null when the game has no item calls.
        override val pcItems: GbPcItems? by lazy { itemCalls?.let { Gen1PcItems(it, it.numBagItems + 541) } }

        // swapParty refuses every swap when this flag is off.
        override val swapsParty: Boolean get() = startingPartySynthValid
        // The box and item calls objects serve as the box-move and bag-use surfaces themselves.
        override val pcBox: GbBoxMoves? get() = boxCalls
        override val bagUse: GbBagUse? get() = itemCalls

        // Checks run in order: support, battle (IN_BATTLE), idle, slot range, expected keys. Only
        // then is memory changed.
        override fun swapParty(g: GameCalls, a: Int, keyA: Long, b: Int, keyB: Long): PartySwapResult {
            if (!startingPartySynthValid) return PartySwapResult.FAILED
            if (u8(g, inBattle) != 0) return PartySwapResult.IN_BATTLE
            if (!free(g)) return PartySwapResult.NOT_NOW
            // The count is capped at PARTY_MAX, so a corrupt count can't push reads past the sixth
            // slot.
            val count = minOf(u8(g, partyCount), PARTY_MAX)
            // Swapping a slot with itself, or a slot at or past the count, answers FAILED.
            if (a == b || a !in 0 until count || b !in 0 until count)
                return PartySwapResult.FAILED
            val wPartyMons = partyCount + 8 // count byte + 6 species + terminator
            // Names follow all 6 structs, not just the occupied ones. With Yellow's partyCount
            // 53602: mons at 53610, OT names at 53610 + 6×44 = 53874, nicknames at 53874 + 6×11 =
            // 53940.
            val wPartyMonOT = wPartyMons + PARTY_MAX * PARTY_MON_SIZE
            val wPartyMonNicks = wPartyMonOT + PARTY_MAX * nameLength
            // Only swap while both slots still hold the expected mons.
            if (partyKeyAt(g, wPartyMons, a) != keyA
                || partyKeyAt(g, wPartyMons, b) != keyB) return PartySwapResult.FAILED
            // The species byte, struct, OT name and nickname are each swapped, so the four
            // parallel arrays stay aligned slot by slot.
            arrayOf(
                partyCount + 1L to 1,            // species list
                wPartyMons to PARTY_MON_SIZE,    // mon structs
                wPartyMonOT to nameLength,
                wPartyMonNicks to nameLength,
            ).forEach { (base, size) -> swapMon(g, a, b, base, size) }
            // Confirm the keys crossed.
            return if (partyKeyAt(g, wPartyMons, a) == keyB
                && partyKeyAt(g, wPartyMons, b) == keyA) PartySwapResult.SWAPPED
            else PartySwapResult.FAILED
        }

        /** Identity key of the mon in [slot]. */
        private fun partyKeyAt(g: GameCalls, wPartyMons: Long, slot: Int): Long =
            gen1MonKey(g.read(wPartyMons + slot * PARTY_MON_SIZE, PARTY_MON_SIZE), 0)

        // Slot A is read before it is overwritten; reversing the writes would copy B into both
        // slots. Write results aren't checked here; the key check after the swap catches a struct
        // that didn't cross.
        private fun swapMon(g: GameCalls, slotA: Int, slotB: Int, base: Long, size: Int) {
            val aOff = base + slotA * size
            val mineA = g.read(aOff, size)
            val bOff = base + slotB * size
            g.write(aOff, g.read(bOff, size))
            g.write(bOff, mineA)
        }

        // The base wrappers use the same idle test as this engine's own actions.
        override fun pcFree(g: GameCalls): Boolean = free(g)

        // Idle means the walk counter is zero, bit 0 of the byte before it is clear, joyIgnore is
        // zero, no bit of 0xA0 in flags5 is set, there is no battle and no bit of 0x1C in flags6
        // is set. Mask 0x1C covers bit 0x08, which fly sets, so a flight still pending blocks
        // every other action until taken clears it.
        private fun free(g: GameCalls): Boolean =
            u8(g, walkCounter) == 0 && u8(g, walkCounter - 1) and 1 == 0
                && u8(g, joyIgnore) == 0 && u8(g, flags5) and 0xA0 == 0
                && u8(g, inBattle) == 0 && u8(g, flags6) and 0x1C == 0

        // A gbCallAt that doesn't go through is reported as NOT_NOW, the same as a busy game.
        override fun openPc(g: GameCalls): ItemUseResult {
            if (!free(g)) return ItemUseResult.NOT_NOW
            // Runs the PC routine in its bank through the game's bankswitch.
            return if (g.gbCallAt(loopAfterWait, bankswitch, 0, pcBank, pcRoutine)) ItemUseResult.USED
            else ItemUseResult.NOT_NOW
        }

        /** First party slot that knows Fly (move 0x13). */
        private fun flyer(g: GameCalls): Int? {
            // Moves are read at a 44-byte stride from partyMoves.
            val count = minOf(u8(g, partyCount), PARTY_MAX)
            return (0 until count).find { slot ->
                val moves = g.read(partyMoves + slot * PARTY_MON_SIZE, 4)
                // 0x13 is 19, the same value FLY_MOVE_ID holds for Gen 2.
                moves.any { (it.toInt() and 0xFF) == 0x13 }
            }
                ?: if (!HmFree.active || count <= 0) null else 0
        }

        // Checks run in order: idle, badge bit 0x04, map, flyer. The first one that fails decides
        // the result.
        override fun flyTargets(g: GameCalls): FlyTargets {
            if (!free(g)) return FlyTargets(FlyResult.NOT_NOW)
            if (u8(g, badges) and 0x04 == 0) return FlyTargets(FlyResult.NO_BADGE)
            val mapId = u8(g, curMap)
            // `&&` binds tighter than `||`. A map in noFlyMaps always blocks, a map in flyMaps is
            // allowed whatever its tileset, and any other map needs tileset 0x00 or 0x17.
            if (mapId in noFlyMaps || mapId !in flyMaps && u8(g, tileset) !in listOf(0x00, 0x17))
                return FlyTargets(FlyResult.CANT_FLY_HERE)
            val flyer = flyer(g) ?: return FlyTargets(FlyResult.NO_FLYER)
            // The two bytes form a little-endian 16-bit mask: lo 0x05, hi 0x00 gives 5, bits 0 and
            // 2.
            val visited = g.read(townsVisited, 2).let { (lo, hi) -> lo.toUByte().toInt() or (hi.toUByte().toInt() shl 8) }
            // With flySlots, each set bit yields its paired destination in list order. Otherwise
            // bits 0..10 are the destinations themselves, so mask 5 gives [0, 2].
            val destinations = flySlots
                ?.filter { (bit, _) -> visited shr bit and 1 != 0 }?.map { (_, slot) -> slot }
                ?: (0 until NUM_CITY_MAPS).filter { visited shr it and 1 != 0 }
            return FlyTargets(FlyResult.OK, destinations, flyer)
        }

        // Flying is decided from a fresh flyTargets, so a mapsec missing from the live list is
        // refused with FAILED before any write.
        override fun fly(mapsec: Int, targets: FlyTargets, g: GameCalls): FlyResult {
            val passed = flyTargets(g)
            if (passed.result != FlyResult.OK) return passed.result
            if (mapsec !in passed.destinations) return FlyResult.FAILED
            // flyWarpMap translates the chosen destination before it is stored; in Brown, 213 is
            // written as 33 and unmapped values go through unchanged.
            put(g, destination, flyWarpMap[mapsec] ?: mapsec)
            // Hide the following Pikachu for the flight; taken() brings it back.
            if (pikachuFlags >= 0) {
                // The old flags and image are kept in pikachuBefore so taken can put them back.
                pikachuBefore = u8(g, pikachuFlags) to u8(g, pikachuImage)
                put(g, pikachuFlags, pikachuBefore!!.first or 0x80)
                put(g, pikachuImage, 0xFF)
            }
            // flags6 bit 0x08 is the bit that taken and free test.
            put(g, flags7, u8(g, flags7) or 0x80)
            put(g, flags6, u8(g, flags6) or 0x08)
            return FlyResult.OK
        }

        // Bit 0x08 set with bit 0x04 still clear means the flight was never taken up. Then both
        // flight bits are cleared, any saved Pikachu state is written back, and the answer is
        // false. Any other combination answers true and changes nothing.
        override fun taken(g: GameCalls): Boolean {
            val f = u8(g, flags6)
            return if (f and 0x08 != 0 && f and 0x04 == 0) {
                put(g, flags6, f and 0x08.inv())
                put(g, flags7, u8(g, flags7) and 0x80.inv())
                if (pikachuFlags >= 0) pikachuBefore?.let { (before, image) ->
                    put(g, pikachuFlags, before)
                    put(g, pikachuImage, image)
                }
                false
            } else true
        }

        // Nothing is written during battle. Rates already zero are left alone, so repeated calls
        // write only when the game has restored a rate.
        override fun holdWild(g: GameCalls) {
            if (u8(g, inBattle) != 0) return
            if (u8(g, grassRate) != 0) put(g, grassRate, 0)
            if (u8(g, waterRate) != 0) put(g, waterRate, 0)
        }

        /** Restores the current map's grass and water encounter rates from the ROM's wild data. */
        override fun releaseWild(g: GameCalls): Boolean {
            // Refuses (false) in battle or when the game isn't idle, so the caller can try again
            // later.
            if (u8(g, inBattle) != 0 || !free(g)) return false
            // A non-zero rate means the rates are already live, so nothing is read.
            if (u8(g, grassRate) != 0 || u8(g, waterRate) != 0) return true
            val map = u8(g, curMap)
            // Reads the map's 2-byte entry from the pointer table. For Yellow (table 19349, bank
            // 3), map 5 gives offset 3×16384 + (19349 − 16384) + 10 = 52127.
            val ptrBytes = g.rom(wildBank * 0x4000L + (wildDataPointers - 0x4000) + map * 2, 2)
                ?: return false
            // The ROM pointer is little-endian.
            val ptr = (ptrBytes[0].toInt() and 0xFF) or (ptrBytes[1].toInt() and 0xFF shl 8)
            // A pointer outside 0x4000..0x7FFF is taken as having no wild data, so the call
            // reports success without writing.
            if (ptr !in 0x4000 until 0x8000) return true
            // 22 bytes cover the grass rate, 20 grass bytes and the water rate that follows them.
            val stats = g.rom(wildBank * 0x4000L + (ptr - 0x4000), 22) ?: return false
            val grass = stats[0].toInt() and 0xFF
            // The water rate follows the 20 grass bytes, which are only there when the grass rate isn't 0.
            val water = stats[if (grass != 0) 21 else 1].toInt() and 0xFF
            // Zero rates aren't written, so a map with no water data keeps its water rate at zero.
            if (grass != 0) put(g, grassRate, grass)
            if (water != 0) put(g, waterRate, water)
            return true
        }

        // Empty when the game has no trade-evolution support.
        override fun tradeTargets(g: GameCalls): Map<Long, Int> = tradeEvo?.targets(g, partyCount) ?: emptyMap()

        // Checks run in the same order as the Gen 2 version. The evolution itself runs by writing
        // a helper at tradeEvo.stub and calling it, with no queue involved.
        override fun tradeEvolve(slot: Int, key: Long, g: GameCalls): TradeEvoResult {
            val tradeEvo = this.tradeEvo ?: return TradeEvoResult.FAILED
            if (!free(g)) return TradeEvoResult.NOT_NOW
            if (slot !in 0 until minOf(u8(g, partyCount), PARTY_MAX)) return TradeEvoResult.MOVED
            // Party mons start 8 bytes past the count byte, and the whole 44-byte struct is keyed.
            if (gen1MonKey(g.read(partyCount + 8 + slot * PARTY_MON_SIZE, PARTY_MON_SIZE), 0) != key)
                return TradeEvoResult.MOVED
            if (tradeEvo.targets(g, partyCount)[key] == null) return TradeEvoResult.NO_EVOLUTION
            // The helper is built for this slot and this game's bankswitch; a failed write gives
            // FAILED before any call.
            if (!g.write(tradeEvo.stub, tradeEvo.helper(slot, bankswitch))) return TradeEvoResult.FAILED
            // The stub is called with zeros for the remaining gbCallAt arguments; a call that
            // doesn't go through gives NOT_NOW.
            return if (g.gbCallAt(loopAfterWait, tradeEvo.stub.toInt(), 0, 0, 0)) TradeEvoResult.EVOLVING
            else TradeEvoResult.NOT_NOW
        }

        private companion object {
            /**
             * Default length of each OT name and nickname entry; GB_FIELD_GREEN_LANDAR passes 6
             * instead.
             */
            const val NAME_LENGTH = 11
            /**
             * When flySlots is null, visited bits 0..10 are the fly destinations.
             */
            const val NUM_CITY_MAPS = 11
            const val PARTY_MAX = 6
            /**
             * The Gen 1 party struct is 44 bytes, against 48 in the Gen 2 engine.
             */
            const val PARTY_MON_SIZE = 44
        }
    }
}

/**
 * Move id the Gen 2 flyer search compares each move byte with.
 */
private const val FLY_MOVE_ID = 19

/**
 * The landmark of map ([group], [num]) from [cfg]'s landmark table; a special map (landmark 0, the
 * whole of group 0x14 in Crystal) takes the landmark of the map it was entered from,
 * ([backupGroup], [backupNum]). -1 when the table has no entry.
 */
private fun gen2Landmark(cfg: Gen2Config, group: Int, num: Int, backupGroup: Int, backupNum: Int): Int {
    // Map keys pack group and number into one Int: group 0x14, number 3 gives 0x1403. A map
    // missing from the table gives -1.
    val here = cfg.landmarks[(group shl 8) or num] ?: return -1
    // A landmark of 0 takes the backup map's landmark instead, and that lookup also gives -1 when
    // the backup map is missing.
    return if (here != 0) here else cfg.landmarks[(backupGroup shl 8) or backupNum] ?: -1
}

// Each signature entry pairs a ROM offset with the hex byte pattern expected there.

val GB_FIELD_YELLOW: GbField.Gen1 = GbField.Gen1(
    584, 16004, 26356,
    53188L, 55087L, 53334L, 54101L, 54118L, 55050L, 55065L, 55089L,
    54319L, 49650L, 53602L, 53618L, 54109L, 55430L, 55459L,
    19349,
    listOf(
        581L to "cd641ecd2a34cd6f1ecde10ffac4cfa7c2c303cd",
        16004L to "f0b8f578e0b8ea0020cd983e",
        16186L to "e08c21673fcd543f2111cfcb",
        403182L to "fa09c1fe04c0cd293c3e01ea0ccf3e21c33a3ff9",
        463028L to "7eea19d72131d7cbde23cbfe",
        463099L to "213dcd36ff23fa0ad75ffa0bd75701",
        52066L to "21954bfa5dd34f060009092a666f2aea86d8",
        5392L to "e5212fd4cbfe21f2c136ffe1c9",
    ),
    boxCalls = GEN1_BOX_CALLS_YELLOW,
    startingPartySynthValid = true,
    itemCalls = GEN1_ITEM_CALLS_YELLOW,
    tradeEvo = GB_TRADE_EVO_YELLOW,
)

/**
 * Keeps the Pikachu addresses, so fly hides and restores the following Pikachu. Most other RAM
 * addresses sit 5 above the English ones. Box and item calls are set, but there is no trade
 * evolution.
 */
val GB_FIELD_YELLOW_DE: GbField.Gen1 = GbField.Gen1(
    584, 16009, 26356,
    53193L, 55092L, 53339L, 54106L, 54123L, 55055L, 55070L, 55094L,
    54324L, 49650L, 53607L, 53623L, 54114L, 55435L, 55464L,
    19349,
    listOf(
        581L to "cd691ecd2f34cd741ecde10ffac9cfa7c2c303cd",
        16009L to "f0b8f578e0b8ea0020cd9d3e",
        16191L to "e08c216c3fcd593f2116cfcb",
        403182L to "fa09c1fe04c0cd2e3c3e01ea11cf3e21c33f3ff9",
        463026L to "7eea1ed72136d7cbde23cbfe",
        463097L to "213dcd36ff23fa0fd75ffa10d75701",
        52066L to "21954bfa62d34f060009092a666f2aea8bd8",
        5392L to "e52134d4cbfe21f2c136ffe1c9",
    ),
    boxCalls = GEN1_BOX_CALLS_YELLOW_DE,
    startingPartySynthValid = true,
    itemCalls = GEN1_ITEM_CALLS_YELLOW_DE,
)

/**
 * With no box or item calls, pcBox, bagUse and pcItems are null, so those actions answer FAILED;
 * party swaps still work because startingPartySynthValid is true.
 */
val GB_FIELD_YELLOW_FR: GbField.Gen1 = GbField.Gen1(
    584, 16007, 26356,
    53193L, 55092L, 53339L, 54106L, 54123L, 55055L, 55070L, 55094L,
    54324L, 49650L, 53607L, 53623L, 54114L, 55435L, 55464L,
    19349,
    listOf(
        581L to "cd601ecd2d34cd6b1ecde10ffac9cfa7c2c303cd",
        16007L to "f0b8f578e0b8ea0020cd9b3e",
        16189L to "e08c216a3fcd573f2116cfcb",
        403182L to "fa09c1fe04c0cd2c3c3e01ea11cf3e21c33d3ff9",
        463031L to "7eea1ed72136d7cbde23cbfe",
        463102L to "213dcd36ff23fa0fd75ffa10d75701",
        52066L to "21954bfa62d34f060009092a666f2aea8bd8",
        5389L to "e52134d4cbfe21f2c136ffe1c9",
    ),
    startingPartySynthValid = true,
)

/**
 * Same RAM layout as the other European Yellows; only the bankswitch and signatures differ, and
 * there are no box or item calls.
 */
val GB_FIELD_YELLOW_IT: GbField.Gen1 = GbField.Gen1(
    584, 16002, 26356,
    53193L, 55092L, 53339L, 54106L, 54123L, 55055L, 55070L, 55094L,
    54324L, 49650L, 53607L, 53623L, 54114L, 55435L, 55464L,
    19349,
    listOf(
        581L to "cd641ecd2834cd6f1ecde10ffac9cfa7c2c303cd",
        16002L to "f0b8f578e0b8ea0020cd963e",
        16184L to "e08c21653fcd523f2116cfcb",
        403182L to "fa09c1fe04c0cd273c3e01ea11cf3e21c3383ff9",
        463029L to "7eea1ed72136d7cbde23cbfe",
        463100L to "213dcd36ff23fa0fd75ffa10d75701",
        52066L to "21954bfa62d34f060009092a666f2aea8bd8",
        5392L to "e52134d4cbfe21f2c136ffe1c9",
    ),
    startingPartySynthValid = true,
)

/**
 * Same RAM layout and bankswitch as Yellow DE but with no box or item calls.
 */
val GB_FIELD_YELLOW_ES: GbField.Gen1 = GbField.Gen1(
    584, 16009, 26356,
    53193L, 55092L, 53339L, 54106L, 54123L, 55055L, 55070L, 55094L,
    54324L, 49650L, 53607L, 53623L, 54114L, 55435L, 55464L,
    19349,
    listOf(
        581L to "cd631ecd2f34cd6e1ecde10ffac9cfa7c2c303cd",
        16009L to "f0b8f578e0b8ea0020cd9d3e",
        16191L to "e08c216c3fcd593f2116cfcb",
        403182L to "fa09c1fe04c0cd2e3c3e01ea11cf3e21c33f3ff9",
        463032L to "7eea1ed72136d7cbde23cbfe",
        463103L to "213dcd36ff23fa0fd75ffa10d75701",
        52066L to "21954bfa62d34f060009092a666f2aea8bd8",
        5392L to "e52134d4cbfe21f2c136ffe1c9",
    ),
    startingPartySynthValid = true,
)

/**
 * startingPartySynthValid keeps its default false, so swapsParty is false and swapParty answers
 * FAILED. No box or item calls are set either.
 */
val GB_FIELD_YELLOW_LEGACY: GbField.Gen1 = GbField.Gen1(
    578, 16007, 26419,
    53188L, 55087L, 53335L, 54179L, 54196L, 55050L, 55065L, 55089L,
    54397L, 49650L, 53602L, 53618L, 54187L, 55430L, 55459L,
    19509,
    listOf(
        575L to "cd051ecd1534cd101ecd0810fac4cfa7c2c303cd",
        16007L to "f0b8f578e0b8ea0020cd9b3e",
        16185L to "e08c21663fcd533f2111cfcb",
        403245L to "fa09c1fe04c0cd2e3c3e01ea0ccf3e21c3393ff9",
        463188L to "7eea19d72131d7cbde23cbfe",
        463259L to "213dcd36ff23fa0ad75ffa0bd75701",
        52226L to "21354cfaabd34f060009092a666f2aea86d8",
        5404L to "e5217dd4cbfe21f2c136ffe1c9",
    ),
)

/**
 * pikachuFlags and pikachuImage are -1, so fly never touches Pikachu state. This is the only
 * Red/Blue instance given trade evolution.
 */
val GB_FIELD_RED_BLUE: GbField.Gen1 = GbField.Gen1(
    1029, 13782, 25884,
    53189L, 55088L, 53335L, 54102L, 54119L, 55051L, 55066L, 55090L,
    -1L, -1L, 53603L, 53619L, 54110L, 55431L, 55460L,
    20203,
    listOf(
        1026L to "cdaf20cdba20fa36d7cb77c49e03fac5cfa7c2b5",
        13782L to "f0b8f578e0b8ea002001e435",
        16117L to "e08c21223fcd0f3f2111cfcb",
        402710L to "fa09c1fe04c0cd3c3c3e01ea0ccf3e1fc3f53ef9",
        462891L to "7eea1ad72132d7cbde23cbfe",
        462960L to "213dcd36ff23fa0bd75ffa0cd75701",
        52920L to "21eb4efa5ed34f060009092a666f2aea87d8",
    ),
    boxCalls = GEN1_BOX_CALLS_RED,
    startingPartySynthValid = true,
    itemCalls = GEN1_ITEM_CALLS_RED,
    tradeEvo = GB_TRADE_EVO_RED_BLUE,
)

/**
 * Brown shares the Red/Blue RAM addresses, bankswitch and four of its signatures; the one at 1026
 * and the three before the last differ. flySlots maps 0 to 11 onto themselves, 12 to 213 and 13
 * to 202, and flyWarpMap then maps 213 on to 33.
 */
val GB_FIELD_BROWN: GbField.Gen1 = GbField.Gen1(
    1029, 13782, 25884,
    53189L, 55088L, 53335L, 54102L, 54119L, 55051L, 55066L, 55090L,
    -1L, -1L, 53603L, 53619L, 54110L, 55431L, 55460L,
    20203,
    listOf(
        1026L to "cdaf20cdaa04fa36d7cb77c49e03fac5cfa7c2b5",
        13782L to "f0b8f578e0b8ea002001e435",
        16117L to "e08c21223fcd0f3f2111cfcb",
        402710L to "fa09c1fe04c0cd3c3c3e01ea0ccf3e1fc3f53ef9",
        485646L to "626b3e8ecdb1237efed520023e21ea1ad72132d7cbde23cbfec9",
        486368L to "113dcd3eff1213210bd7cb4e3e01cdd86b",
        80172L to "fa5ed3feb22811fe64c8fe7ec8fe83c8fa67d3a7c8fe17c9a7c9",
        52920L to "21eb4efa5ed34f060009092a666f2aea87d8",
    ),
    flySlots = listOf(
        1 to 1,
        0 to 0,
        4 to 4,
        3 to 3,
        7 to 7,
        11 to 11,
        6 to 6,
        2 to 2,
        10 to 10,
        5 to 5,
        8 to 8,
        12 to 213,
        9 to 9,
        13 to 202,
    ),
    flyWarpMap = mapOf(213 to 33),
    flyMaps = setOf(100, 126, 131),
    noFlyMaps = setOf(178),
)

/**
 * Uses its own joyIgnore in place of the default. nameLength 6 makes the OT and nickname arrays 36
 * bytes each, which swapParty relies on.
 */
val GB_FIELD_GREEN_LANDAR: GbField.Gen1 = GbField.Gen1(
    7714, 13856, 32706,
    53164L, 54959L, 53300L, 53973L, 53990L, 54922L, 54937L, 54961L,
    -1L, -1L, 53539L, 53555L, 53981L, 55302L, 55331L,
    20321,
    listOf(
        7711L to "cd310bcd3c0bfab5d6cb77c4bb1dfaaccfa7c2cc",
        13856L to "f0b8f578e0b8ea0020012e36",
        16165L to "e08c21523fcd3f3f210ccfcb",
        409532L to "fa09c1fe04c0cd6c3c3e01ea07cf3e1fc3253ff9",
        464288L to "7eea99d621b1d6cbde23cbfe",
        464364L to "213dcd36ff23fa8ad65ffa8bd65701",
        53038L to "21614ffaddd24f060009092a666f2aea06d8",
    ),
    boxCalls = GEN1_BOX_CALLS_GREEN_LANDAR,
    startingPartySynthValid = true,
    joyIgnore = 52582L,
    nameLength = 6,
)

/**
 * RAM addresses sit 5 above the English Red/Blue ones; no Pikachu and no trade evolution.
 */
val GB_FIELD_RED_BLUE_DE: GbField.Gen1 = GbField.Gen1(
    1029, 13808, 25884,
    53194L, 55093L, 53340L, 54107L, 54124L, 55056L, 55071L, 55095L,
    -1L, -1L, 53608L, 53624L, 54115L, 55436L, 55465L,
    20203,
    listOf(
        1026L to "cdaf20cdba20fa3bd7cb77c49e03facacfa7c2b5",
        13808L to "f0b8f578e0b8ea002001fe35",
        16143L to "e08c213c3fcd293f2116cfcb",
        402710L to "fa09c1fe04c0cd563c3e01ea11cf3e1fc30f3ff9",
        462889L to "7eea1fd72137d7cbde23cbfe",
        462958L to "213dcd36ff23fa10d75ffa11d75701",
        52920L to "21eb4efa63d34f060009092a666f2aea8cd8",
    ),
    boxCalls = GEN1_BOX_CALLS_RED_DE,
    startingPartySynthValid = true,
    itemCalls = GEN1_ITEM_CALLS_RED_DE,
)

/** Shared layout of the European Red/Blue releases; only the bankswitch, calls and signatures differ. */
private fun redBlueEurope(
    bankswitch: Int,
    boxCalls: Gen1BoxCalls,
    itemCalls: Gen1ItemCalls,
    signatures: List<Pair<Long, String>>,
): GbField.Gen1 = GbField.Gen1(
    1029, bankswitch, 25884,
    53194L, 55093L, 53340L, 54107L, 54124L, 55056L, 55071L, 55095L,
    -1L, -1L, 53608L, 53624L, 54115L, 55436L, 55465L,
    20203,
    signatures,
    boxCalls = boxCalls,
    startingPartySynthValid = true,
    itemCalls = itemCalls,
)

/**
 * Built from redBlueEurope, so it shares the German RAM layout, which the French bankswitch and
 * signatures then adjust.
 */
val GB_FIELD_RED_BLUE_FR: GbField.Gen1 = redBlueEurope(
    13811,
    GEN1_BOX_CALLS_RED_BLUE_FR,
    GEN1_ITEM_CALLS_RED_BLUE_FR,
    listOf(
        1026L to "cdab20cdb620fa3bd7cb77c49e03facacfa7c2b5",
        13811L to "f0b8f578e0b8ea0020010136",
        16146L to "e08c213f3fcd2c3f2116cfcb",
        402710L to "fa09c1fe04c0cd593c3e01ea11cf3e1fc3123ff9",
        462894L to "7eea1fd72137d7cbde23cbfe",
        462963L to "213dcd36ff23fa10d75ffa11d75701",
        52920L to "21eb4efa63d34f060009092a666f2aea8cd8",
    ),
)

// Red and Blue share one Italian signature set.
private val RED_BLUE_IT_SIGNATURES: List<Pair<Long, String>> = listOf(
    1026L to "cdaf20cdba20fa3bd7cb77c49e03facacfa7c2b5",
    13806L to "f0b8f578e0b8ea002001fc35",
    16141L to "e08c213a3fcd273f2116cfcb",
    402710L to "fa09c1fe04c0cd543c3e01ea11cf3e1fc30d3ff9",
    462892L to "7eea1fd72137d7cbde23cbfe",
    462961L to "213dcd36ff23fa10d75ffa11d75701",
    52920L to "21eb4efa63d34f060009092a666f2aea8cd8",
)

/**
 * Shares its signatures with GB_FIELD_BLUE_IT, so codeMatches can't tell the two apart; forGame
 * chooses between them by game kind.
 */
val GB_FIELD_RED_IT: GbField.Gen1 = redBlueEurope(
    13806,
    GEN1_BOX_CALLS_RED_IT,
    GEN1_ITEM_CALLS_RED_IT,
    RED_BLUE_IT_SIGNATURES,
)

/**
 * Differs from GB_FIELD_RED_IT only in its box and item calls.
 */
val GB_FIELD_BLUE_IT: GbField.Gen1 = redBlueEurope(
    13806,
    GEN1_BOX_CALLS_BLUE_IT,
    GEN1_ITEM_CALLS_BLUE_IT,
    RED_BLUE_IT_SIGNATURES,
)

/**
 * Spanish build on the shared European layout, with its own bankswitch and signatures.
 */
val GB_FIELD_RED_BLUE_ES: GbField.Gen1 = redBlueEurope(
    13813,
    GEN1_BOX_CALLS_RED_BLUE_ES,
    GEN1_ITEM_CALLS_RED_BLUE_ES,
    listOf(
        1026L to "cdae20cdb920fa3bd7cb77c49e03facacfa7c2b5",
        13813L to "f0b8f578e0b8ea0020010336",
        16148L to "e08c21413fcd2e3f2116cfcb",
        402710L to "fa09c1fe04c0cd5b3c3e01ea11cf3e1fc3143ff9",
        462895L to "7eea1fd72137d7cbde23cbfe",
        462964L to "213dcd36ff23fa10d75ffa11d75701",
        52920L to "21eb4efa63d34f060009092a666f2aea8cd8",
    ),
)

// Most addresses of this cart live in switchable WRAM bank 1.
val GB_FIELD_PURE_RGB: GbField.Gen1 = GbField.Gen1(
    983, 12951, 18101,
    53189L,
    wramx(1, 55096),
    wramx(1, 53335),
    wramx(1, 54110),
    wramx(1, 54127),
    wramx(1, 55059),
    wramx(1, 55074),
    wramx(1, 55098),
    -1L, -1L,
    wramx(1, 53611),
    wramx(1, 53627),
    wramx(1, 54118),
    wramx(1, 55439),
    wramx(1, 55468),
    18506,
    listOf(
        982L to "d721bd680635c7cdb01efa3ed7cb7728",
        12951L to "f0b8f578cda332cda932c178",
        837295L to "fa09c1fe04c0cd9b363e05c37129",
        461544L to "7eea22d7213ad7cbde23cbfe",
        461613L to "213dcd3eff22fa13d75ffa14d757",
        722794L to "214a484f060009092a666f2aea8fd8",
    ),
    51,
    44,
)
