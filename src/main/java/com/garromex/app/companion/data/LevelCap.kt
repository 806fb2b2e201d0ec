package com.garromex.app.companion.data

import okio.FileSystem
import okio.Path

/**
 * Finds and patches the game's level cap in a ROM, and reads the next boss's cap from a snapshot.
 */
object LevelCap {
    private const val ROM_BASE = 0x08000000L

    private const val MON_DATA_LEVEL = 0x38

    /** Level must be 1..99 */
    private const val MAX_LEVEL = 100

    /**
     * Where the level cap was found: the patch sites, whether it is a DS game, or a writer
     * that builds the patch for a given level.
     */
    class Found(
        val sites: List<Site>,
        val ds: Boolean = false,
        val writer: ((Int) -> List<InstantText.Write>)? = null,
    )

    /** A patch site: its ROM address, the bytes expected there, and whether the branch skips on equal. */
    class Site(val addr: Long, val expect: ByteArray, val skipsOnEqual: Boolean)

    private val cache = HashMap<String, Found?>() // keyed by the ROM file key
    private val lock = Any()

    fun dsFind(code: String, rev: Int, dsperate: Boolean, hack: Boolean): Found? =
        if (!dsperate && !hack &&
            (code == "CPUE" && rev == 1 ||
                rev == 0 && code in setOf("IPKE", "IPGE", "IRBO", "IRAO", "IREO", "IRDO"))
        ) Found(emptyList(), ds = true) else null

    private const val BODY = 2304

    fun find(rom: Path): Found? {
        val key = fileKey(rom)
        // A missed lookup is cached as null too, so a ROM with no cap is not scanned again. The
        // file read runs outside the lock, so two threads may both scan the same ROM.
        synchronized(lock) { if (cache.containsKey(key)) return cache[key] }
        // Any open or read failure is treated as "not found".
        val hit = runCatching { FileSystem.SYSTEM.openReadOnly(rom).use { find(FileLittleEndian(it)) } }.getOrNull()
        synchronized(lock) { cache[key] = hit }
        return hit
    }

    fun find(rom: LittleEndianReader, at: Int? = null): Found? {
        // Only a search from the default start falls back to the challenge-mode pattern.
        val start = ExpShare.getexp(rom, at) ?: return if (at == null) findChallengeCap(rom) else null
        // Ten bytes are kept in reserve because each step reads up to p + 9.
        val end = minOf(rom.limit() - 10, start + BODY)
        val hits = ArrayList<Pair<Int, Int>>()
        var p = start
        while (p < end) {
            if ((rom.getShort(p).toInt() and 0xFFFF) == 0x2138 &&
                (rom.getShort(p + 6).toInt() and 0xFFFF) == 0x2864
            ) {
                val cond = rom.get(p + 9).toInt() and 0xFF
                val target = blTarget(rom, p + 2)
                if (target != null && (cond == 0xD0 || cond == 0xD1)) hits.add(p + 6 to target)
            }
            p += 2
        }
        // Exactly two matches are needed, and both must branch to the same routine. Otherwise
        // nothing is patched.
        if (hits.size != 2 || hits[0].second != hits[1].second) return null
        val sites = hits
            .map { (addr, _) ->
                val expect = ByteArray(4) { rom.get(addr + it) }
                Site(ROM_BASE + addr, expect, (rom.get(addr + 3).toInt() and 0xFF) == 0xD0)
            }

        // The second site must be the one that skips on equal.
        if (!sites[1].skipsOnEqual) return null
        return Found(sites)
    }

    /**
     * Looks for a challenge-mode level cap routine by its instruction pattern.
     */
    internal fun findChallengeCap(rom: LittleEndianReader): Found? {
        val end = rom.limit() and 1.inv()
        fun h(at: Int): Int =
            if (at < 0 || at >= end - 1) -1 else rom.getShort(at).toInt() and 0xFFFF
        fun returnsMax(fid: Int) = (0..30 step 2).any { h(fid + it) == 0x2064 }
        fun movsR1(at: Int) = (h(at) and 0xFF00) == 0x2100
        val hits = ArrayList<Pair<Int, Int>>()
        var p = 0x10
        while (p + 64 < end) {
            if (blTarget(rom, p)?.let { returnsMax(it) } != true) {
                p += 2
                continue
            }
            // The clamp call must sit 4 to 12 bytes before p, with a movsR1 halfword up to 6 bytes
            // before that call.
            val clamp = (2..6).firstNotNullOfOrNull { i ->
                val q = p - 2 * i
                blTarget(rom, q)?.takeIf { movsR1(q - 2) || movsR1(q - 4) || movsR1(q - 6) }
            }
            if (clamp == null) {
                p += 2
                continue
            }
            scan@ for (i in 2..15) {
                val j = p + 2 * i
                if (blTarget(rom, j) != clamp) continue
                for (k in 2..5) {
                    val k0 = j + 2 * k
                    if ((h(k0) and 0xFFC7) != 0x4280) continue
                    if ((1..3).none { (h(k0 + 2 * it) and 0xFF00) == 0xD300 }) continue
                    for (m in maxOf(0, p - 0x800) until p step 2) {
                        val md = h(m)
                        if ((md and 0xF800) != 0xE000) continue
                        // The 11-bit field is sign-extended. For example, md = 0xE7FE gives disp =
                        // -2, so dest = m.
                        val disp = (if ((md and 0x400) != 0) (md and 0x7FF) - 0x800 else md and 0x7FF)
                        val dest = m + 4 + disp * 2
                        if (dest < p - 64 || dest >= p) continue
                        for (n in m - 20 until m step 2) {
                            val nd = h(n)
                            if ((nd and 0xFF00) == 0xD000 && (h(n - 2) and 0xFFC0) == 0x4200 &&
                                n + 4 + (nd and 0xFF).toByte() * 2 == m + 2
                            ) hits.add(n to p)
                        }
                    }
                    break@scan
                }
            }
            p += 2
        }
        // Exactly one distinct site pair must be found. None or several gives null.
        val (mp, bp) = hits.distinct().singleOrNull() ?: return null
        // The original bytes are kept so each write can check what it overwrites.
        val mo = ByteArray(2) { rom.get(mp + it) }
        val bo = ByteArray(4) { rom.get(bp + it) }
        return Found(emptyList()) { target ->
            listOf(
                InstantText.Write(ROM_BASE + mp, mo, byteArrayOf(0xC0.toByte(), 0x46)),
                InstantText.Write(ROM_BASE + bp, bo, byteArrayOf(target.toByte(), 0x20, 0xC0.toByte(), 0x46)),
            )
        }
    }

    /** Resolve a `BL` to its absolute target, or null if the halfwords are not a BL pair. */
    private fun blTarget(rom: LittleEndianReader, at: Int): Int? {
        val hi = rom.getShort(at).toInt()
        val lo = rom.getShort(at + 2).toInt()
        if (hi and 0xF800 != 0xF000 || lo and 0xF800 != 0xF800) return null
        val high =
            if ((hi and 0x400) != 0) (hi and 0x7FF) - 0x800 else hi and 0x7FF
        // For example, at = 0x100, hi = 0xF000 and lo = 0xF801 give 0x100 + 4 + 0 + 2 = 0x106.
        return at + 4 + (high shl 12) + ((lo and 0x7FF) shl 1)
    }

    fun writes(f: Found, level: Int): List<InstantText.Write> {
        // Only levels 1 to 99 are accepted. Anything else throws IllegalArgumentException.
        require(level in 1 until MAX_LEVEL)
        // DS results have no sites, so there is nothing to write.
        if (f.ds) return emptyList()
        f.writer?.let { return it(level) }
        return f.sites.map { site ->
            val bytes = site.expect.copyOf().also {
                it[0] = level.toByte()
                it[3] = if (site.skipsOnEqual) 0xD2.toByte() else 0xD3.toByte()
            }
            InstantText.Write(site.addr, site.expect, bytes)
        }
    }

    /** A level cap and the boss that sets it. */
    data class Cap(val level: Int, val boss: String)

    /**
     * The next boss's level cap from the trainer parties, or `null` when the game has no guide,
     * no party data, no un-beaten boss, or the level is out of range.
     */
    fun next(snap: SnapshotView): Cap? {
        val p = snap.progress ?: return null
        val tables = snap.guideTables
        val world = gameGuide(guideId(snap.game, tables)) ?: return null
        if (tables == null && world.world == null) return null
        val bosses = world.bossesFor?.invoke(snap.mapGroup) ?: world.bosses
        /**
         * The first boss, in list order, that is not yet beaten sets the cap.
         */
        val cap = bosses.firstOrNull { !it.isDone(p) } ?: return null
        /**
         * The cap is the highest level in any of the boss's parties. Trainers with no party data
         * are skipped.
         */
        val level = cap.trainers(p).mapNotNull { t ->
            val id = t.toInt()
            // The guide's own party data first, else the ROM tables.
            (world.world?.party(id, p) ?: tables?.let { GuideRomSource.party(it, id) })
                ?.maxOfOrNull { it.level }
        }.maxOrNull() ?: return null
        if (level !in 1..<MAX_LEVEL) return null
        return Cap(level, cap.title)
    }

    /**
     * null means unknown, because no game is connected. false means the game has no guide.
     */
    fun hasBosses(snap: SnapshotView): Boolean? {
        if (!snap.connected || snap.game == null) return null
        val world = gameGuide(guideId(snap.game, snap.guideTables)) ?: return false
        return (snap.guideTables != null || world.world != null) &&
            (world.bosses.isNotEmpty() || world.bossesFor != null)
    }
}
