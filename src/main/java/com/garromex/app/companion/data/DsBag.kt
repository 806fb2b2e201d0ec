/*
 * Builds request words and reads replies for using, giving and taking bag items on party slots.
 * The item tables in this object are read-only, and the gen5 flag passed to each method picks
 * which set applies. canUse, picksMove and canGive test an item against those tables. checkArgs
 * and args pack the request words. targets and held turn a per-slot mask or the held items into
 * one verdict per slot, and outcome maps a numeric reply code to a result.
 */
package com.garromex.app.companion.data

/**
 * Using a DS bag.
 */
object DsBag {
    /**
     * Mode values sit in the low byte of the first word built by args; checkArgs leaves that byte
     * zero, which equals CHECK.
     */
    const val CHECK = 0
    const val USE = 1
    const val GIVE = 2
    const val TAKE = 3
    const val RESULT = 9
    /**
     * EACH_MOVE fills the move field in checkArgs for move-picking items; FULL is the heal or pp
     * amount of the strongest GEN5_EFFECTS entries.
     */
    const val EACH_MOVE = 0xFF
    const val FULL = 0xFFFF

    /** Game code and revision pairs sharing the US layout. */
    val US_CODE_BUILDS = setOf("CPUE" to 0, "CPUE" to 10, "IPKE" to 10, "IPGE" to 10,
        "IPKD" to 0, "IPGD" to 0, "IPKF" to 0, "IPGF" to 0, "IPKI" to 0, "IPGI" to 0,
        "IPGS" to 0)

    /** Gen V item effects by item id. */
    private val GEN5_EFFECTS = mapOf(
        17 to Effect(heal = 20),
        18 to Effect(statusMask = 0x88), 19 to Effect(statusMask = 16),
        20 to Effect(statusMask = 32), 21 to Effect(statusMask = 0x07),
        22 to Effect(statusMask = 64), 23 to Effect(heal = FULL, statusMask = 0xFF),
        24 to Effect(heal = FULL), 25 to Effect(heal = 200), 26 to Effect(heal = 50),
        27 to Effect(statusMask = 0xFF), 28 to Effect(revive = 2), 29 to Effect(revive = 1),
        30 to Effect(heal = 50), 31 to Effect(heal = 60), 32 to Effect(heal = 80),
        33 to Effect(heal = 100), 38 to Effect(pp = 10), 39 to Effect(pp = FULL),
        40 to Effect(pp = 10, ppAll = true), 41 to Effect(pp = FULL, ppAll = true),
        42 to Effect(statusMask = 0xFF),
        43 to Effect(heal = 20), 54 to Effect(statusMask = 0xFF),
        149 to Effect(statusMask = 64), 150 to Effect(statusMask = 0x07), 151 to Effect(statusMask = 0x88),
        152 to Effect(statusMask = 16), 153 to Effect(statusMask = 32), 154 to Effect(pp = 10),
        155 to Effect(heal = 10), 157 to Effect(statusMask = 0xFF),
        158 to Effect(heal = 1, healDiv = 4),
        504 to Effect(heal = 20), 591 to Effect(statusMask = 0xFF))

    /**
     * When gen5 is set, canGive refuses these ids and held reports them as HOLDS_MAIL.
     */
    private val GEN5_FORM_ITEMS: Set<Int> = (116..119).toSet() + (298..313)

    /**
     * Only non-gen5 calls use these two sets; with gen5 both usability and move picking come from
     * GEN5_EFFECTS.
     */
    private val USABLE = (17..43).toSet() + (45..49) + (51..54) + (149..158) + (169..174)
    private val ONE_MOVE = setOf(38, 39, 51, 53, 154)
    /**
     * canGive never gives these ids, and both targets and held report a slot holding one as
     * HOLDS_MAIL.
     */
    private val KEEP_OUT: Set<Int> = (137..148).toSet() + 112

    fun gen5(code: String): Boolean = code.startsWith("IR")
    fun effect(itemId: Int): Effect? = GEN5_EFFECTS[itemId]

    /**
     * Needs an exact code and revision pair, so a null revision never matches, since every pair in
     * CARTS has an Int.
     */
    fun proved(code: String, revision: Int?) = (code to revision) in CARTS
    fun canUse(itemId: Int, gen5: Boolean = false) =
        if (gen5) itemId in GEN5_EFFECTS else itemId in USABLE

    /**
     * With gen5, item 38 (pp 10, no ppAll) gives true, item 40 (ppAll) gives false, and an id
     * missing from the map gives false.
     */
    fun picksMove(itemId: Int, gen5: Boolean = false): Boolean =
        if (gen5) GEN5_EFFECTS[itemId]?.let { it.pp != 0 && !it.ppAll } == true
        else itemId in ONE_MOVE

    /**
     * Ids of zero or below, a null pocket, and pockets 2, 4 and 6 are all refused.
     */
    fun canGive(itemId: Int, pocket: Int?, gen5: Boolean = false) = itemId > 0 &&
        itemId !in KEEP_OUT && !(gen5 && itemId in GEN5_FORM_ITEMS) && pocket != null &&
        pocket != 4 && pocket != 2 && pocket != 6

    /**
     * A move-picking item gives a first word of 0xFF0000, and any other item gives 0; both slot
     * and personality words are zero.
     */
    fun checkArgs(itemId: Int, partyCount: Int, gen5: Boolean = false) =
        intArrayOf(if (picksMove(itemId, gen5)) EACH_MOVE shl 16 else 0, itemId, 0, partyCount)

    // First word packs mode, slot in bits 8 and up, move in bits 16 and up.
    fun args(mode: Int, itemId: Int, slot: Int, move: Int, personality: Long, partyCount: Int) = intArrayOf(
        mode or (slot shl 8) or (move.coerceIn(0, 3) shl 16),
        itemId, personality.toInt(), partyCount,
    )

    // The mask holds four bits per party slot, one per move.
    fun targets(itemId: Int, give: Boolean, mask: Long, party: List<MonView>, gen5: Boolean = false) = PartyTargets(
        ItemUseResult.USED,
        party.take(6).mapIndexed { i, mon ->
            val held = mon.heldItemId
            // Order matters: an egg wins over everything, and in give mode a mail-like held item
            // is checked before a same-item match.
            when {
                mon.isEgg -> PartyTarget(i, mon.personality, held, SlotVerdict.EGG)
                give && held in KEEP_OUT -> PartyTarget(i, mon.personality, held, SlotVerdict.HOLDS_MAIL)
                give && held == itemId -> PartyTarget(i, mon.personality, held, SlotVerdict.HOLDS_IT)
                give -> PartyTarget(i, mon.personality, held, SlotVerdict.OK)
                // Slot i move m reads bit i*4+m; for example, slot 2 move 1 is bit 9. Empty or
                // zero-id moves stay false whatever the mask holds.
                picksMove(itemId, gen5) -> {
                    val rows = (0 until 4).map { m ->
                        m < mon.moves.size && mon.moves[m].id != 0 && (mask shr (i * 4 + m)) and 1L != 0L
                    }
                    // The slot is OK if any of its four move rows is set.
                    PartyTarget(i, mon.personality, held, if (rows.any { it }) SlotVerdict.OK else SlotVerdict.NO_EFFECT, rows)
                }
                else -> PartyTarget(i, mon.personality, held, if ((mask shr (i * 4)) and 0xF == 0L) SlotVerdict.NO_EFFECT else SlotVerdict.OK)
            }
        },
    )

    /**
     * Verdicts come only from each slot's held item and egg flag, using at most six slots; an
     * empty hand gives NO_EFFECT.
     */
    fun held(party: List<MonView>, gen5: Boolean = false) = PartyTargets(
        ItemUseResult.USED, party.take(6).mapIndexed { i, mon ->
            val raw = mon.heldItemId
            val held = when {
                mon.isEgg -> PartyTarget(i, mon.personality, raw, SlotVerdict.EGG)
                raw == 0 -> PartyTarget(i, mon.personality, raw, SlotVerdict.NO_EFFECT)
                // With gen5, form items fall through to HOLDS_MAIL along with KEEP_OUT items.
                raw !in KEEP_OUT && !(gen5 && raw in GEN5_FORM_ITEMS) -> PartyTarget(i, mon.personality, raw, SlotVerdict.OK)
                else -> PartyTarget(i, mon.personality, raw, SlotVerdict.HOLDS_MAIL)
            }
            held
        },
    )

    /**
     * Only code 0 in GIVE or TAKE mode carries the held id back; any code outside 0 to 7 becomes
     * FAILED.
     */
    fun outcome(mode: Int, code: Int, held: Int) = when (code) {
        0 -> when (mode) {
            GIVE -> ItemUseOutcome(ItemUseResult.GIVEN, heldNow = held)
            TAKE -> ItemUseOutcome(ItemUseResult.TAKEN, heldNow = held)
            else -> ItemUseOutcome(ItemUseResult.USED)
        }
        1 -> ItemUseOutcome(ItemUseResult.NO_EFFECT)
        2 -> ItemUseOutcome(ItemUseResult.NONE_LEFT)
        3 -> ItemUseOutcome(ItemUseResult.PARTY_CHANGED)
        // Other refusals are reported as a changed party.
        4,
        5, 7 -> ItemUseOutcome(ItemUseResult.PARTY_CHANGED)
        6 -> ItemUseOutcome(ItemUseResult.BAG_FULL)
        else -> ItemUseOutcome(ItemUseResult.FAILED)
    }

    /**
     * Every field defaults to zero or false, so each map entry names only what it sets.
     */
    data class Effect(
        val heal: Int = 0, val healDiv: Int = 0, val revive: Int = 0,
        val statusMask: Int = 0, val pp: Int = 0, val ppAll: Boolean = false,
    ) {
        /** The effect as six words, in field order. */
        fun words(): IntArray = intArrayOf(
            heal, healDiv, revive, statusMask, pp, if (ppAll) 1 else 0,
        )
    }

    /**
     * Declared after US_CODE_BUILDS because object properties initialize top-down; placed above
     * it, the union would read a null set and throw during initialization.
     */
    val CARTS = setOf(
        "CPUE" to 1, "IPKE" to 0, "IPGE" to 0, "IRBO" to 0, "IRAO" to 0, "IREO" to 0, "IRDO" to 0,
    ) + US_CODE_BUILDS
}
