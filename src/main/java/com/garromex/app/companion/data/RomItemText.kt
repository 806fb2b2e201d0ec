package com.garromex.app.companion.data

import java.util.concurrent.ConcurrentHashMap

const val RUBY_SAPPHIRE_ITEMS = 349

fun vanillaItems(base: Long, count: Int = Int.MAX_VALUE) =
    ItemDescTable(base = base, stride = 44, descOff = 20, idOff = 14, count = count)

/**
 * Japanese entries are 4 bytes shorter in both stride and name.
 */
fun japaneseItems(base: Long, count: Int = Int.MAX_VALUE) =
    ItemDescTable(base = base, stride = 40, descOff = 16, idOff = 10, count = count)

/**
 * Item descriptions read from the running ROM's item table: the sampler picks the table ([use]),
 * the config's own when it [matchesRom], else the vanilla rows [findVanillaItems] finds in the ROM.
 */
object RomItemText {
    private const val MAX_TEXT = 160
    /** The Gen 3 item row of [vanillaItems]: 44 bytes, the item id at 14 and the description pointer at 20. */
    private const val VANILLA_STRIDE = 44
    private const val VANILLA_ID = 14
    private const val VANILLA_DESC = 20
    /** Consecutive rows a scan must see before it takes a place for the item table. */
    private const val VANILLA_ROWS = 32

    @Volatile private var table: ItemDescTable? = null
    private val cache = ConcurrentHashMap<Int, String>()

    /** Makes [t] the running game's table (null: none) and forgets the texts read from the last one. */
    fun use(t: ItemDescTable?) {
        table = t
        cache.clear()
    }

    /** Whether [t]'s rows lie in the ROM, each with its own id where the table has one, and a description pointer into the ROM. */
    fun matchesRom(r: MemoryReader, t: ItemDescTable): Boolean = runCatching {
        var c: ItemDescTable? = t
        while (c != null) {
            if (!Gfx.inRom(c.base)) return@runCatching false
            val row = r.readCoreMemory(c.base + c.stride, c.stride)
            if (c.idOff >= 0 && u16le(row, c.idOff) != c.first + 1) return@runCatching false
            if (!Gfx.inRom(u32le(row, c.descOff))) return@runCatching false
            c = c.next
        }
        true
    }.getOrDefault(false)

    /**
     * The vanilla item table of a ROM of [romSize] bytes: the first place where [VANILLA_ROWS]
     * rows in a row carry their own index as id and a description pointer into the ROM.
     */
    fun findVanillaItems(r: MemoryReader, romSize: Long): ItemDescTable? {
        if (romSize <= 0) return null
        val rom = runCatching { r.readCoreMemory(0x0800_0000L, romSize.toInt()) }.getOrNull() ?: return null
        val span = VANILLA_STRIDE * VANILLA_ROWS
        var off = 0
        while (off + span <= rom.size) {
            if ((0 until VANILLA_ROWS).all { i ->
                    val row = off + i * VANILLA_STRIDE
                    u16le(rom, row + VANILLA_ID) == i && (i == 0 || Gfx.inRom(u32le(rom, row + VANILLA_DESC)))
                }) {
                return vanillaItems(0x0800_0000L + off)
            }
            off += 4
        }
        return null
    }

    /** The description of item [id] from the table in [use], or null when it has none. */
    fun description(r: MemoryReader, id: Int): String? {
        cache[id]?.let { return it.ifEmpty { null } }
        var t = table ?: return null
        while (id < t.first || id >= t.first.toLong() + t.count) t = t.next ?: return null
        val text = runCatching {
            val row = t.base + (id - t.first).toLong() * t.stride
            val ptr = u32le(r.readCoreMemory(row + t.descOff, 4), 0)
            if (!Gfx.inRom(ptr)) "" else clean(Gen3Text.decode(r.readCoreMemory(ptr, MAX_TEXT)))
        }.getOrDefault("")
        cache[id] = text
        return text.ifEmpty { null }
    }

    /** [s] on one line: line breaks become spaces, runs of spaces one space, no spaces at the ends. */
    fun clean(s: String): String = s.replace('\n', ' ').replace(Regex(" {2,}"), " ").trim()
}
