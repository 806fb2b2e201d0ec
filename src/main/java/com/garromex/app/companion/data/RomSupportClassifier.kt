package com.garromex.app.companion.data

import okio.FileSystem
import okio.Path
import okio.Source
import okio.buffer

/**
 * Classifies one on-disk ROM as [Status.FULL] / [Status.PARTIAL] / [Status.UNSUPPORTED] /
 * [Status.BLOCKED] WITHOUT emulating it: from its header identity, its SHA-1 and, where a
 * check needs them, its bytes.
 */
object RomSupportClassifier {

    enum class Status { FULL, PARTIAL, UNSUPPORTED, BLOCKED }

    private val PMD_DS_CODES: Set<String> = setOf("C2SE") + PmdTd.CODES

    /**
     * Classification of one on-disk ROM. A file whose size can't be read is UNSUPPORTED;
     * a range that can't be read is handed to the checks as null.
     */
    fun classify(path: Path): Status {
        // A file with no readable metadata or size is UNSUPPORTED before any byte is read.
        val size = FileSystem.SYSTEM.metadataOrNull(path)?.size ?: return Status.UNSUPPORTED
        // Each readAt opens its own handle and turns any failure into null, so a failing read
        // never throws out of classify.
        return classify(
            reader = RomIdentityReader.forPath(path),
            size = size,
            readAt = { off, len ->
                runCatching { FileSystem.SYSTEM.openReadOnly(path).use { it.readUpTo(off, len) } }.getOrNull()
            },
            openSource = { FileSystem.SYSTEM.source(path) },
        )
    }

    fun classify(
        reader: RomIdentityReader,
        size: Long,
        readAt: (Long, Int) -> ByteArray?,
        openSource: () -> Source,
    ): Status {
        // 1. A listed ROM wins outright.
        if (listed(reader, size) != null) return Status.BLOCKED
        // 2. Supported code / SHA-1 → FULL.
        if (isSupported(reader, size, readAt, openSource)) return Status.FULL
        // 3. A deny-listed ROM that is not otherwise supported never gets a best-effort tier.
        if (blocked(reader) != null) return Status.UNSUPPORTED
        // 4. Best-effort retail: the cached per-ROM entry decides the tier; without an entry,
        //    a ROM the expansion auto-reader can read is PARTIAL.
        val code = reader.gameCode()
        if (code != null && BestEffort.canTry(code)) {
            val entry = BestEffortStore.load(reader.sha1())
            if (entry == null) {
                // The whole file is passed as a lambda, so reading it is left to the auto-reader.
                return if (ExpansionAuto.reads(size, readAt) { openSource().buffer().use { it.readByteArray() } }) {
                    Status.PARTIAL
                } else {
                    Status.UNSUPPORTED
                }
            }
            // A cached entry bypasses the auto-reader; its full flag alone picks FULL or PARTIAL.
            return if (entry.full) Status.FULL else Status.PARTIAL
        }
        return Status.UNSUPPORTED
    }

    /** The supported policy for a ROM: Game Boy, NDS, and GBA by game code. */
    fun isSupported(
        reader: RomIdentityReader,
        size: Long,
        readAt: (Long, Int) -> ByteArray?,
        openSource: () -> Source,
    ): Boolean {
        // The 1-byte to 2 MiB range keeps an empty or oversized file from being read whole. A
        // recogniser that throws counts as not recognised.
        if (reader.isGameBoy()) {
            return reader.sha1() in TelemetrySampler.SUPPORTED_GB_SHA1S || (
                size in 1L..2L * 1024 * 1024 && runCatching {
                    GbRandomizer.recognise(openSource().buffer().use { it.readByteArray() })
                }.getOrNull() != null
            )
        }
        if (reader.isNds()) {
            val code = reader.ndsGameCode()
            val rev = reader.ndsRevision()
            // A null revision fails the PMD check, because only revision 0 qualifies. IPKJ and
            // IMWE are confirmed from their bytes through readAt.
            return TelemetrySampler.ndsSupported(code, rev) ||
                (PmdRed.enabled && code in PMD_DS_CODES && rev != null && rev == 0) ||
                (code == "IPKJ" && OriginHeartGold.matches(readAt)) ||
                (code == "IMWE" && BoundlessBlack2.matches(readAt))
        }
        val code = reader.gameCode() ?: return false
        if (code in TelemetrySampler.OTHER_RETAIL_CODES) {
            // Over 16 MiB, this code passes only with a known Ruby/Sapphire hack SHA-1 that is not
            // deny-listed.
            if (size > 16L * 1024 * 1024) {
                return TelemetrySampler.rubySapphireHackConfig(reader.sha1()) != null &&
                    BlockedGames.forSha1(reader.sha1()) == null
            }
            // An unreadable revision byte has no selectable config.
            return TelemetrySampler.otherRetailConfig(code, reader.revision() ?: -1) != null
        }
        if (code in HACK_GAME_CODES) {
            val sha1 = reader.sha1()
            return sha1 in TelemetrySampler.SUPPORTED_HACK_SHA1S && BlockedGames.forSha1(sha1) == null
        }
        // B24E and B24P differ only in the flag passed to PmdRed.known.
        if (code == "B24E") return PmdRed.enabled && PmdRed.known(reader.sha1(), false)
        if (code == "B24P") return PmdRed.enabled && PmdRed.known(reader.sha1(), true)
        if (code != "BPRE" && code != "BPEE") return false
        // An oversized Emerald image is admitted when it carries decodable symbols; symbol
        // addresses are ROM bus addresses, mapped at 0x08000000.
        if (code == "BPEE" && size > 16L * 1024 * 1024 && HasepSymbols.parse { off, len ->
                readAt(off - 0x08000000L, len)?.takeIf { it.size == len } ?: error("short ROM")
            } != null
        ) {
            return true
        }
        val sha1 = reader.sha1()
        // The deny-list is checked before the hack list, so a blocked hash is never supported
        // here.
        if (BlockedGames.forSha1(sha1) != null) return false
        if (sha1 in TelemetrySampler.SUPPORTED_HACK_SHA1S) return true
        // An oversized image that matched no SHA-1 list stops here, before any streaming match.
        if (size > 16L * 1024 * 1024) return false
        val rev = reader.revision()
        return sha1 in TelemetrySampler.RETAIL_SHA1S ||
            RetailDumps.matchStream(code, rev, size, openSource) != null ||
            RandomizedRetail.matchStream(code, rev, size, openSource) != null
    }

    /** The deny-list entry for a GBA ROM with a game code, or null. */
    fun blocked(reader: RomIdentityReader): BlockedGame? {
        // Game Boy and NDS images are never deny-listed. An empty list returns before the SHA-1 is
        // asked for.
        if (BlockedGames.ALL.isEmpty() || reader.isGameBoy() || reader.isNds()) return null
        if (reader.gameCode() == null) return null
        return BlockedGames.forSha1(reader.sha1())
    }

    /** The listed entry for a non-Game Boy, non-NDS ROM whose size may be listed, or null. */
    fun listed(reader: RomIdentityReader, size: Long): BlockedGame? {
        // The size gate comes first, so most sizes return null before any SHA-1 lookup.
        if (!BlockedGames.mayList(size)) return null
        if (reader.isGameBoy() || reader.isNds()) return null
        return BlockedGames.listedSha1(reader.sha1())
    }
}
