package com.garromex.app.companion.data

import com.garromex.app.companion.data.save.Gen3Gender
import com.garromex.app.companion.data.save.Gen4GameData
import com.garromex.app.companion.data.save.Gen4Layout
import com.garromex.app.companion.data.save.Gen4SaveData
import com.garromex.app.companion.data.save.Gen5GameData
import com.garromex.app.companion.data.save.Gen5SaveData
import com.garromex.app.companion.data.save.MonSave
import com.garromex.app.companion.data.save.SaveMon

object DsBoxes {
    /**
     * Volatile because these are read outside the lock; while one is null, its boxes call returns
     * null without reading memory.
     */
    @Volatile var gen4: Gen4GameData? = null
    @Volatile var gen5: Gen5GameData? = null

    private const val MAX_BAD_RECORDS = 6
    private const val GEN5_BOX_BYTES = 99328             // bytes read from the Gen5 save image
    private const val PLAIN_WALLPAPER = 15
    private var lastSum = 0

    // A cached result is reused except on every fifth call; even then the boxes are only
    // re-parsed when the hash of the read bytes changed.
    private const val REFRESH_EVERY = 5

    private val lock = Any()
    private var last: PcBoxes? = null
    private var lastFor: Any? = null
    private var tick = 0

    /**
     * lastSum is left as is; clearing lastFor keeps it from ever matching.
     */
    fun reset() = synchronized(lock) { gen4 = null; gen5 = null; tick = 0; lastFor = null; last = null }

    fun gen4Boxes(r: MemoryReader, body: Long): PcBoxes? {
        val g = gen4 ?: return null
        val layout: Gen4Layout = g.layout
        return boxes(g, { r.readCoreMemory(body + layout.pcOff, layout.pcSize) }) { buf ->
            Gen4SaveData(g, ByteArray(0), buf, layout)
        }
    }

    fun gen5Boxes(r: MemoryReader, image: Long): PcBoxes? {
        val g = gen5 ?: return null
        // copyOf pads with zeros or truncates the read bytes to the layout size.
        return boxes(g, { r.readCoreMemory(image, GEN5_BOX_BYTES) }) { buf ->
            Gen5SaveData(g, buf.copyOf(g.layout.size))
        }
    }

    // Reads and parses the boxes under the lock, caching the result per game. A failed read
    // falls back to the cached boxes of the same game; a failed parse is logged and yields null.
    private fun boxes(game: Any, read: () -> ByteArray, save: (ByteArray) -> MonSave): PcBoxes? =
        synchronized(lock) {
            // tick only advances while this game has a cached result; the post-increment makes
            // ticks 0, 5, 10… fall through to a re-read.
            if (lastFor === game && last != null && tick++ % REFRESH_EVERY != 0) return last
            // A failed read leaves the cache and tick untouched.
            val buf = runCatching { read() }.getOrNull() ?: return if (lastFor === game) last else null
            val sum = buf.contentHashCode()
            // Only a non-null cached result is reused on an equal hash; a cached null is parsed
            // again.
            if (lastFor === game && last != null && sum == lastSum) return last
            val built = runCatching { build(save(buf)) }
                .onFailure { t -> Logs.w("DS boxes failed", t) }.getOrNull()
            // A failed parse caches null, so the next call reads and parses again.
            lastFor = game; lastSum = sum; last = built
            built
        }

    // Null when every box name is blank or more than MAX_BAD_RECORDS slots hold bad eggs;
    // blank names otherwise become "BOX n".
    internal fun build(save: MonSave): PcBoxes? {
        val names = (0 until save.boxCount).map { save.boxName(it) }
        // Also true when boxCount is 0.
        if (names.all { it.isBlank() }) return null
        val byBox = names.indices.map { save.boxMons(it) }
        // Bad eggs are counted over all boxes, so seven spread across different boxes reject the
        // whole save.
        if (byBox.sumOf { box -> box.count { it.isBadEgg } } > MAX_BAD_RECORDS) return null
        // Blank names are numbered from 1, so index 0 becomes "BOX 1".
        return PcBoxes(save.currentBox, names.mapIndexed { i, name ->
            PcBox(name.ifBlank { "BOX ${i + 1}" }, PLAIN_WALLPAPER, byBox[i].map { it.mon() })
        })
    }

    // Empty slots, bad eggs and invalid species map to null; stats are only computed when the
    // base stats table has values for the species.
    private fun SaveMon.mon(): Mon? {
        if (isEmpty || isBadEgg || species <= 0) return null
        // Out-of-range levels are clamped, e.g. 0 becomes 1 and 255 becomes 100.
        val lv = level.coerceIn(1, 100)
        val ivs = ivs.toList()
        val evs = evs.toList()
        val base = game.baseStats(species)
        // Fewer than six entries or all zeros leave stats null, so both stat arguments become 0.
        val stats = base.takeIf { it.size >= 6 && it.any { v -> v > 0 } }
            ?.let { gen3Stats(species, it, ivs, evs, nature, lv) }
        return Mon(
            species,
            lv,
            stats?.get(0) ?: 0, stats?.get(0) ?: 0,
            0L,
            moves = moves.copyOf(4), pp = pp.copyOf(4),
            genderSymbol = when (gender) {
                Gen3Gender.MALE -> 1; Gen3Gender.FEMALE -> 2; Gen3Gender.GENDERLESS -> 3; null -> 0
            },
            exp = exp,
            personality = personality,
            stats = if (isEgg || stats == null) null else MonStats(
                ivs = ivs, evs = evs,
                nature = (nature ?: -1).takeIf { it in 0..24 } ?: -1, stats = stats,
            ),
            isEgg = isEgg,
            heldItem = heldItem,
            nickname = nickname?.takeIf { it.isNotBlank() },
            shiny = isShiny && !isEgg,
        )
    }
}
