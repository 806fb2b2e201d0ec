package com.garromex.app.companion.data

import okio.FileSystem
import okio.Path

/**
 * The ROM options of the Game Boy games (instant text, reusable TMs, no HMs needed, low-HP beep,
 * field poison, running shoes), each found by the code it changes: an option is offered when
 * every one of its edits finds its pattern exactly once in the cart.
 */
object GbGamePatches {
    class Found(
        val tms: List<ReusableTms.Site> = emptyList(),
        val text: InstantText.Patch? = null,
        val hm: HmFree.Patch? = null,
        val exp: ExpShare.Found? = null,
        val cap: LevelCap.Found? = null,
        val beep: InstantText.Patch? = null,
        val poison: InstantText.Patch? = null,
        val run: InstantText.Patch? = null,
    )

    /** Base address the cart offsets of the writes are placed at, as for HmFreeGb. */
    private const val CART_BASE = 0x1000_0000L

    /*
     * The edits of each option. The tree holds none of them, so every option stays unfound until
     * they are added.
     */
    private val TEXT: List<CodeShape> = emptyList()
    private val TMS: List<CodeShape> = emptyList()
    private val HM: List<CodeShape> = emptyList()
    private val BEEP: List<CodeShape> = emptyList()
    private val POISON: List<CodeShape> = emptyList()
    private val RUN: List<CodeShape> = emptyList()

    /** A failure to read the file gives null. */
    fun find(path: Path): Found? = runCatching { find(FileSystem.SYSTEM.read(path) { readByteArray() }) }.getOrNull()

    fun find(rom: ByteArray): Found {
        val one = GbGamePatchesFindOne(rom)
        return Found(
            tms = sites(rom, TMS, one),
            text = patch(rom, TEXT, one),
            hm = patch(rom, HM, one)?.let { HmFree.Patch(it.writes) },
            beep = patch(rom, BEEP, one),
            poison = patch(rom, POISON, one),
            run = patch(rom, RUN, one),
        )
    }

    /** The single offset of [bytes] in [rom] (-1 matches any byte); null when absent or found twice. */
    fun one(rom: ByteArray, bytes: IntArray): Int? {
        if (bytes.isEmpty()) return null
        return CodeShape(bytes, 0, ByteArray(0), step = 1).scan(LittleEndianBytes(rom), rom.size).singleOrNull()
    }

    /** All of [edits] as one patch, or null when there are none or any pattern isn't found once. */
    private fun patch(rom: ByteArray, edits: List<CodeShape>, one: (IntArray) -> Int?): InstantText.Patch? {
        if (edits.isEmpty()) return null
        val writes = ArrayList<InstantText.Write>()
        for (e in edits) {
            val at = (one(e.pattern) ?: return null) + e.skip
            val value = e.value
            if (at + value.size > rom.size) return null
            // Writes go out in chunks of at most four bytes, each with its own expected slice.
            for (off in value.indices step 4) {
                val n = minOf(4, value.size - off)
                writes += InstantText.Write(
                    CART_BASE + at + off, rom.copyOfRange(at + off, at + off + n), value.copyOfRange(off, off + n),
                )
            }
        }
        return InstantText.Patch(writes)
    }

    /** The TM sites, all or none. */
    private fun sites(rom: ByteArray, edits: List<CodeShape>, one: (IntArray) -> Int?): List<ReusableTms.Site> {
        val out = ArrayList<ReusableTms.Site>()
        for (e in edits) {
            val at = one(e.pattern) ?: return emptyList()
            val value = e.value
            if (at + e.skip + value.size > rom.size) return emptyList()
            out += ReusableTms.Site(
                CART_BASE + at, rom.copyOfRange(at, at + e.pattern.size), CART_BASE + at + e.skip, value,
            )
        }
        return out
    }
}
