package com.garromex.app.companion.data

import okio.FileSystem
import okio.Path

/**
 * Reusable TMs: a [Site] is one place where the ROM takes a TM from the bag after use; the
 * patcher checks [expect] at [at] and writes [value] at [branch].
 */
object ReusableTms {
    class Site(val at: Long, val expect: ByteArray, val branch: Long, val value: ByteArray)

    /**
     * The code that takes a used TM from the bag, each shape with the branch that keeps it. The
     * tree holds none of these shapes, so no site is found until they are added.
     */
    private val SHAPES: List<CodeShape> = emptyList()

    /** The same code in a build whose TMs are reusable already; none are in the tree either. */
    private val BUILT_IN: List<CodeShape> = emptyList()

    /** Every site a known shape matches once; a shape found twice is left out. */
    fun find(rom: Path): List<Site> = runCatching {
        FileSystem.SYSTEM.openReadOnly(rom).use { h ->
            val r = FileLittleEndian(h)
            SHAPES.mapNotNull { shape -> shape.scan(r).singleOrNull()?.let { site(r, shape, it) } }
        }
    }.getOrDefault(emptyList())

    /** The sites at the kit's places; empty unless every place holds a known shape. */
    fun findAt(rom: LittleEndianReader, at: List<Int>): List<Site> {
        val sites = at.map { o -> SHAPES.firstOrNull { it.matchesAt(rom, o) }?.let { site(rom, it, o) } }
        return if (sites.isNotEmpty() && sites.all { it != null }) sites.filterNotNull() else emptyList()
    }

    /** Whether the ROM's own code already keeps a used TM. */
    fun alreadyReusable(rom: Path): Boolean = runCatching {
        FileSystem.SYSTEM.openReadOnly(rom).use { h ->
            val r = FileLittleEndian(h)
            BUILT_IN.any { it.scan(r).isNotEmpty() }
        }
    }.getOrDefault(false)

    private fun site(rom: LittleEndianReader, shape: CodeShape, o: Int): Site {
        val w = shape.write(rom, o)
        return Site(CodeShape.ROM_BASE + o, ByteArray(shape.pattern.size) { rom[o + it] }, w.addr, w.value)
    }
}
