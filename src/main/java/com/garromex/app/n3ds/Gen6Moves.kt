package com.garromex.app.n3ds

import java.io.File

/**
 * Move data read from the layout's move bank in a 3DS ROMFS. Per-move record: type byte 0,
 * category byte 2, power byte 3, accuracy byte 4 (values over 100 read as 0), PP byte 5 and
 * signed priority byte 6. Cached per cart path and size.
 */
object Gen6Moves {

    /** `accuracy` is 0 when the stored byte is over 100, else the stored value. */
    class Move(val type: Int, val category: Int, val power: Int, val accuracy: Int = 0, val pp: Int = 0, val priority: Int = 0)

    // Type names, in type-id order.
    val TYPES = listOf("NORMAL", "FIGHTING", "FLYING", "POISON", "GROUND", "ROCK",
        "BUG", "GHOST", "STEEL", "FIRE", "WATER", "GRASS", "ELECTRIC", "PSYCHIC", "ICE",
        "DRAGON", "DARK", "FAIRY")

    /**
     * Guarded by synchronized(cache); keyed by cart path and size.
     */
    private val cache = HashMap<String, List<Move>>()

    /**
     * The move table, one record per file of the layout's move bank; when the layout packs
     * its moves, the bank's first file is unpacked into the records. Records shorter than
     * 7 bytes read as empty moves. Null when the bank can't be read.
     */
    fun load(cart: File, layout: N3dsLayout = N3dsLayout.XY): List<Move>? = synchronized(cache) {
        /**
         * A cart of a different size gets its own entry and is re-read.
         */
        val key = "${cart.absolutePath}:${cart.length()}"
        /**
         * Failures yield null and are not cached, so a later call retries.
         */
        cache[key] ?: runCatching {
            RomFs(cart).use { fs ->
                val container = fs.read(layout.movesPath) ?: return null
                val files = if (layout.movesPacked)
                    Gen6Text.packed(Gen6Text.garcFiles(container)?.firstOrNull() ?: return null)
                        ?: return null
                else Gen6Text.garcFiles(container) ?: return null
                files.map { f ->
                    if (f.size < 7) return@map Move(0, 0, 0)
                    // Priority keeps the byte's sign, so 0xFF reads as −1.
                    Move(
                        f[0].toInt() and 0xff,
                        f[2].toInt() and 0xff,
                        f[3].toInt() and 0xff,
                        accuracy = (f[4].toInt() and 0xff).let { if (it > 100) 0 else it },
                        pp = f[5].toInt() and 0xff,
                        priority = f[6].toInt()
                    )
                }
            }
        }.getOrNull()?.also { cache[key] = it }
    }
}
