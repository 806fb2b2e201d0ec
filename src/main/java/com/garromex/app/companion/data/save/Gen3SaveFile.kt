package com.garromex.app.companion.data.save

import com.garromex.app.companion.i18n.tr
import kotlin.math.max

/**
 * A parsed Gen 3 save.
 *
 * ## The save file
 *
 * 14 sectors of 4096 bytes, twice (slot 0 at 0x0000, slot 1 at 0xE000): each sector holds its data,
 * then at 0xFF4 the sector id (2 bytes), the checksum (2), the signature (4) and the save counter (4).
 * The game loads the slot with the newer counter and saves over the other one.
 *
 * SaveBlock2 (sector 0), SaveBlock1 (sectors 1..4) and the PC (sectors 5..13) are split over the
 * sectors of a slot; the sectors are stored rotated, starting at [rotation].
 */
class Gen3SaveFile private constructor(
    val format: Gen3SaveFormat,
    /** The bytes of the whole save. */
    val raw: ByteArray,

    /** The slot the game loads. */
    val slot: Int,
    /** The save counter of the loaded slot. */
    val counter: Long,
    /** Which physical sector holds sector 0 of the loaded slot. */
    val rotation: Int,
    /** The state of the other slot. */
    val otherSlot: SlotStatus,

    /** SaveBlock2 ([Gen3SaveFormat.saveBlock2Size]). */
    val saveBlock2: ByteArray,
    /** SaveBlock1 ([Gen3SaveFormat.saveBlock1Size]). */
    val saveBlock1: ByteArray,
    /** The PC boxes. */
    val storage: ByteArray,

    val rules: Gen3Rules,

    /** Bytes in front of SaveBlock2 / SaveBlock1 ([Gen3SaveFormat.blockLead]), written back unchanged. */
    private val lead2: ByteArray = ByteArray(0),
    private val lead1: ByteArray = ByteArray(0),

    /** The blocks as a CFRU save lays them out; null unless the format is CFRU. */
    private val cfruReal: CfruSave.Real? = null,
    /** The raw storage of a Soul Gold save; null unless the format is Soul Gold. */
    private val soulGoldStorage: ByteArray? = null,
) {

    /**
     * Returns a copy of the save with the given blocks written to the other slot, with the next save
     * counter, the way the game saves. Throws if the written save doesn't read back the same.
     */
    fun withBlocks(saveBlock2: ByteArray, saveBlock1: ByteArray, storage: ByteArray): ByteArray {
        // All three blocks must have this format's exact sizes.
        require(
            saveBlock2.size == format.saveBlock2Size &&
                saveBlock1.size == format.saveBlock1Size &&
                storage.size == format.storageSize,
        ) { "block sizes don't match ${format.label}" }

        // raw stays unchanged, and the result is a new array.
        val out = raw.copyOf()
        val newSlot = 1 - slot

        // The new slot gets the next counter and is rotated one sector further.
        val newCounter = (counter + 1) and 0xFFFFFFFFL
        // For example, rotation 13 becomes 0.
        val newRotation = (rotation + 1) % SECTORS_PER_SLOT

        if (format.cfru) {
            val vir = CfruSave.Virtual(saveBlock2, saveBlock1, storage)
            // parse() sets cfruReal for every CFRU save.
            val fresh = CfruSave.toReal(vir, cfruReal!!, rules, format.cfruLite)
            // Split the parasite data into the tails of the sectors that carry it.
            val fresher = HashMap<Int, ByteArray>()
            var pos = 0
            // The parasite data is cut in TAILS order, the same order parse() uses to join it.
            for ((sec, off, len) in CfruSave.TAILS) {
                fresher[sec] = fresh.parasite.copyOfRange(pos, pos + len)
                // The parasite layout requires every tail to end exactly at byte 4080 of its
                // sector.
                check(off + len == 4080)
                pos += len
            }

            for (index in 0 until SECTORS_PER_SLOT) {
                // Sector id `index` sits at physical sector (index + rotation) % 14 of its slot.
                // For example, new slot 1, rotation 3 and index 12 give physical sector 15.
                val dst = (newSlot * SECTORS_PER_SLOT + (index + newRotation) % SECTORS_PER_SLOT) * SECTOR
                val src = (slot * SECTORS_PER_SLOT + (rotation + index) % SECTORS_PER_SLOT) * SECTOR
                // The whole old sector is copied first, so bytes not rewritten below carry over.
                raw.copyInto(out, dst, src, src + SECTOR)

                // CFRU packs 4080 bytes of a block into each sector.
                val chunk = format.chunkSize(index)
                val (block, offset) = when (index) {
                    0 -> fresh.sb2 to 0
                    in 1..4 -> fresh.sb1 to (index - 1) * 4080
                    else -> fresh.storage to (index - 5) * 4080
                }
                block.copyInto(out, dst, offset, offset + chunk)

                // The parasite data goes right after the sector's data.
                fresher[index]?.copyInto(out, dst + chunk)

                putU16(out, dst + ID_OFF, index)
                putU16(out, dst + CHECKSUM_OFF, checksum(out, dst, chunk))
                putU32(out, dst + SIGNATURE_OFF, format.signature)
                putU32(out, dst + COUNTER_OFF, newCounter)
            }
            // The extra data lives in sectors 30 and 31, outside both slots.
            if (!format.cfruLite) {
                // 2 * 2040 = 4080 bytes go to each of sectors 30 and 31, matching what parse()
                // reads back.
                fresh.extra.copyInto(out, 30 * SECTOR, 0, 2 * 2040)
                fresh.extra.copyInto(out, 31 * SECTOR, 2 * 2040, 4 * 2040)
            }

            // The new bytes must read back as the blocks that were written.
            val back = CfruSave.toVirtual(fresh, rules, format.cfruLite)
            verifyWritten(out, back.sb2, back.sb1, back.storage)?.let {
                error("save write check failed: $it")
            }
            return out
        }
        if (format.soulGold) {
            // parse() sets soulGoldStorage for every Soul Gold save.
            val (s1, s2) = SoulGoldSave.toReal(saveBlock1, storage, soulGoldStorage!!)

            for (index in 0 until SECTORS_PER_SLOT) {
                val dst = (newSlot * SECTORS_PER_SLOT + (index + newRotation) % SECTORS_PER_SLOT) * SECTOR
                val src = (slot * SECTORS_PER_SLOT + (rotation + index) % SECTORS_PER_SLOT) * SECTOR
                raw.copyInto(out, dst, src, src + SECTOR)

                val chunk = format.chunkSize(index)
                val (block, offset) = when (index) {
                    0 -> saveBlock2 to 0
                    in 1..4 -> s1 to (index - 1) * DATA
                    else -> s2 to (index - 5) * DATA
                }
                block.copyInto(out, dst, offset, offset + chunk)

                putU16(out, dst + ID_OFF, index)
                putU16(out, dst + CHECKSUM_OFF, checksum(out, dst, chunk))
                putU32(out, dst + SIGNATURE_OFF, SIGNATURE)
                putU32(out, dst + COUNTER_OFF, newCounter)
            }
            // The per-slot extra sectors are copied over and given the new id and counter.
            for (index in SoulGoldSave.SLOT_SECTORS) {
                // Slot s's copy of extra sector `index` sits at physical sector index + s.
                val src = (slot + index) * SECTOR
                val dst = (newSlot + index) * SECTOR
                raw.copyInto(out, dst, src, src + SECTOR)
                // The id and counter are rewritten so the sector belongs to the new slot.
                putU16(out, dst + ID_OFF, newSlot + index)
                putU32(out, dst + COUNTER_OFF, newCounter)
            }

            // The check compares against s1/s2 converted back, not against the arguments.
            val back = SoulGoldSave.toVirtual(s1, s2)
            verifyWritten(out, saveBlock2, back.first, back.second)?.let {
                error("save write check failed: $it")
            }
            return out
        }
        for (index in 0 until SECTORS_PER_SLOT) {
            val dst = (newSlot * SECTORS_PER_SLOT + (index + newRotation) % SECTORS_PER_SLOT) * SECTOR
            // The sector is cleared first. Bytes between a short chunk and DATA therefore end up
            // zero rather than stale.
            out.fill(0, dst, dst + SECTOR)

            val chunk = format.chunkSize(index)
            val (block, offset) = when (index) {
                // The lead bytes go back in front, so sector offsets match the lead-shifted layout
                // parse() read.
                0 -> (lead2 + saveBlock2) to 0
                in 1..4 -> (lead1 + saveBlock1) to (index - 1) * DATA
                else -> storage to (index - 5) * DATA
            }
            block.copyInto(out, dst, offset, offset + chunk)

            // Keep the old sector's spare bytes after the data (SaveBlock3).
            val head = max(chunk, DATA)
            val src = (slot * SECTORS_PER_SLOT + (rotation + index) % SECTORS_PER_SLOT) * SECTOR
            raw.copyInto(out, dst + head, src + head, src + ID_OFF)

            putU16(out, dst + ID_OFF, index)
            // The checksum covers only the chunk, so it must be taken after the data is copied in.
            putU16(out, dst + CHECKSUM_OFF, checksum(out, dst, chunk))
            putU32(out, dst + SIGNATURE_OFF, SIGNATURE)
            putU32(out, dst + COUNTER_OFF, newCounter)
        }

        // The new bytes must read back as the blocks that were written.
        verifyWritten(out, saveBlock2, saveBlock1, storage)?.let {
            error("save write check failed: $it")
        }
        return out
    }

    /** The spare bytes after the data of each sector of slot `slot`, in sector id order. */
    private fun sectorTails(bytes: ByteArray, slot: Int, rotation: Int): List<ByteArray> =
        List(SECTORS_PER_SLOT) { index ->
            val cabeza = max(format.chunkSize(index), DATA)
            val base = (slot * SECTORS_PER_SLOT + (index + rotation) % SECTORS_PER_SLOT) * SECTOR
            bytes.copyOfRange(base + cabeza, base + ID_OFF)
        }

    /**
     * Checks the written bytes by reading them back and comparing. Returns null, or what went wrong.
     */
    fun verifyWritten(
        written: ByteArray,
        saveBlock2: ByteArray,
        saveBlock1: ByteArray,
        storage: ByteArray,
    ): String? {
        if (written.size != raw.size) return "size changed"

        val back = parse(written, format, rules)
        if (back !is Parsed.Ok) return "doesn't read back"
        val read = back.save
        // The new slot must win newer(), otherwise the game keeps loading the old save.
        if (read.slot == slot) return "the game would still load the old slot"
        // Wraps the same way withBlocks() does.
        if (read.counter != (counter + 1) and 0xFFFFFFFFL) return "wrong save counter"
        // The slot just overwritten must still parse, so the previous save remains as a fallback.
        if (read.otherSlot != SlotStatus.OK) return "the previous save didn't survive"

        listOf(
            Triple("SaveBlock2", read.saveBlock2, saveBlock2),
            Triple("SaveBlock1", read.saveBlock1, saveBlock1),
            Triple("the PC", read.storage, storage),
        ).forEach { (name, got, expected) ->
            if (!got.contentEquals(expected)) {
                val mismatch = got.indices.firstOrNull { it >= expected.size || got[it] != expected[it] }
                return "blocks differ after reading back (" + name + " at 0x" + mismatch?.toString(16) + ")"
            }
        }

        // The spare bytes of every sector must have moved along unchanged.
        if (!format.cfru && !format.soulGold) {
            val before = sectorTails(raw, slot, rotation)
            // Each side uses its own rotation, so tails are compared by sector id, not by physical
            // place.
            val after = sectorTails(written, read.slot, read.rotation)
            before.indices.firstOrNull { !before[it].contentEquals(after[it]) }?.let {
                return "sector " + it + "'s spare bytes (SaveBlock3) changed"
            }
        }

        // Nothing outside the new slot may change.
        val base = (1 - slot) * 14 * SECTOR
        val range = base until base + 14 * SECTOR
        // Full CFRU rewrites sectors 30 and 31 too.
        val cfruExtra = if (format.cfru && !format.cfruLite) 30 * SECTOR until 32 * SECTOR else IntRange.EMPTY
        // Besides the new slot, the CFRU extra sectors and the new slot's Soul Gold extra sectors are rewritten.
        val soulGoldExtra = if (format.soulGold) {
            // it + 1 - slot is it + newSlot, the same place withBlocks() writes to.
            SoulGoldSave.SLOT_SECTORS.map { (it + 1 - slot) * SECTOR }
        } else {
            emptyList()
        }
        for (i in raw.indices) {
            if (i in range || i in cfruExtra || soulGoldExtra.any { i in it until it + SECTOR }) continue
            if (raw[i] != written[i]) return "a byte outside the new slot changed (0x" + i.toString(16) + ")"
        }
        return null
    }

    /** Result of parsing a save. */
    sealed class Parsed {
        class Ok(val save: Gen3SaveFile) : Parsed()
        class Failed(val reason: String) : Parsed()
    }

    enum class SlotStatus { OK, EMPTY, CORRUPT }

    companion object {
        const val SECTOR = 4096
        const val SECTORS_PER_SLOT = 14
        const val MIN_SIZE = 28 * SECTOR
        /** Data bytes per sector. */
        const val DATA = 3968
        /** Sector id, checksum, signature, save counter. */
        const val ID_OFF = 4084
        const val CHECKSUM_OFF = ID_OFF + 2
        const val SIGNATURE_OFF = CHECKSUM_OFF + 2
        const val COUNTER_OFF = SIGNATURE_OFF + 4
        const val SIGNATURE = 0x08012025L

        /**
         * The player's gender from the newest sector 0 found: true for female, false for male,
         * null if none is found.
         */
        fun playerFemale(bytes: ByteArray): Boolean? {
            var best = -1L
            var result: Boolean? = null
            // At most 32 sectors are scanned.
            for (fragment in 0 until minOf(32, bytes.size / SECTOR)) {
                val base = fragment * SECTOR
                // Accepts sectors with either the standard signature or the UNBOUND one.
                if (u32(bytes, base + Gen3SaveFile.SIGNATURE_OFF) !in setOf(Gen3SaveFile.SIGNATURE, Gen3SaveFormat.UNBOUND.signature)) continue
                if (u16(bytes, base + Gen3SaveFile.ID_OFF) != 0) continue
                val counter = u32(bytes, base + Gen3SaveFile.COUNTER_OFF)
                // Byte 8 of SaveBlock2. Any value other than 0 or 1 is skipped.
                val gender = bytes[base + 8].toInt() and 0xFF
                // best starts at -1, so a counter of 0 still counts. On a tie, the earlier sector
                // stays.
                if (counter > best && gender <= 1) { best = counter; result = gender == 1 }
            }
            return result
        }

        fun checksum(b: ByteArray, off: Int, size: Int): Int {
            var s = 0L
            for (i in 0 until size / 4) s += u32(b, off + i * 4)
            s = s and 0xFFFFFFFFL
            // Sums the 32-bit little words, then folds the high half into the low half. For
            // example, a sum of 0x00012345 gives 0x0001 + 0x2345 = 0x2346. Bytes past the last
            // whole word are ignored.
            return ((s shr 16) + s).toInt() and 0xFFFF
        }

        /** One slot as read: its state, its save counter and where each sector id sits. */
        private class Slot(
            val status: SlotStatus,
            /** Save counter of the slot. */
            val counter: Long,
            /** Whether all valid sectors carry the same counter. */
            val sameCounter: Boolean,
            /** Byte offset of each sector id in the save, or -1 if it is missing. */
            val sectorBase: IntArray,
        )

        /** 0 if the first counter is the newer one, else 1; the counter may wrap around. */
        private fun newer(c0: Long, c1: Long): Int {
            /**
             * The counter wraps around, so 0xFFFFFFFF against 0 counts 0 as newer. Otherwise the
             * larger counter wins, and a tie picks slot 0.
             */
            val a = c0 == 0xFFFFFFFFL && c1 == 0L
            val b = c0 == 0L && c1 == 0xFFFFFFFFL
            val first = if (a || b) !a else c0 >= c1
            return if (first) 0 else 1
        }

        fun parse(bytes: ByteArray, format: Gen3SaveFormat, rules: Gen3Rules = format.rules): Parsed {
            // 28 sectors = both slots = 114688 bytes.
            if (bytes.size < MIN_SIZE) {
                return Parsed.Failed(tr("Too small for a Gen 3 save ({0} bytes)", bytes.size))
            }
            val slots = (0..1).map { readSlot(bytes, it, format) }
            val valid = slots.indices.filter { slots[it].status == SlotStatus.OK }
            if (valid.isEmpty()) {
                return Parsed.Failed(
                    if (slots.any { it.status != SlotStatus.EMPTY }) {
                        tr("Neither save slot is intact - the game would call this save corrupted")
                    } else {
                        tr("The save is empty - save once in the game first")
                    },
                )
            }

            // A single intact slot is used whatever its counter is.
            val slot = if (valid.size == 1) valid.single() else newer(slots[0].counter, slots[1].counter)
            val s = slots[slot]
            // The loaded slot's valid sectors must all carry one counter.
            if (!s.sameCounter) return Parsed.Failed(tr("The save's sectors disagree on its save counter"))
            val other = slots[1 - slot]

            if (format.cfru) {
                // Full CFRU keeps extra data in sectors 30 and 31, so it needs 32 sectors (131072
                // bytes).
                if (!format.cfruLite && bytes.size < 32 * SECTOR) {
                    return Parsed.Failed(tr("Too small for a Gen 3 save ({0} bytes)", bytes.size))
                }

                val o2 = ByteArray(3876)
                val o1 = ByteArray(15720)
                val st = ByteArray(33744)
                val parasite = ByteArray(3780)

                // For each sector with a tail: where the tail starts, its length and its place in the parasite data.
                val tail = LinkedHashMap<Int, Triple<Int, Int, Int>>()
                var pos = 0
                // pos accumulates, giving each tail its offset into the parasite buffer in TAILS
                // order.
                for ((sec, off, len) in CfruSave.TAILS) { tail[sec] = Triple(off, len, pos); pos += len }

                // CFRU packs 4080 bytes of a block into each sector.
                for (index in 0 until SECTORS_PER_SLOT) {
                    val base = s.sectorBase[index]
                    val chunk = format.chunkSize(index)
                    when (index) {
                        0 -> bytes.copyInto(o2, 0, base, base + chunk)
                        in 1..4 -> bytes.copyInto(o1, (index - 1) * 4080, base, base + chunk)
                        else -> bytes.copyInto(st, (index - 5) * 4080, base, base + chunk)
                    }
                    tail[index]?.let { (off, len, ps) -> bytes.copyInto(parasite, ps, base + off, base + off + len) }
                }

                val extra = if (format.cfruLite) ByteArray(0) else {
                    bytes.copyOfRange(30 * SECTOR, 30 * SECTOR + 4080) +
                        bytes.copyOfRange(31 * SECTOR, 31 * SECTOR + 4080)
                }
                val real = CfruSave.Real(o2, o1, st, parasite, extra)
                // A failed conversion becomes a Failed result instead of an exception.
                val vr = runCatching { CfruSave.toVirtual(real, rules, format.cfruLite) }
                    .getOrElse { return Parsed.Failed(it.message ?: "PC") }
                return Parsed.Ok(
                    Gen3SaveFile(
                        format, bytes.copyOf(), slot, s.counter, s.sectorBase[0] / SECTOR % SECTORS_PER_SLOT,
                        other.status, vr.sb2, vr.sb1, vr.storage, rules, cfruReal = real,
                    ),
                )
            }

            if (format.soulGold) {
                val o2 = ByteArray(format.saveBlock2Size)
                val o1 = ByteArray(15872)
                val st = ByteArray(34744)
                for (index in 0 until SECTORS_PER_SLOT) {
                    val base = s.sectorBase[index]
                    val chunk = format.chunkSize(index)
                    when (index) {
                        0 -> bytes.copyInto(o2, 0, base, base + chunk)
                        in 1..4 -> bytes.copyInto(o1, (index - 1) * DATA, base, base + chunk)
                        else -> bytes.copyInto(st, (index - 5) * DATA, base, base + chunk)
                    }
                }
                val vr = SoulGoldSave.toVirtual(o1, st)
                return Parsed.Ok(
                    Gen3SaveFile(
                        format, bytes.copyOf(), slot, s.counter, s.sectorBase[0] / SECTOR % SECTORS_PER_SLOT,
                        other.status, o2, vr.first, vr.second, rules, soulGoldStorage = st,
                    ),
                )
            }

            val lead = format.blockLead
            // The buffers hold the lead bytes in front of each block. These are split off below
            // and written back by withBlocks().
            val sb2 = ByteArray(format.saveBlock2Size + lead)
            val sb1 = ByteArray(format.saveBlock1Size + lead)
            val storage = ByteArray(format.storageSize)
            for (index in 0 until SECTORS_PER_SLOT) {
                val base = s.sectorBase[index]
                val chunk = format.chunkSize(index)
                when (index) {
                    0 -> bytes.copyInto(sb2, 0, base, base + chunk)
                    in 1..4 -> bytes.copyInto(sb1, (index - 1) * DATA, base, base + chunk)
                    else -> bytes.copyInto(storage, (index - 5) * DATA, base, base + chunk)
                }
            }

            // The lead bytes are kept apart ([lead2]/[lead1]) and written back in front of the blocks.
            return Parsed.Ok(
                Gen3SaveFile(
                    format, bytes.copyOf(), slot, s.counter, s.sectorBase[0] / SECTOR % SECTORS_PER_SLOT,
                    other.status, sb2.copyOfRange(lead, sb2.size), sb1.copyOfRange(lead, sb1.size), storage, rules,
                    lead2 = sb2.copyOf(lead), lead1 = sb1.copyOf(lead),
                ),
            )
        }

        private fun readSlot(b: ByteArray, slot: Int, format: Gen3SaveFormat): Slot {
            val counters = HashSet<Long>()
            val sectorBase = IntArray(SECTORS_PER_SLOT) { -1 }
            var found = false
            var have = 0
            var counter = 0L
            for (index in 0 until SECTORS_PER_SLOT) {
                val base = (slot * SECTORS_PER_SLOT + index) * SECTOR
                // A sector without this format's signature is ignored. If no sector has it, the
                // slot is EMPTY.
                if (u32(b, base + SIGNATURE_OFF) != format.signature) continue
                found = true
                val cual = u16(b, base + ID_OFF)
                // A sector with the signature but a bad id or checksum doesn't count.
                if (cual >= SECTORS_PER_SLOT) continue
                if (u16(b, base + CHECKSUM_OFF) != checksum(b, base, format.chunkSize(cual))) continue
                // A repeated sector id makes the slot CORRUPT at once.
                if (sectorBase[cual] >= 0) return Slot(SlotStatus.CORRUPT, 0, false, sectorBase)

                sectorBase[cual] = base
                have = have or (1 shl cual)
                // Keeps the last valid sector's counter. The set records whether they all agree.
                counter = u32(b, base + COUNTER_OFF)
                counters.add(counter)
            }
            val status = when {
                !found -> SlotStatus.EMPTY
                // The mask is 0b11111111111111 (0x3FFF): the slot is OK only when each sector id
                // 0..13 appears once with a valid checksum.
                have == (0b11111111111111 shl 1) shr 1 -> SlotStatus.OK
                else -> SlotStatus.CORRUPT
            }
            // With no valid sector the set is empty, so sameCounter is false.
            return Slot(status, counter, counters.size == 1, sectorBase)
        }
    }
}
