package com.garromex.app.n3ds

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.min

/**
 * Wild Pokémon encounter tables for the 3DS games, read straight from the
 * cartridge's RomFS. Every table names its method (grass, surfing, a rod,
 * ...) with each species' level range and encounter chance.
 *
 *  - **X/Y and ORAS**: each zone's decompressed `ZO` blob holds the slots
 *    between the offsets at `0x10` and `0x14`, after a fixed header
 *    (16 bytes on X/Y, 14 on ORAS), followed by three hordes of five.
 *  - **Sun/Moon**: the encounter GARC holds eleven files per encounter id;
 *    file `11·id + 9` carries the encounter sets (716 bytes, two tables of
 *    356), file `11·id` the zone scripts.
 *
 * Slot entries: `species:11, form:5`, then bytes `{minLv, maxLv}`.
 */
object Gen6Wild {

    private const val HORDE_SIZE = 5
    private const val HORDES = 3
    private const val SLOT = 4
    private const val SM_TABLE = 356
    private const val SM_SET = 716

    /**
     * Each odds array sums to 100. For grass: 20+20+4·10+5+5+4+4+1+1 = 100.
     */
    private val GRASS = intArrayOf(20, 20, 10, 10, 10, 10, 5, 5, 4, 4, 1, 1)
    private val WATER = intArrayOf(50, 30, 15, 4, 1)
    private val ROD = intArrayOf(60, 35, 5)

    /** X/Y encounter tables, in on-disk order. */
    private val TABLES: List<Pair<String?, IntArray>> = listOf(
        "GRASS / CAVE" to GRASS,
        "YELLOW FLOWERS" to GRASS,
        "PURPLE FLOWERS" to GRASS,
        "RED FLOWERS" to GRASS,
        "TALL GRASS" to GRASS,
        "SURFING" to WATER,
        "ROCK SMASH" to WATER,
        "OLD ROD" to ROD,
        "GOOD ROD" to ROD,
        "SUPER ROD" to ROD,
    )

    /** ORAS has no flower tables; a `null` name marks a block that is read but not shown. */
    private val TABLES_ORAS: List<Pair<String?, IntArray>> = listOf(
        "GRASS / CAVE" to GRASS,
        "TALL GRASS" to GRASS,
        null to intArrayOf(0, 0, 0),
        "SURFING" to WATER,
        "ROCK SMASH" to WATER,
        "OLD ROD" to ROD,
        "GOOD ROD" to ROD,
        "SUPER ROD" to ROD,
    )

    class Slot(val species: Int, val form: Int, val minLevel: Int, val maxLevel: Int, val percent: Int)
    class Table(val method: String, val slots: List<Slot>)

    /** Cart path and size → per-zone encounter tables. */
    private val cache = HashMap<String, List<List<Table>>>()

    /** Last failure of [load]. */
    @Volatile
    var lastError: Throwable? = null

    fun load(cart: File, layout: N3dsLayout = N3dsLayout.XY): List<List<Table>>? {
        // Holding the lock for the whole parse means concurrent calls for one cart read the RomFS
        // only once.
        synchronized(cache) {
            val key = cart.absolutePath + ":" + cart.length()
            // The key includes the file length, so a same-path file of another size is parsed
            // again. Failures and null results are never cached, so they are retried.
            cache[key]?.let { return it }
            return runCatching {
                RomFs(cart).use { fs ->
                    if (layout.family == N3dsLayout.Family.SM) return@use sunMoon(fs)
                    val zo = fs.read(layout.zonesPath)?.let { Gen6Text.garcFiles(it) }
                        ?: return@use null
                    // The last file of the zone GARC (the last two on ORAS) is not read as a zone,
                    // so list index i is zone i.
                    zo.dropLast(if (layout.family == N3dsLayout.Family.ORAS) 2 else 1)
                        .map { tables(Gen6Text.unlz(it), layout.family == N3dsLayout.Family.ORAS) }
                }
            }.onFailure { lastError = it }.getOrNull()?.also { cache[key] = it }
        }
    }

    /** One zone record's decompressed `ZO` blob → its encounter tables. */
    fun tables(zo: ByteArray, oras: Boolean = false): List<Table> {
        // Twenty-four bytes is the least that holds the offsets read at 0x10 and 0x14.
        if (zo.size < 24 || String(zo, 0, 2, Charsets.US_ASCII) != "ZO") return emptyList()
        val hdr = ByteBuffer.wrap(zo).order(ByteOrder.LITTLE_ENDIAN)
        if ((hdr.getShort(2).toInt() and 0xFFFF) < 4) return emptyList()
        val enc = hdr.getInt(0x10)
        val end = hdr.getInt(0x14)
        val recLen = if (oras) 14 else 16
        // The block must hold the header plus at least one slot and must end inside the blob.
        if (end - enc < recLen + 4 || end > zo.size) return emptyList()
        var off = enc + recLen

        fun slot(pct: Int): Slot? {
            // Once the block runs out, every remaining slot, hordes included, comes back null.
            if (off + SLOT > end) return null
            val v = hdr.getShort(off).toInt() and 0xFFFF
            val minL = zo[off + 2].toInt() and 0xFF
            val maxL = zo[off + 3].toInt() and 0xFF
            // The offset advances before the empty check, so an empty slot still uses its four
            // bytes and later tables stay aligned.
            off += SLOT
            val species = v and 0x7FF
            if (species == 0) return null
            // Levels stored high-to-low are swapped. The form is the upper five bits.
            return Slot(species, v ushr 11, min(minL, maxL), max(minL, maxL), pct)
        }

        val result = mutableListOf<Table>()
        for ((name, pcts) in (if (oras) TABLES_ORAS else TABLES)) {
            // Each position in the odds array reads one slot. The unnamed ORAS block still uses
            // its three slots before SURFING is read.
            val slots = pcts.asList().mapNotNull(::slot)
            if (name != null && slots.isNotEmpty()) result += Table(name, slots)
        }
        // Three hordes of five, each horde at its rod odds, pooled into one table.
        val horde = (0 until HORDES).flatMap { h -> (0 until HORDE_SIZE).mapNotNull { slot(ROD[h]) } }
        if (horde.isNotEmpty()) result += Table("HORDES", horde)
        return result
    }

    // -- Sun/Moon ----------------------------------------------------------

    /** A species' merged chance, level range and form. */
    private class Met(var percent: Int, var min: Int, var max: Int, val form: Int)

    /** Candidate encounter GARC paths; the first one present is used. */
    private val SM_ENCOUNTERS = listOf("a/0/8/2", "a/0/8/3")

    private fun sunMoon(fs: RomFs): List<List<Table>>? {
        // Zone count from the first file of a/0/7/7.
        val encdata = fs.read("a/0/7/7")?.let { Gen6Text.garcFiles(it) } ?: return null
        val records = Gen6Text.unlz(encdata.getOrNull(0) ?: return null)
        /**
         * Any remainder smaller than one record is not counted as a zone.
         */
        val areas = records.size / N3dsLayout.SM.zoneRecord

        // a/0/9/1: zone id (u16) -> encounter id, plus the inverse
        // encounter id -> [zone id].
        val areaOf = HashMap<Int, Int>()
        val areasOf = HashMap<Int, MutableList<Int>>()
        fs.read("a/0/9/1")?.let { enable ->
            Gen6Text.garcFiles(enable)?.forEach { garc ->
                val buf = Gen6Text.packed(Gen6Text.unlz(garc)).getOrNull(0) ?: return@forEach
                // Sixteen bytes are needed to read the entry range at 8 and 12.
                if (buf.size < 16) return@forEach
                val bb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN)
                var p = bb.getInt(8)
                val end = min(bb.getInt(12), buf.size)
                while (p + 4 <= end) {
                    val areaId = bb.getShort(p).toInt() and 0xFFFF
                    val encId = bb.getShort(p + 2).toInt() and 0xFFFF
                    // A later entry for the same zone id replaces the earlier one, while areasOf
                    // keeps every pairing.
                    areaOf[areaId] = encId
                    areasOf.getOrPut(encId) { mutableListOf() }.add(areaId)
                    p += 4
                }
            }
        }

        /**
         * Probing set file 9 decides which folder is used for all encounter ids.
         */
        val encountFolder = SM_ENCOUNTERS.firstOrNull { fs.garcFile(it, 9) != null } ?: return null
        val areaCache = HashMap<Int, List<Table>>()
        /**
         * Each encounter id is parsed once, and all of its zones are filled then.
         */
        val claimed = HashSet<Int>()
        return (0 until areas).map { zone ->
            areaOf[zone]?.let { encId ->
                if (claimed.add(encId)) {
                    val setFile = 11 * encId + 9
                    // A missing file becomes an empty array, which gives no sets.
                    val sets = Gen6Text.packed(Gen6Text.unlz(fs.garcFile(encountFolder, setFile) ?: ByteArray(0)))
                    val scripts = Gen6Text.packed(Gen6Text.unlz(fs.garcFile(encountFolder, 11 * encId) ?: ByteArray(0)))
                    // The sets are divided among all zones sharing this encounter id.
                    val ids = areasOf[encId] ?: emptyList()
                    val perZone = smZoneTables(sets, scripts, ids.size)
                    // perZone is indexed by position in ids, so the script zone order must match
                    // the order of entries in a/0/9/1.
                    ids.forEachIndexed { i, id -> areaCache[id] = smArea(sets, perZone[i]) }
                }
                // A zone with no encounter id gets an empty list.
                areaCache[zone]
            } ?: emptyList()
        }
    }

    /**
     * The set indices to surface in each of [zones] script zones sharing one
     * encounter id. Opcode-6 entries in script file 6 bind sets to zones; if
     * none do, every zone gets every set. Otherwise each zone keeps its bound
     * sets, plus the unbound sets of type 6 where script file 12 or 13 has
     * entries (or everywhere if no zone has), plus the remaining unbound sets
     * where script file 5 has entries (or everywhere if no zone has).
     */
    private fun smZoneTables(
        sets: List<ByteArray>,
        scripts: List<ByteArray>,
        zones: Int
    ): List<Set<Int>> {
        if (zones <= 1) return List(zones) { sets.indices.toSet() }
        val cmds = perZone(scripts, 6)
        val hit = List(zones) { HashSet<Int>() }
        for (z in 0 until zones) {
            val buf = cmds.getOrNull(z) ?: continue
            val bb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until entryCount(buf)) {
                // Entries are 28 bytes. The opcode is at +4 and the set index at +8.
                val off = i * 28
                if (off + 12 > buf.size) break // stop at a truncated entry
                val index = bb.getInt(off + 8)
                if (bb.getInt(off + 4) == 6 && index in sets.indices) hit[z] += index
            }
        }
        if (hit.all { it.isEmpty() }) return List(zones) { sets.indices.toSet() }
        // These are the sets that smArea labels FISHING.
        val wild = sets.indices.filter { i ->
            sets[i].size >= 4 && ByteBuffer.wrap(sets[i]).order(ByteOrder.LITTLE_ENDIAN).getInt(0) == 6
        }
        // An unbound type-6 set is counted only in wild, never here.
        val unmentioned = sets.indices.filter { s -> hit.none { s in it } && s !in wild }
        val dormant = (0 until zones).filter { z ->
            entryCount(perZone(scripts, 12).getOrNull(z) ?: ByteArray(0)) > 0 ||
                entryCount(perZone(scripts, 13).getOrNull(z) ?: ByteArray(0)) > 0
        }
        val scripted = (0 until zones).filter {
            entryCount(perZone(scripts, 5).getOrNull(it) ?: ByteArray(0)) > 0
        }
        return (0 until zones).map { z ->
            val mine = hit[z].toMutableSet()
            if (dormant.isEmpty() || z in dormant) mine += wild.filter { w -> hit.none { w in it } }
            mine += if (scripted.isEmpty() || z in scripted) unmentioned else emptyList()
            mine
        }
    }

    /** Script file [file], split per zone. */
    private fun perZone(scripts: List<ByteArray>, file: Int): List<ByteArray> =
        scripts.getOrNull(file)?.let { Gen6Text.packed(it) } ?: emptyList()

    /** Entry count at the start of a zone's script buffer. */
    private fun entryCount(buf: ByteArray): Int =
        if (buf.size < 4) 0 else ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getInt(0)

    /** Merge an area's selected sets into one table per method, plus a night table. */
    private fun smArea(sets: List<ByteArray>, only: Set<Int>): List<Table> {
        val food = LinkedHashMap<String, LinkedHashMap<Int, Met>>()
        val night = LinkedHashMap<Int, Met>()
        sets.forEachIndexed { idx, bytes ->
            if (idx !in only || bytes.size < SM_SET) return@forEachIndexed
            val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val method = when (bb.getInt(0)) {
                4 -> "SURFING"
                6 -> "FISHING"
                else -> "GRASS / CAVE"
            }
            // The second table starts at byte 356, directly after the first.
            repeat(2) { v ->
                val v0 = v * SM_TABLE
                // One level range covers all ten slots of a table.
                val minLv = bytes[v0 + 4].toInt() and 0xFF
                val maxLv = bytes[v0 + 5].toInt() and 0xFF
                val pct = HashMap<Int, Int>(); val form = HashMap<Int, Int>()
                // Ten slots: species and form as a u32 at 16+4i, and the chance as a byte at 6+i.
                repeat(10) { i ->
                    val enc = bb.getInt(v0 + 16 + i * 4)
                    val sp = enc and 0x7FF
                    if (sp == 0) return@repeat
                    // Within one table, repeated slots add up. Two slots of 20% give 40%.
                    pct[sp] = (pct[sp] ?: 0) + (bytes[v0 + 6 + i].toInt() and 0xFF)
                    form.putIfAbsent(sp, (enc ushr 11) and 0x1F)
                }
                // The second table is the night one; it is kept apart.
                val target = if (v == 0) food.getOrPut(method) { LinkedHashMap() } else night
                pct.forEach { (sp, p) ->
                    val m = target.getOrPut(sp) { Met(0, minLv, maxLv, form[sp] ?: 0) }
                    // Across sets the larger chance is kept instead of the sum.
                    m.percent = max(m.percent, p)
                    m.min = min(m.min, min(minLv, maxLv))
                    m.max = max(m.max, max(minLv, maxLv))
                }
            }
        }
        val result = food.map { (m, sp) ->
            Table(m, sp.map { (s, e) -> Slot(s, e.form, e.min, e.max, e.percent) })
        }.toMutableList()
        val foodSp = food.values.flatMap { it.keys }.toSet()
        // Night species that already appear in a day table are not listed again.
        val nightSp = night.filterKeys { it !in foodSp }
        if (nightSp.isNotEmpty())
            result += Table("AT NIGHT", nightSp.map { (s, e) -> Slot(s, e.form, e.min, e.max, e.percent) })
        // A method whose sets all held empty slots drops out here.
        return result.filter { it.slots.isNotEmpty() }
    }
}
