package com.garromex.app.companion.data

import kotlin.math.ceil
import kotlin.math.sqrt

const val GEN1_BOXES_PER_BANK = 6
const val GEN1_BOX_CHANGED = 0x80
const val GEN1_BOX_MONS = 22
const val GEN1_BOX_MON_SIZE = 33
/**
 * Twelve boxes of 1122 bytes give 13464 bytes of raw data.
 */
const val GEN1_BOX_SIZE = 1122
const val GEN1_BOX_SLOTS = 20
const val GEN1_NUM_BOXES = 12

/** Guards the Game Boy box caches (here and in Gen2Boxes). */
internal val pcBoxesLock = Any()

// Last decoded boxes and the raw bytes they came from, guarded by pcBoxesLock.
private var lastGen1Boxes: PcBoxes? = null
private var lastGen1Raw: ByteArray? = null

val GEN1_RED_BOXES = Gen1BoxLayout(0xD5A0L, 0xDA80L) // 54688 / 55936
val GEN1_YELLOW_BOXES = Gen1BoxLayout(0xD59FL, 0xDA7FL) // 54687 / 55935
val GEN1_RED_DE_BOXES = Gen1BoxLayout(0xD5A5L, 0xDA85L) // 54693 / 55941
val GEN1_YELLOW_DE_BOXES = Gen1BoxLayout(0xD5A4L, 0xDA84L) // 54692 / 55940

val GEN1_GREEN_BOXES =
    Gen1BoxLayout(
        0xD51FL,
        0xD9B2L,
        8,
        30,
        6,
        4,
    )

/** Box layout for a known Gen 1 config, or null. */
fun gen1BoxLayoutFor(cfg: Gen1Config): Gen1BoxLayout? = when {
    cfg === GEN1_YELLOW -> GEN1_YELLOW_BOXES
    cfg === GEN1_YELLOW_DE -> GEN1_YELLOW_DE_BOXES
    // Configs are matched by identity, so an equal but separate Gen1Config instance gets null.
    cfg === GEN1_RED || cfg === GEN1_BLUE -> GEN1_RED_BOXES
    cfg === GEN1_RED_DE || cfg === GEN1_BLUE_DE -> GEN1_RED_DE_BOXES
    cfg === GEN1_RED_FR || cfg === GEN1_BLUE_FR || cfg === GEN1_RED_IT || cfg === GEN1_BLUE_IT ||
        cfg === GEN1_RED_ES || cfg === GEN1_BLUE_ES ->
        GEN1_RED_DE_BOXES
    cfg === GEN1_GREEN_LANDAR -> GEN1_GREEN_BOXES
    else -> null
}

/** Reads all PC boxes, or null on an invalid current box or any read error. */
fun readGen1Boxes(r: MemoryReader, cfg: Gen1Config, layout: Gen1BoxLayout): PcBoxes? =
    runCatching { readGen1BoxesRaw(r, cfg, layout) }.getOrNull()

private fun readGen1BoxesRaw(r: MemoryReader, cfg: Gen1Config, layout: Gen1BoxLayout): PcBoxes? {
    val curByte = r.readCoreMemory(layout.curBox, 1)[0]
    // Bit 7 marks that the other boxes are in cart RAM. Without that bit, only the current box is
    // read and the rest stay zeroed, which decodes as empty.
    val cur = curByte.toInt() and 0x7F
    val livePcValid = cur < layout.numBoxes
    // A value such as 0x0C with 12 boxes is out of range and gives null.
    if (!livePcValid) return null
    val livePcInCartRam = (curByte.toInt() and GEN1_BOX_CHANGED) != 0
    val n = layout.numBoxes * layout.boxSize
    val raw = ByteArray(n)
    for (i in 0 until layout.numBoxes) {
        // With six boxes per bank, box index 7 reads bank 3 at 0xA000 + 1 * 1122 = 0xA462.
        val src = when {
            i == cur -> layout.activeBox
            // other boxes are stored in cart RAM banks starting at bank 2
            livePcInCartRam ->
                cartRam(
                    2 + i / layout.perBank,
                    0xA000 + (i % layout.perBank) * layout.boxSize,
                )
            else -> continue
        }
        r.readCoreMemory(src, layout.boxSize).copyInto(raw, i * layout.boxSize)
    }
    // The current-box byte is part of the key, so switching boxes invalidates the cache even when
    // the box bytes are unchanged.
    val fingerprint = byteArrayOf(curByte) + raw

    val fromCache = synchronized(pcBoxesLock) {
        if (lastGen1Raw?.contentEquals(fingerprint) == true) lastGen1Boxes else null
    }
    if (fromCache != null) return fromCache

    val charset = cfg.charset ?: gen1Charset(cfg.language)
    val boxes = List(layout.numBoxes) { b ->
        val bOff = b * layout.boxSize
        // A count above the slot limit marks the whole box empty rather than clamping it.
        val count = (raw[bOff].toInt() and 0xFF).takeIf { it <= layout.slots } ?: 0
        val mons =
            List(layout.slots) { i ->
                if (i < count) {
                    decodeGen1BoxMon(raw, bOff + layout.monsOff + i * GEN1_BOX_MON_SIZE, cfg)?.copy(
                        nickname =
                            gen1Nickname(
                                raw,
                                bOff + layout.nicknamesOff + i * layout.nameLength,
                                charset,
                                layout.nameLength,
                            ),
                    )
                } else {
                    null
                }
            }
        PcBox("BOX${b + 1}", -1, mons)
    }
    val result = PcBoxes(cur, boxes)
    // Results with a mon lacking stats are not cached.
    if (result.boxes.any { box -> box.mons.any { mon -> mon != null && mon.stats == null } }) {
        return result
    }
    synchronized(pcBoxesLock) {
        lastGen1Raw = fingerprint
        lastGen1Boxes = result
    }
    return result
}

/** Decodes a 33-byte box mon through the party decoder and recomputes its stats. */
fun decodeGen1BoxMon(raw: ByteArray, off: Int, cfg: Gen1Config): Mon? {
    val minimal = ByteArray(GEN1_PARTY_MON_SIZE)
    // An offset within 33 bytes of the array end throws here, and readGen1Boxes turns that into
    // null.
    raw.copyInto(minimal, startIndex = off, endIndex = off + GEN1_BOX_MON_SIZE)
    minimal[33] = raw[off + 3] // party-struct level taken from the box level byte
    val m = decodeGen1PartyMon(minimal, 0, cfg) ?: return null
    val base = m.stats ?: return m.copy(stats = null)
    val ivs = base.ivs ?: return m.copy(stats = null)
    val stats = gen1BoxStats(cfg, m.species, m.level, ivs, base.evs) ?: return m.copy(stats = null)
    val maxHp = stats[0]
    // Current HP is capped at the recomputed maximum.
    return m.copy(hp = m.hp.coerceAtMost(maxHp), maxHp = maxHp, stats = base.copy(stats = stats))
}

/** Gen 1 stats (HP first) from base stats, DVs and stat exp; null without base stats. */
fun gen1BoxStats(cfg: Gen1Config, species: Int, level: Int, dvs: List<Int>, statExp: List<Int>): List<Int>? {
    val pokedex = cfg.pokedex ?: return null
    val base = PokedexSource.entry(pokedex, species)?.baseStats
    // dvs and statExp need at least five entries each, or the List builder throws.
    if (base == null || base.size != 5) return null
    return List(5) { i ->
        val statExpBonus = ceil(sqrt(statExp[i].toDouble())).toInt().coerceAtMost(255) / 4
        val lvl =
            ((((base[i] + dvs[i]) * 2 + statExpBonus) * level) / 100).let {
                if (i == 0) it + level + 10 else it + 5
            }
        lvl.coerceAtMost(999)
    }.let { list -> list + list[4] } // the fifth stat is repeated as the sixth
}
