package com.garromex.app.companion.data

import com.garromex.app.companion.kits.KitFeature
import com.garromex.app.companion.kits.KitFeatures
import com.garromex.app.companion.kits.KitHint
import okio.FileSystem
import okio.Path

/**
 * The patch sites of one ROM. Where the kit gives hints for a feature, the
 * hinted places are checked (CRC32 of their bytes, then the patcher's own
 * check at that place) and a hint that fails is REFUSED, never silently
 * replaced by a search. Without hints, the patcher's own search runs.
 */
class KitFeatureFinds(
    private val rom: Path,
    /** The kit for this ROM, or null when there is none — every feature
     *  is then found by the patcher's own search. */
    private val kit: KitFeatures?,
) {
    /** What could not be trusted, and why. */
    val refused = LinkedHashMap<KitFeature, String>()

    /* A throw while looking (a hint outside the file, a failed read) ends
       as "not found", never as a crash. */

    fun wild(): Long =
        pick(KitFeature.WILD_ENCOUNTERS,
            search = { WildEncounters.find(rom).takeIf { it != 0L } },
            at = { r, o -> WildEncounters.findAt(r, o[0]).takeIf { it != 0L } }) ?: 0L

    /**
     * An empty list counts as not found, so a hinted place where no TM site is found is refused
     * rather than returned empty.
     */
    fun tms(): List<ReusableTms.Site> =
        pick(KitFeature.REUSABLE_TMS,
            search = { ReusableTms.find(rom).takeIf { it.isNotEmpty() } },
            at = { r, o -> ReusableTms.findAt(r, o).takeIf { it.isNotEmpty() } })
            ?: emptyList()

    /** Whether the ROM's TMs are already reusable, unless the kit leaves
     *  that feature out. */
    fun tmsBuiltIn(): Boolean =
        (kit?.offers(KitFeature.REUSABLE_TMS) ?: true) &&
            ReusableTms.alreadyReusable(rom)

    fun text(): InstantText.Patch? =
        pick(KitFeature.INSTANT_TEXT,
            search = { InstantText.find(rom) },
            at = { r, o -> InstantText.findAt(r, o) })

    fun hm(): HmFree.Patch? =
        pick(KitFeature.HM_FREE,
            search = { HmFree.find(rom) },
            at = { r, o -> HmFree.locateAt(r, o[0], o[1])?.patch })

    // A kit that hints the level cap but not the exp share has both found
    // through the level cap's hints.
    private fun getexpFeature(): KitFeature =
        if (kit?.hints?.containsKey(KitFeature.LEVEL_CAP) == true && kit.hints[KitFeature.EXP_SHARE] == null)
            /**
             * The exp share then uses the level cap's hints and CRC32s, and a refusal is filed
             * under LEVEL_CAP.
             */
            KitFeature.LEVEL_CAP
        else
            KitFeature.EXP_SHARE

    /**
     * pick may be handed LEVEL_CAP, so the exp share's own offer is checked here first.
     */
    fun exp(): ExpShare.Found? =
        if (kit != null && !kit.offers(KitFeature.EXP_SHARE)) null
        else pick(getexpFeature(), search = { ExpShare.find(rom) }, at = { r, o -> ExpShare.find(r, o[0]) })

    /**
     * cap goes through the same feature as exp, so its own offer is checked here first.
     */
    fun cap(): LevelCap.Found? =
        if (kit != null && !kit.offers(KitFeature.LEVEL_CAP)) null
        else pick(getexpFeature(), search = { LevelCap.find(rom) }, at = { r, o -> LevelCap.find(r, o[0]) })

    fun center(): PokemonCenter.Found? =
        pick(KitFeature.POKEMON_CENTER,
            search = { PokemonCenter.find(rom) },
            at = { r, o -> PokemonCenter.findAt(r, o[0]) })

    fun quiet(): QuietPatches.Found? {
        // Each half is found on its own; NONE leaves the other half's
        // place unset.
        val beep = pick(KitFeature.LOW_HP_BEEP,
            search = { QuietPatches.find(rom)?.beep },
            at = { r, o -> QuietPatches.findAt(r, o[0], NONE)?.beep })
        // Found on its own: a refused or missing beep doesn't stop the poison half from being
        // found.
        val poison = pick(KitFeature.FIELD_POISON,
            search = { QuietPatches.find(rom)?.poison },
            at = { r, o -> QuietPatches.findAt(r, NONE, o[0])?.poison })
        // Either half may be null; only both missing gives null.
        return if (beep != null || poison != null) QuietPatches.Found(beep, poison) else null
    }

    /**
     * One feature's find. [at] is handed a reader and the hints' offsets,
     * in the hints' order, and only runs once every hint's CRC32 holds;
     * a failed check or a null from [at] is recorded in [refused]. Without
     * hints, [search] runs.
     */
    private fun <T> pick(feature: KitFeature, search: () -> T?, at: (LittleEndianReader, List<Int>) -> T?): T? {
        if (kit != null && !kit.offers(feature)) return null
        // No hint for this feature, so the search runs. A throw from it gives null and records no
        // refusal.
        val hint = kit?.hints?.get(feature) ?: return runCatching(search).getOrNull()
        return runCatching {
            FileSystem.SYSTEM.openReadOnly(rom).use { handle ->
                val stands = hint.all { h -> holds(handle.cartReader(), h) }
                if (!stands) {
                    // There is no fall back to search: the failed hint is recorded and the feature
                    // is not found.
                    refused[feature] = "the ROM's bytes at its place aren't the kit's (CRC32)"
                    null
                } else {
                    at(FileLittleEndian(handle), hint.map { it.offset }).also { result ->
                        if (result == null) {
                            refused[feature] = "the code at its place isn't what the app looks for"
                        }
                    }
                }
            }
        }.getOrNull()
    }

    companion object {
        /**
         * Passed for the half not being looked for.
         */
        private const val NONE = -1

        /** True when the CRC32 of the 32 bytes at the hint's offset is the
         *  kit's. */
        fun holds(read: (Long, Int) -> ByteArray?, h: KitHint): Boolean =
            read(h.offset.toLong(), 32)?.let(::crc32) == h.crc32
    }
}
