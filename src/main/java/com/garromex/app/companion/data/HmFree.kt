package com.garromex.app.companion.data

import okio.FileSystem
import okio.Path

/**
 * HM Free: field moves used without teaching their HM. A [Patch] holds the ROM writes that allow
 * it; [active] tells the field actions (Fly, Flash, Surf) that the patch is in.
 */
object HmFree {
    class Patch(val writes: List<InstantText.Write>)

    /** The two places of a ROM's HM checks and the patch that lifts them. */
    class Located(val first: Int, val second: Int, val patch: Patch)

    /**
     * Pairs of code shapes of the two HM checks, each with the bytes that skip it. The tree holds
     * none of these shapes, so nothing is found until they are added.
     */
    private val CHECKS: List<Pair<CodeShape, CodeShape>> = emptyList()

    @Volatile var active = false
        private set

    fun setActive(on: Boolean) {
        active = on
    }

    /** The patch of the first pair whose two shapes each occur once. */
    fun find(rom: Path): Patch? = runCatching {
        FileSystem.SYSTEM.openReadOnly(rom).use { h ->
            val r = FileLittleEndian(h)
            CHECKS.firstNotNullOfOrNull { (a, b) ->
                val first = a.scan(r).singleOrNull() ?: return@firstNotNullOfOrNull null
                val second = b.scan(r).singleOrNull() ?: return@firstNotNullOfOrNull null
                locateAt(r, first, second)
            }?.patch
        }
    }.getOrNull()

    /** The checks at the kit's two places, or null when a place doesn't hold its shape. */
    fun locateAt(rom: LittleEndianReader, first: Int, second: Int): Located? =
        CHECKS.firstOrNull { (a, b) -> a.matchesAt(rom, first) && b.matchesAt(rom, second) }?.let { (a, b) ->
            Located(first, second, Patch(listOf(a.write(rom, first), b.write(rom, second))))
        }
}
