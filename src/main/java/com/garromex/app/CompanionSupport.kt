package com.garromex.app

import com.garromex.app.companion.data.BestEffort
import com.garromex.app.companion.data.BestEffortStore
import com.garromex.app.companion.data.BlockedGame
import com.garromex.app.companion.data.RomSupportClassifier
import com.garromex.app.companion.kits.GameKit
import com.garromex.app.companion.kits.GameKitRegistry
import com.garromex.app.n3ds.N3dsCart
import com.garromex.app.wii.WiiDisc
import okio.source
import java.io.File

/**
 * Decides whether the Pokémon Companion can handle a ROM, and how the library should label it.
 */
object CompanionSupport {

    /** A ROM's standing, as shown in the library. */
    enum class Verdict {
        /** Supported directly by the classifier or the 3DS/Wii gates. */
        SUPPORTED,

        /** A best-effort game with a stored, fully matched entry. */
        MATCHED,

        /** A best-effort game with a stored entry that is not full. */
        PARTIAL,

        /** A best-effort game that has no stored entry yet. */
        TRYABLE,

        /** Nothing can handle this ROM. */
        UNSUPPORTED,

        /** A game kit handles this ROM. */
        KIT,

        /** An official game kit handles this ROM. */
        OFFICIAL_KIT
    }
    /** This ROM's [Verdict]. */
    fun verdict(rom: File): Verdict {
        // Direct support is checked first, so a directly supported ROM never reports a kit, and a
        // kit outranks the blocked list.
        if (isSupported(rom)) return Verdict.SUPPORTED
        kitFor(rom)?.let { return if (it.official) Verdict.OFFICIAL_KIT else Verdict.KIT }
        if (blocked(rom) != null) return Verdict.UNSUPPORTED
        val code = RomIdentity.gameCode(rom)
        // A ROM with no readable game code, or one whose code best-effort cannot try, is
        // unsupported.
        if (code == null || !BestEffort.canTry(code)) return Verdict.UNSUPPORTED
        // Stored best-effort entries are keyed by the ROM's SHA-1, so a changed dump counts as a
        // new game.
        val stored = BestEffortStore.load(RomIdentity.sha1(rom))
        return when {
            stored == null -> Verdict.TRYABLE
            stored.full -> Verdict.MATCHED
            else -> Verdict.PARTIAL
        }
    }

    /** Whether the Companion supports this ROM directly. */
    fun isSupported(rom: File): Boolean {
        // 3DS carts are gated by the 3DS feature flag.
        if (rom.extension.lowercase() in N3dsCart.EXTENSIONS) {
            // A 3DS extension always returns here and never reaches the classifier, so it is false
            // whenever the flag is off.
            return FeatureFlags.n3ds() && N3dsCart.supported(rom)
        }
        // Wii discs are gated by the Wii feature flag.
        if (rom.extension.lowercase() in WiiDisc.EXTENSIONS && WiiDisc.isDisc(rom)) {
            // A Wii extension on a file that is not a disc falls through to the classifier.
            return FeatureFlags.wii() && WiiDisc.supported(rom)
        }
        return RomSupportClassifier.isSupported(
            RomIdentity.reader(rom),
            RomArchive.romSize(rom),
            { offset, length -> RomArchive.readAt(rom, offset, length) },
            { RomArchive.open(rom).source() }
        )
    }

    /**
     * Whether this ROM looks like a Pokémon game, judged by its file name, the 3DS title id,
     * or the internal title in its header.
     */
    fun looksPokemon(rom: File): Boolean {
        // An archive without a readable ROM entry is never treated as a Pokémon game.
        if (RomArchive.isArchive(rom) && RomArchive.romEntry(rom) == null) return false
        if (POKEMON_NAME.containsMatchIn(rom.name)) return true
        if (rom.extension.lowercase() in N3dsCart.EXTENSIONS) {
            // A missing header or title id counts as not Pokémon.
            return N3dsCart.header(rom)?.titleId?.let { it in N3dsCart.KINDS } == true
        }
        // Read the internal title from the header offset of each platform.
        val titlePrefix = when {
            // An unreadable title region returns false through the elvis below.
            RomIdentity.isGameBoy(rom) -> RomArchive.readAt(rom, 308L, 16)
            RomIdentity.isNds(rom)     -> RomArchive.readAt(rom, 0L, 12)
            else                    -> RomArchive.readAt(rom, 160L, 12)
        } ?: return false
        // Uppercasing makes the prefix match case-insensitive. Trailing padding does not matter
        // because only the prefix is compared.
        val internalTitle = String(titlePrefix, Charsets.US_ASCII).uppercase()
        return POKEMON_TITLES.any { internalTitle.startsWith(it) }
    }

    /** The game kit that matches this ROM, or null. A caller that already has the ROM's CRC or SHA-1 passes it. */
    fun kitFor(rom: File, crc32: String? = null, sha1: String? = null): GameKit? {
        // With kits disabled or none registered, no ROM gets a kit.
        if (!GameKitRegistry.enabled || GameKitRegistry.kits.isEmpty()) return null
        if (RomIdentity.isGameBoy(rom)) return null
        if (RomIdentity.isNds(rom)) {
            // DS kits match on game code, CRC and revision, and must carry DS data.
            val code = RomIdentity.ndsGameCode(rom) ?: return null
            val size = RomArchive.romSize(rom)
            // This cheap size and code check runs before any CRC is computed.
            if (!GameKitRegistry.mayMatch(size, code)) return null
            // A caller-supplied CRC skips recomputation. A failed CRC means no kit.
            val crc = crc32 ?: runCatching { SaveStates.crc32(rom) }.getOrNull() ?: return null
            return GameKitRegistry.forRom(null, crc, size, code, RomIdentity.ndsRevision(rom))?.takeIf { it.ds != null }
        }
        val code = RomIdentity.gameCode(rom) ?: return null
        val size = RomArchive.romSize(rom)
        if (!GameKitRegistry.mayMatch(size, code)) return null
        // The ROM's CRC is only computed when some kit matches by CRC.
        val needsCrc = GameKitRegistry.kits.any { it.game.crc32s.isNotEmpty() }
        // If the CRC fails, matching still goes ahead with the SHA-1 and a null CRC.
        val crc = if (needsCrc) crc32 ?: runCatching { SaveStates.crc32(rom) }.getOrNull()
                  else null
        return GameKitRegistry.forRom(sha1 ?: RomIdentity.sha1(rom), crc, size, code)
    }

    /** The blocked-list entry for this ROM, or null. */
    fun blocked(rom: File): BlockedGame? =
        RomSupportClassifier.blocked(RomIdentity.reader(rom))

    /** The listed entry the classifier holds for this ROM, or null. */
    fun listed(rom: File): BlockedGame? =
        RomSupportClassifier.listed(RomIdentity.reader(rom), RomArchive.romSize(rom))

    /** Internal-title prefixes of Pokémon games. */
    private val POKEMON_TITLES = listOf("POKEMON", "PM_", "POKECARD", "POKEDUN", "POKE DUN")
    /**
     * Accepts both "pokemon" and "pokémon" in any case.
     */
    private val POKEMON_NAME = Regex("pok[eé]mon|pocket monsters", RegexOption.IGNORE_CASE)
}
