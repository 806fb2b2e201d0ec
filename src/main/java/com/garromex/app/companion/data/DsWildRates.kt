package com.garromex.app.companion.data

import okio.Path

/** Wild encounter rate tables and cartridge feature gates for the DS games. */
object DsWildRates {

    /** Three-character game-code prefixes whose ROMs support code mods. */
    val DS_TEXT_CODES = setOf("IPK", "IPG", "CPU")

    /** Whether a ROM with [code] can be patched: its first three characters are in [DS_TEXT_CODES]. */
    fun supportsCodeMods(code: String?) = !code.isNullOrEmpty() && code.take(3) in DS_TEXT_CODES

    /**
     * True when [code] is IPKJ and the ROM at [path] is Origin HeartGold. A failed check counts
     * as false.
     */
    fun isOriginHeartGold(path: Path, code: String): Boolean {
        if (code != "IPKJ") return false
        // A throwing check gives false here, so the ROM is then tested against the other hacks.
        return runCatching { OriginHeartGold.matches(path) }.getOrDefault(false)
    }

    /**
     * True on a known hack ROM build (RenegadePlatinum, Black2Redux, HeartfeltGold, SacredGold)
     * that carries a retail game code.
     */
    fun isBattleHack(path: Path, code: String): Boolean = runCatching {
        (code == "CPUE" && RenegadePlatinum.matches(path)) ||
        ((code == "IREO" || code == "IRDO") && Black2Redux.matches(path)) ||
        (code == "IPKE" && HeartfeltGold.matches(path)) ||
        ((code == "IPKE" || code == "IPGE") && SacredGold.matches(path))
    }.getOrDefault(true) // fail closed: an I/O error must not let an install through

    /**
     * Feature gates for a DS cartridge: each feature needs its per-code proof. On a battle hack
     * each feature additionally needs its helper in the hack's proven set, and the Gen 5 bag
     * never ships there.
     */
    fun cartFeatures(path: Path?, code: String, revision: Int?): DsCartFeatures {
        // With an empty code every feature stays at its default.
        if (code.isEmpty()) return DsCartFeatures()
        // Staying null means no hack was seen, and each feature then needs only its per-code
        // proof.
        var helpers: Set<DsHelper>? = null
        // isBattleHack reports true when its check throws, so an unreadable ROM goes through the
        // hack proof and only gets the helpers that proof finds.
        if (path != null && isBattleHack(path, code)) {
            val proof = DsRetailCode.proof(path, code, revision)
            Logs.i("DS hack on ${code}'s header, ${proof.report}")
            helpers = proof.helpers
        }
        val bag = DsBag.proved(code, revision) && cartFeaturesOk(helpers, DsHelper.BAG) &&
            (helpers == null || !DsBag.gen5(code)) // no Gen 5 bag on a hack
        return DsCartFeatures(
            bag,
            bag && DsBag.gen5(code),
            DsHmFree.proved(code, revision) && cartFeaturesOk(helpers, DsHelper.HM) &&
                // never on Origin HeartGold
                !(code == "IPKJ" && path != null && OriginHeartGold.matches(path)),
            DsTradeEvo.proved(code, revision) && cartFeaturesOk(helpers, DsHelper.EVO),
        )
    }

    /** Null helpers = unverifiable → allowed. */
    private fun cartFeaturesOk(helpers: Set<DsHelper>?, helper: DsHelper) =
        helpers?.contains(helper) ?: true

    /** `true` on a battle hack whose proven helper set lacks the EXP helper. */
    fun expShareUnproven(path: Path, code: String, revision: Int?): Boolean =
        isBattleHack(path, code) && DsHelper.EXP !in DsRetailCode.proven(path, code, revision)

    /** Whether the repel steps offset is known for [game] in either the Gen 4 or Gen 5 config. */
    fun repelKnown(game: GameKind?): Boolean =
        (gen4ConfigFor(game ?: return false)?.repelStepsOff ?: gen5ConfigFor(game)?.repelStepsOff) != null

    /**
     * Uses a repel item on emulation: the Gen 5 config is tried first, then the Gen 4 one.
     * A null game, or no config for it → FAILED.
     */
    fun useRepel(
        game: GameKind?, calls: GameCalls, itemId: Int, steps: Int, fieldBits: Int,
        topUp: Boolean = false,
    ): ItemUseOutcome {
        val g = game ?: return ItemUseOutcome(ItemUseResult.FAILED)
        // Cycling: bit 0x100 set and none of the bits 0x206.
        val cycling = fieldBits and 0x100 != 0 && fieldBits and 0x206 == 0
        gen5ConfigFor(g)?.let { m ->
            useGen5Repel(m, calls, itemId, steps, cycling, topUp)?.let { return it }
        }
        gen4ConfigFor(g)?.let { return useGen4Repel(it, calls, itemId, steps, cycling, topUp) }
        // Reached when the game has no Gen 4 or Gen 5 config.
        return ItemUseOutcome(ItemUseResult.FAILED)
    }

    /**
     * Lazy wild-rate source for a ROM: a known hack read from its data (empty when unreadable),
     * otherwise the retail tables for [code]. [isOrigin] overrides the Origin HeartGold check.
     */
    fun resolver(path: Path?, code: String, isOrigin: Boolean? = null): (() -> IntArray)? {
        if (code.isEmpty()) return null
        if (path != null) {
            // A non-null isOrigin skips reading the ROM, and true selects the Origin tables
            // whatever the code.
            if (isOrigin ?: isOriginHeartGold(path, code)) {
                // Cached hack data is used before reading the ROM, and an unreadable ROM yields an
                // empty array rather than the retail tables.
                return { (OriginHeartGold.data ?: NdsArt.readOrigin(path))?.wildRates ?: IntArray(0) }
            }
            if (code == "CPUE" && runCatching { RenegadePlatinum.matches(path) }.getOrDefault(false)) {
                return { (RenegadePlatinum.data ?: NdsArt.readRenegade(path))?.wildRates ?: IntArray(0) }
            }
            if ((code == "IREO" || code == "IRDO") &&
                runCatching { Black2Redux.matches(path) }.getOrDefault(false)
            ) {
                return { (Black2Redux.data ?: NdsArt.readRedux(path))?.wildRateWords() ?: IntArray(0) }
            }
            // HeartfeltGold is tested before SacredGold, so an IPKE ROM matching both gets
            // HeartfeltGold rates.
            if (code == "IPKE" && runCatching { HeartfeltGold.matches(path) }.getOrDefault(false)) {
                return { (HeartfeltGold.data ?: NdsArt.readHeartfelt(path))?.wildRates ?: IntArray(0) }
            }
            if ((code == "IPKE" || code == "IPGE") &&
                runCatching { SacredGold.matches(path) }.getOrDefault(false)
            ) {
                return { (SacredGold.data ?: NdsArt.readSacredGold(path))?.wildRates ?: IntArray(0) }
            }
            if (code == "IMWE" && BoundlessBlack2.matches(path)) {
                return {
                    (BoundlessBlack2.data ?: NdsArt.readBoundless(path))?.tables?.wildRateWords() ?: IntArray(0)
                }
            }
        }
        // Reached with a null path or when no hack matches.
        return retailResolverForCode(code)
    }

    /** Lazy ITCM bytes for BoundlessBlack2 (IMWE); null for any other ROM. */
    fun itcmKeep(path: Path?, code: String): (() -> ByteArray)? =
        if (path != null && code == "IMWE" && BoundlessBlack2.matches(path)) {
            { (BoundlessBlack2.data ?: NdsArt.readBoundless(path))?.itcm ?: ByteArray(0) }
        } else {
            null
        }

    /**
     * Null when the code has no source, and an empty array when hack data could not be read.
     */
    fun resolve(path: Path?, code: String, isOrigin: Boolean? = null): IntArray? =
        resolver(path, code, isOrigin)?.invoke()

    /** Retail wild-rate tables for [code]; other codes go through their port's game kind. */
    fun retailResolverForCode(code: String): (() -> IntArray)? = when (code) {
        "CPUE", "CPUF" -> PLATINUM_WORLD::wildRates
        "IPKD", "IPKE", "IPKF" -> HEARTGOLD_WORLD::wildRates
        "IPGD", "IPGE", "IPGF" -> SOULSILVER_WORLD::wildRates
        "IRAF", "IRAO" -> { { WHITE_WORLD.wildRateWords() } }
        "IRBF", "IRBO" -> { { BLACK_WORLD.wildRateWords() } }
        "IRDO" -> { { WHITE2_WORLD.wildRateWords() } }
        "IREO" -> { { BLACK2_WORLD.wildRateWords() } }
        else -> when (DsPorts.byCode(code)?.kind) {
            // Codes outside the list above get the tables of their port's game kind, and an
            // unknown code or kind gives null.
            GameKind.PLATINUM -> PLATINUM_WORLD::wildRates
            GameKind.HEARTGOLD -> HEARTGOLD_WORLD::wildRates
            GameKind.SOULSILVER -> SOULSILVER_WORLD::wildRates
            GameKind.BLACK -> { { BLACK_WORLD.wildRateWords() } }
            GameKind.WHITE -> { { WHITE_WORLD.wildRateWords() } }
            GameKind.BLACK2 -> { { BLACK2_WORLD.wildRateWords() } }
            GameKind.WHITE2 -> { { WHITE2_WORLD.wildRateWords() } }
            else -> null
        }
    }

    fun retailRatesForCode(code: String): IntArray? = retailResolverForCode(code)?.invoke()
}
