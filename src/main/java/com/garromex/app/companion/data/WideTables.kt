package com.garromex.app.companion.data

import okio.FileSystem
import okio.Path
import okio.Source

/**
 * Works out whether an unrecognised ROM can reuse the tables of a known build.
 * It tries, in order:
 *
 * 1. A retail tables CRC already recorded for this CRC.
 * 2. A randomized retail image matched by game code, revision and stream.
 * 3. Hasep symbols in the ROM, whose wide row is registered as derived.
 * 4. A retail engine check on BPRE/BPEE images up to 32 MiB.
 */
class WideTables(
    private val knowsWide: (Int) -> Boolean,
    private val knowsField: (Int) -> Boolean,
    private val addDerived: (crc: Int, derivedFrom: Int, row: IntArray) -> Boolean,
    private val log: (String) -> Unit = {},
) {
    /** The adopted CRC, or [crc] unchanged when there's nothing to do. */
    fun resolve(
        crc: String,
        identity: RomIdentityReader,
        size: Long,
        open: () -> Source,
        read: (offset: Long, len: Int) -> ByteArray?,
    ): String {
        // Parsing as Long and then truncating keeps all 32 bits, so "FFFFFFFF" becomes -1 instead
        // of failing; a non-hex CRC is returned unchanged.
        val crcValue = crc.toLongOrNull(16) ?: return crc
        val crcInt = crcValue.toInt()

        // A lookup that throws counts as unknown, so resolution continues.
        if (runCatching { knowsWide(crcInt) || knowsField(crcInt) }.getOrDefault(false)) return crc

        /* A retail tables CRC already recorded for this CRC is adopted directly. */
        TelemetrySampler.retailTablesCrc(crcInt)?.let { retail ->
            return retail.hex(8)
        }
        /* A randomized retail image, matched by game code and revision, adopts its retail CRC. */
        runCatching {
            RandomizedRetail.matchStream(identity.gameCode(), identity.revision(), size, open)
        }.getOrNull()?.let { verified ->
            return verified.retailCrc.hex(8)
        }

        /* Hasep symbols are read at GBA bus addresses, so 0x08000000 maps to ROM offset 0. */
        val symbols = runCatching {
            // Any read shorter than requested aborts the parse, and this step then falls through
            // to the retail engine check.
            HasepSymbols.parse { adr, len -> read(adr - 0x0800_0000L, len)?.takeIf { it.size == len } ?: error("short ROM") }
        }.getOrNull()
        if (symbols != null) {
            // Once Hasep symbols parse, later steps are never tried, even when no wide row comes
            // out.
            val row = hasepWideRow(symbols) ?: return crc
            val set = runCatching { addDerived(crcInt, 0x0171_3508, row) }.getOrDefault(false)
            log("Hasep: ${crcInt.hex(8)} on Heart and Soul's engine, EXPAND row ${if (set) "set" else "refused"}")
            return crc
        }
        /* The retail engine check only applies to BPRE/BPEE images of at most 32 MiB. */
        if (size !in 0L until 0x0200_0001L) return crc
        val proof = runCatching {
            // Game code sits at header offset 0xAC (172) and the revision byte at 0xBC (188).
            val head = read(0, 0xC0)?.takeIf { it.size == 0xC0 } ?: return@runCatching null
            val code = head.asciiString(172, 4)
            if (code != "BPRE" && code != "BPEE") return@runCatching null
            // Reads are clipped at the end of the image, e.g. size 0x1000000, adr 0xFFFFF0, len
            // 0x40 reads 0x10 bytes; out-of-range addresses give null.
            RetailEngine.check(code, head[188].toInt() and 0xFF) { adr, len ->
                if (adr >= 0 && adr.toLong() < size) read(adr.toLong(), minOf(len.toLong(), size - adr).toInt())
                else null
            }
        }.getOrNull() ?: return crc
        val wide = proof.wideRow
        // A row is registered only when RAM proves the build and a wide row exists.
        if (proof.ramProven && wide != null) {
            val set = runCatching { addDerived(crcInt, proof.build.retailCrc, wide) }.getOrDefault(false)
            log("retail engine: ${crcInt.hex(8)} keeps ${proof.build.id}'s engine, EXPAND row ${if (set) "set" else "refused"}")
            return crc
        }
        log("retail engine: ${proof.build.id} not proven for ${crcInt.hex(8)}: ${proof.why.take(4)}")
        return crc
    }

    fun resolve(path: Path, crc: String, fs: FileSystem = FileSystem.SYSTEM): String =
        runCatching {
            val crcInt = (crc.toLongOrNull(16) ?: return@runCatching crc).toInt()
            if (runCatching { knowsWide(crcInt) || knowsField(crcInt) }.getOrDefault(false)) return@runCatching crc
            val size = fs.metadata(path).size ?: return@runCatching crc
            fs.openReadOnly(path).use { file ->
                val readAt: (Long, Int) -> ByteArray? = { adr, len -> file.readUpTo(adr, len) }
                // The identity reader and the stream each open their own source, while offset
                // reads share this handle.
                resolve(crc, RomIdentityReader(readAt, { fs.source(path) }), size, { fs.source(path) }, readAt)
            }
        }.getOrDefault(crc)

    companion object {
        /** Whether a DS game code and revision belongs to a build with known tables. */
        fun ndsKnows(code: String, revision: Int): Boolean =
            (code == "CPUE" && revision == 1) ||
                code in setOf(
                    "CPUF", "IPKE", "IPKD", "IPKF", "IPGE", "IPGD", "IPGF",
                    "IRBO", "IRBF", "IRAO", "IRAF", "IREO", "IRDO", "IMWE",
                ) && revision == 0 ||
                DsPorts.of(code, revision) != null
    }
}
