package com.garromex.app.companion.data

import kotlin.random.Random
import okio.FileHandle
import okio.FileSystem
import okio.Path

object DsRandomizer {

    class PackedStarters(
        val arm9Offset: Int?,
        val overlay: Int,
        val overlayOffset: Int,
        val width: Int = 4,
    )

    class StarterScripts(val path: String, val sites: List<StarterSite>)

    fun randomizeInPlace(cart: Path, options: RomRandomizer.Options, seed: Long): Boolean {
        val written = FileSystem.SYSTEM.openReadOnly(cart).use { handle ->
            val rom = Cart(handle)
            val game = gameOfHeader(rom) ?: return false
            val files = Files(rom, game)
            if (files.hash(zeroed = false) != game.retailFilesSha1 && files.hash(zeroed = true) != game.madeSha1) return false
            Run(rom, game, files, options, Random(seed)).all()
            check(files.hash(zeroed = true) == game.madeSha1) { "randomizer wrote outside its sites" }
            files.written()
        }
        FileSystem.SYSTEM.openReadWrite(cart).use { handle ->
            for ((at, bytes) in written) handle.write(at, bytes, 0, bytes.size)
        }
        return true
    }

    /**
     * Streams [input] to [output] in 1 MiB chunks, so peak memory holds one chunk.
     * [onProgress] gets the fraction copied.
     */
    private fun copyWithProgress(input: Path, output: Path, onProgress: (Float) -> Unit) {
        val total = FileSystem.SYSTEM.metadata(input).size ?: 0L
        FileSystem.SYSTEM.openReadOnly(input).use { src ->
            FileSystem.SYSTEM.openReadWrite(output, mustCreate = true).use { dst ->
                val chunk = ByteArray(1 shl 20)
                var at = 0L
                while (true) {
                    val read = src.read(at, chunk, 0, chunk.size)
                    if (read <= 0) break
                    dst.write(at, chunk, 0, read)
                    at += read
                    if (total > 0) onProgress(at.toFloat() / total)
                }
            }
        }
    }

    // --- bytes ----------------------------------------------------------------------------

    private fun u16(b: ByteArray, at: Int): Int = (b[at].toInt() and 0xff) or ((b[at + 1].toInt() and 0xff) shl 8)
    private fun u32(b: ByteArray, at: Int): Int = u16(b, at) or (u16(b, at + 2) shl 16)
    private fun put16(b: ByteArray, at: Int, v: Int) {
        b[at] = v.toByte()
        b[at + 1] = (v shr 8).toByte()
    }
    private fun put32(b: ByteArray, at: Int, v: Int) {
        put16(b, at, v)
        put16(b, at + 2, v shr 16)
    }

    /** Offset of a trainer mon's held item: bit 1 of [type] = has item. -1 without one. */
    private fun itemAt(gen: Int, type: Int): Int = if ((type and 2) != 0) (if (gen == 5) 8 else 6) else -1
    /** Battle mon length: fixed 8, plus 2 for the item half, plus 8 for the moves half. */
    private fun monStride(type: Int): Int = 8 + (if ((type and 2) != 0) 2 else 0) + (if ((type and 1) != 0) 8 else 0)
    /** Offset of a trainer mon's moves (bit 0 of [type]), after the item when there is one. -1 without moves. */
    private fun movesAt(gen: Int, type: Int): Int = if ((type and 1) != 0) (if (gen == 5) 8 else 6) + (if ((type and 2) != 0) 2 else 0) else -1
    /** Gen 5 species ids are 11 bits wide, earlier ones 10. */
    private fun speciesMask(gen: Int): Int = if (gen == 5) 0x7ff else 0x3ff

    class Balls(
        val path: String,
        val member: Int,
        val at: Int = 0,
        val events: String,
    )

    // --- the cart -------------------------------------------------------------------------

    class Cart(private val handle: FileHandle) {
        private val header = read(0, 0x200)
        val code: String = header.decodeToString(12, 16)
        /** Header byte 0x1E: the cart's revision. */
        val rev: Int = header[0x1E].toInt() and 0xff
        private val fnt = read(u32(header, 0x40).toLong(), u32(header, 0x44))
        private val fatOff = u32(header, 0x48).toLong()

        fun read(at: Long, len: Int): ByteArray {
            val out = ByteArray(len)
            var got = 0
            while (got < len) {
                val n = handle.read(at + got, out, got, len - got)
                check(n > 0) { "short read" }
                got += n
            }
            return out
        }

        fun span(id: Int): LongRange {
            val e = read(fatOff + id * 8L, 8)
            return u32(e, 0).toLong() until u32(e, 4).toLong()
        }

        /** OVT entries are 32 bytes: +0 is the overlay id, +4 its RAM load address. */
        fun overlayRam(overlay: Int): Int {
            val ovt = read(u32(header, 0x50).toLong(), u32(header, 0x54))
            for (i in 0 until ovt.size / 32) if (u32(ovt, i * 32) == overlay) return u32(ovt, i * 32 + 4)
            error("no overlay $overlay")
        }

        /** OVT +24 is the OVY's FAT file id (32 bytes per entry). */
        fun overlayFile(overlay: Int, allowCompressed: Boolean = false): Int {
            val ovt = read(u32(header, 0x50).toLong(), u32(header, 0x54))
            for (i in 0 until ovt.size / 32) {
                if (u32(ovt, i * 32) != overlay) continue
                // Bit 0 of the entry's last byte marks a compressed overlay.
                require(allowCompressed || (ovt[i * 32 + 31].toInt() and 1) == 0) {
                    "overlay $overlay is compressed"
                }
                return u32(ovt, i * 32 + 24)
            }
            error("no overlay $overlay")
        }

        /** Whether an OVY is compressed, by bit 0 of its OVT flag byte. */
        fun overlayCompressed(overlay: Int): Boolean {
            val ovt = read(u32(header, 0x50).toLong(), u32(header, 0x54))
            for (i in 0 until ovt.size / 32) {
                if (u32(ovt, i * 32) != overlay) continue
                return (ovt[i * 32 + 31].toInt() and 1) != 0
            }
            error("no overlay $overlay")
        }

        /** Where the ARM9 sits on the cart; [arm9] returns its bytes as stored. */
        fun arm9Place(): Long = u32(header, 0x20).toLong()
        fun arm9(): ByteArray = read(u32(header, 0x20).toLong(), u32(header, 0x2C))

        /** Walks the file name table one path part at a time; directory entries carry their sub-directory id. */
        fun fileId(path: String): Int {
            var dir = 0; var i = 0
            for (part in path.trim('/').split('/')) {
                i++; val want = part
                var e = u32(fnt, dir * 8); var fid = u16(fnt, dir * 8 + 4)
                while (true) {
                    val len = fnt[e].toInt() and 0xff
                    if (len == 0) error(path)
                    val isDir = (len and 0x80) != 0; val name = fnt.decodeToString(e + 1, e + 1 + (len and 0x7f))
                    e += 1 + (len and 0x7f)
                    if (!isDir) {
                        if (name == want && i == path.trim('/').split('/').size) return fid
                        fid++
                    } else {
                        val sub = u16(fnt, e) and 0xfff; e += 2
                        if (name == want && i < path.trim('/').split('/').size) { dir = sub; break }
                    }
                }
            }
            error(path)
        }

        fun file(id: Int): ByteArray { val r = span(id); return read(r.first, (r.last - r.first + 1).toInt()) }
    }

    // --- the files the run touches, read once ----------------------------------------------

    private class Files(val cart: Cart, val g: Game) {
        val overlayId = g.starterOverlay?.let { cart.overlayFile(it) }
        /** RAM load address of the starter overlay, or 0 without one. */
        val overlayRam = g.starterOverlay?.let { cart.overlayRam(it) } ?: 0
        val encId = cart.fileId(g.encounters)
        val partiesId = cart.fileId(g.trainerParties)
        val msgId = g.text?.let { cart.fileId(it.path) }
        val scriptsId = g.starterScripts?.let { cart.fileId(it.path) }

        val overlay = overlayId?.let { cart.file(it) } ?: ByteArray(0)
        val enc = cart.file(encId)
        val parties = cart.file(partiesId)
        val msg = msgId?.let { cart.file(it) }
        val scripts = scriptsId?.let { cart.file(it) }

        val personalId = cart.fileId(g.personal)
        val learnId = cart.fileId(g.learnsets)
        val personal = cart.file(personalId)
        val learn = cart.file(learnId)
        val evoId = cart.fileId(g.evolutions)
        val evo = cart.file(evoId)

        val trdata = Narc(cart.file(cart.fileId(g.trainers)))
        val ballsId = g.balls?.let { cart.fileId(it.path) }
        /** When the balls live in the scripts file, both share the one buffer. */
        val ballsShared = ballsId != null && ballsId == scriptsId
        val balls = if (ballsShared) scripts else ballsId?.let { cart.file(it) }
        /** The ARM9 as stored, read only when the packed starters sit in it, and decompressed. */
        val arm9Blob = if (g.packedStarters?.arm9Offset != null) cart.arm9() else null
        val arm9 = arm9Blob?.let { Blz.decompress(it) }
        /** The overlay holding the packed starters; it may be compressed. */
        val packedOverlayId = g.packedStarters?.let { cart.overlayFile(it.overlay, allowCompressed = true) }
        val packedOverlayBlob = packedOverlayId?.let { cart.file(it) }
        val packedOverlay = packedOverlayBlob?.let {
            if (cart.overlayCompressed(g.packedStarters!!.overlay)) Blz.decompress(it) else it
        }
    }

}
