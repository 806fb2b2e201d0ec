package com.garromex.app.companion.data

import kotlin.math.ceil
import kotlin.math.sqrt

/*
 * Gold / Silver / Crystal PC boxes: 14 boxes of 20 slots. Each box struct starts with a count byte
 * and the species list, then holds 20 × 32-byte box mons from offset 22 and 20 × 11-byte nicknames
 * from offset 882. Box mons share the party layout, so the party decoder serves both.
 */

/** 14 boxes. */
private const val GEN2_NUM_BOXES = 14

/** Slots per box. */
private const val GEN2_BOX_SLOTS = 20

/** Offset in a box of the first mon struct (after the count and the species list). */
private const val GEN2_BOX_MONS = 22
private const val GEN2_BOX_MON_SIZE = 32

/** Bytes per box name. */
private const val GEN2_BOX_NAME_LEN = 9

/** Offset in a box of the nickname block. */
private const val GEN2_BOX_NICKNAMES = 882

/** Bytes per box struct (what one box copies out in one read). */
const val GEN2_BOX_SIZE = 1104

private const val EGG = 253

// Crystal
val GEN2_CRYSTAL_BOXES = Gen2BoxLayout(
    wramx(1, 0xDB72),   // current-box index
    wramx(1, 0xDB75),   // box names
    cartRam(1, 0xAD10), // active box
    cartRam(2, 0xA000),
    7,
)

// Gold / Silver
val GEN2_GOLD_SILVER_BOXES = Gen2BoxLayout(
    wramx(1, 0xD8BC),   // current-box index
    wramx(1, 0xD8BF),   // box names
    cartRam(1, 0xAD6C), // active box
    cartRam(2, 0xA000),
    7,
)

/** The box-system layout for a resolved Gen-2 [cfg], or null when it has no confirmed mapping. */
fun gen2BoxLayoutFor(cfg: Gen2Config): Gen2BoxLayout? = when {
    cfg === GEN2_GOLD || cfg === GEN2_SILVER || cfg in GEN2_GOLD_SILVER_EU -> GEN2_GOLD_SILVER_BOXES
    cfg === GEN2_CRYSTAL || cfg in GEN2_CRYSTAL_EU -> GEN2_CRYSTAL_BOXES
    else -> null
}

/**
 * This is a single-entry cache shared by every caller and guarded by pcBoxesLock.
 */
private var lastGen2Raw: ByteArray? = null
private var lastGen2Boxes: PcBoxes? = null

/** Reads all 14 boxes; any failed read or decode ends as null. */
internal fun readGen2Boxes(r: MemoryReader, cfg: Gen2Config, layout: Gen2BoxLayout): PcBoxes? =
    runCatching { readGen2BoxesRaw(r, cfg, layout) }.getOrNull()

private fun readGen2BoxesRaw(r: MemoryReader, cfg: Gen2Config, layout: Gen2BoxLayout): PcBoxes? {
    // An index of 14 or more rejects the whole read rather than one box.
    val curBox = (r.readCoreMemory(layout.curBox, 1)[0].toInt() and 0xFF)
        .takeIf { it < GEN2_NUM_BOXES } ?: return null
    // 14 box names — prepended to the change-signature, so a rename invalidates the cache
    // instead of showing stale names.
    val names = r.readCoreMemory(layout.boxNames, GEN2_NUM_BOXES * GEN2_BOX_NAME_LEN)
    val boxes = ByteArray(GEN2_NUM_BOXES * GEN2_BOX_SIZE)
    for (i in 0 until GEN2_NUM_BOXES) {
        r.readCoreMemory(layout.boxAt(i, curBox), GEN2_BOX_SIZE).copyInto(boxes, i * GEN2_BOX_SIZE)
    }
    // The cache key is the box index, then the names, then every box, so a change in any of them
    // misses the cache.
    val raw = byteArrayOf(curBox.toByte()) + names + boxes
    synchronized(pcBoxesLock) {
        // The lock covers only the compare and the store, so decoding runs outside it.
        if (raw.contentEquals(lastGen2Raw)) lastGen2Boxes else null
    }?.let { return it }

    val charMap = Gen2Art.chars(false)
    val pcBoxes = PcBoxes(curBox, List(GEN2_NUM_BOXES) { i ->
        val base = i * GEN2_BOX_SIZE
        // A count above 20 is treated as an empty box, so unreadable box data shows no mons.
        val count = (boxes[base].toInt() and 0xFF).takeIf { it <= GEN2_BOX_SLOTS } ?: 0
        val name = buildString {
            for (j in 0 until GEN2_BOX_NAME_LEN) {
                val c = names[i * GEN2_BOX_NAME_LEN + j].toInt() and 0xFF
                if (c == 0 || c == 0x50) break // 0x50 terminates a name
                charMap[c]?.let { append(it) }
            }
        }.trim().ifEmpty { "BOX${i + 1}" }
        val mons = List(GEN2_BOX_SLOTS) { slot ->
            if (slot < count) {
                // The egg marker comes from the species list after the count byte, not from the
                // mon struct.
                val isEgg = (boxes[base + 1 + slot].toInt() and 0xFF) == EGG
                decodeGen2BoxMon(boxes, base + GEN2_BOX_MONS + slot * GEN2_BOX_MON_SIZE, cfg, isEgg)
                    ?.copy(nickname = gen2Nickname(boxes, base + GEN2_BOX_NICKNAMES + slot * 11, cfg.polished))
            } else {
                null
            }
        }
        PcBox(name, -1, mons)
    })
    // A non-egg mon whose stats couldn't be derived isn't cached, so the next read decodes it again.
    if (pcBoxes.boxes.any { b -> b.mons.any { m -> m != null && !m.isEgg && m.stats == null } }) return pcBoxes
    synchronized(pcBoxesLock) {
        lastGen2Raw = raw
        lastGen2Boxes = pcBoxes
    }
    return pcBoxes
}

/**
 * Decodes one 32-byte box mon through the party decoder. Box mons store no HP or stats, so those are
 * rebuilt from species, level, DVs and stat experience. Eggs get no HP or stats.
 */
fun decodeGen2BoxMon(raw: ByteArray, off: Int, cfg: Gen2Config, isEgg: Boolean): Mon? {
    // The same 48-byte decoder as the party — pad the 32-byte box slot so reading "party data" is in range.
    val padded = ByteArray(48).also { raw.copyInto(it, 0, off, off + GEN2_BOX_MON_SIZE) }
    val mon = decodeGen2PartyMon(padded, 0, cfg, isEgg) ?: return null
    if (isEgg) return mon.copy(maxHp = 0, hp = 0, stats = null)
    val species = mon.species
    val level = mon.level
    val stats = mon.stats ?: return mon
    // Without DVs the decoder's own values are kept and not rebuilt.
    val ivs = stats.ivs ?: return mon // couldn't derive — keep what the decoder had
    val derived = gen2BoxStats(cfg, species, level, ivs, stats.evs)
        ?: return mon.copy(stats = null) // couldn't derive (e.g. unknown species)
    return mon.copy(maxHp = derived[0], hp = derived[0], stats = stats.copy(stats = derived))
}

/**
 * Derives a box mon's stats with the Gen-2 formula: `((base + DV) * 2 + bonus) * level / 100`, plus
 * `level + 10` for HP and `5` for the others, capped at 999, where `bonus` = ceil(sqrt(statExp)),
 * capped at 255, / 4. Base stats are reordered to the save order (HP, Atk, Def, Spe, SpAtk, SpDef).
 * Null when the species has no base-stat record.
 */
fun gen2BoxStats(cfg: Gen2Config, species: Int, level: Int, dvs: List<Int>, statExp: List<Int>): List<Int>? {
    val base = cfg.pokedex?.let { PokedexSource.entry(it, species)?.baseStats } ?: return null
    if (base.size != 6) return null
    // The dex order has speed last, while the save puts it fourth, before both special stats.
    val saveBase = listOf(base[0], base[1], base[2], base[5], base[3], base[4])
    return (0 until 6).map { i ->
        val bonus = ceil(sqrt(statExp[i].toDouble())).toInt().coerceAtMost(255) / 4
        val core = (((saveBase[i] + dvs[i]) * 2) + bonus) * level / 100
        (if (i == 0) core + level + 10 else core + 5).coerceAtMost(999)
    }
}

