package com.garromex.app

import okio.FileHandle
import okio.FileSystem
import okio.Path

/**
 * Applies xdelta3 (VCDIFF) patches.
 *
 * [open] parses the file header and every window header and records only where each
 * window's sections sit in the patch file; decoding reads them from there window by
 * window. Secondary-compressed sections are handed to a caller-supplied [Secondary].
 */
class XdeltaPatch private constructor(
    private val path: Path,
    /** One entry per window, in patch order. */
    val windows: List<Window>,
    /** The patch's application header as text; empty when the patch has none. */
    val appHeader: String,
    /** Secondary compressor id from the file header, 0 when none is declared. */
    val secondary: Int,
) {
    /** Sum of target window sizes. */
    val targetSize: Long = windows.sumOf { it.targetLength.toLong() }

    /**
     * How far into the source file the windows read. A source shorter than this
     * cannot match.
     */
    val sourceExtent: Long =
        windows.maxOfOrNull { if (it.copiesSource) it.sourcePosition + it.sourceLength else 0L } ?: 0L

    /** True when every window carries an adler32 checksum. */
    val checked: Boolean = windows.isNotEmpty() && windows.all { it.adler != null }

    /**
     * The part of [appHeader] after `//` and before `#`, trimmed; null when that is empty.
     */
    val sourceName: String? =
        appHeader.substringAfter("//", "").trimEnd(*charArrayOf()).substringBefore('#').trim()
            .ifEmpty { null }

    /** Decodes up to [limit] windows against [source] and returns the indices of those that do not match. */
    fun verify(
        source: Path?,
        limit: Int = windows.size,
        /** Only needed when a patch uses secondary compression. */
        secondary: Secondary? = null,
        onProgress: (fraction: Float) -> Unit = {},
    ): List<Int> {
        val mismatched = ArrayList<Int>()
        run(source, limit, secondary, onProgress) { index, _, good -> if (!good) mismatched.add(index) }
        return mismatched
    }

    /**
     * Decodes every window in order and passes each to [write]. Throws
     * [Reason.WRONG_SOURCE] at the first window that does not match [source].
     */
    @Throws(Error::class)
    fun apply(
        source: Path?,
        secondary: Secondary? = null,
        onProgress: (fraction: Float) -> Unit = {},
        write: (ByteArray) -> Unit,
    ) = run(source, windows.size, secondary, onProgress) { _, bytes, checksumHeld ->
        if (!checksumHeld) throw Error(Reason.WRONG_SOURCE)
        write(bytes)
    }

    /** One loop underneath both [verify] and [apply]. */
    private fun run(
        source: Path?,
        limit: Int,
        secondary: Secondary?,
        onProgress: (Float) -> Unit,
        each: (index: Int, bytes: ByteArray, checksumHeld: Boolean) -> Unit,
    ) {
        // Without an unpacker, a window with compressed sections cannot be decoded.
        if (secondary == null && this@XdeltaPatch.secondary != 0) {
            for (window in windows) if (window.deltaIndicator != 0) throw Error(Reason.UNSUPPORTED)
        }

        val patch = FileSystem.SYSTEM.openReadOnly(path)
        // One handle serves every window — positioned reads, no reopen apiece.
        val rom = try {
            source?.let { FileSystem.SYSTEM.openReadOnly(it) }
        } catch (e: Throwable) {
            patch.close()
            throw e
        }
        try {
            val romSize = rom?.size() ?: 0L
            val count = minOf(limit, windows.size)
            for (index in 0 until count) {
                val w = windows[index]
                val target = ByteArray(w.targetLength)
                // A window that cannot read its source, or whose adler32 differs, does not match.
                val checksumHeld = decode(w, patch, rom, romSize, secondary, target) &&
                    (w.adler == null || adler32(target) == w.adler)
                each(index, target, checksumHeld)
                onProgress((index + 1f) / count)
            }
        } finally {
            patch.close()
            rom?.close()
        }
    }

    private fun decode(
        w: Window, patch: FileHandle, rom: FileHandle?, romSize: Long,
        secondary: Secondary?,
        target: ByteArray,
    ): Boolean {
        var dataSection = readFully(patch, w.sectionsAt, w.dataLength)
        var instSection = readFully(patch, w.sectionsAt + w.dataLength, w.instLength)
        var addrSection = readFully(patch, w.sectionsAt + w.dataLength + w.instLength, w.addrLength)

        // VCD_DATACOMP 0x01, VCD_INSTCOMP 0x02, VCD_ADDRCOMP 0x04; sections are numbered 0, 1, 2.
        if (w.deltaIndicator != 0) {
            val s = secondary ?: throw Error(Reason.UNSUPPORTED)
            if (w.deltaIndicator and 0x01 != 0) dataSection = unpack(s, 0, dataSection)
            if (w.deltaIndicator and 0x02 != 0) instSection = unpack(s, 1, instSection)
            if (w.deltaIndicator and 0x04 != 0) addrSection = unpack(s, 2, addrSection)
        }

        val sourceLength = if (w.copiesSource) w.sourceLength else 0L

        // A source segment up to SEGMENT_IN_MEMORY is read whole; a larger one is read
        // per copy instruction.
        val source = if (sourceLength in 1L..SEGMENT_IN_MEMORY) {
            if (rom == null || w.sourcePosition + sourceLength > romSize) return false
            readFully(rom, w.sourcePosition, sourceLength.toInt())
        } else null

        // Address caches: the last NEAR copy addresses, and addresses hashed into SAME blocks of 256.
        val near = LongArray(NEAR)
        var nextNear = 0
        val same = LongArray(SAME * 256)

        var inst = 0
        var inPos = 0     // data section offset
        val addrPos = IntArray(1)     // addr section offset
        var outPos = 0

        while (inst < instSection.size) {
            val opcode = instSection[inst++].toInt() and 0xFF
            // Each opcode expands to up to two instructions of three ints each.
            val row = opcode * 6

            for (half in 0 until 2) {
                val base = row + half * 3
                val type = TABLE[base]
                if (type == NOOP) continue

                val sizeRaw = TABLE[base + 1]
                val mode = TABLE[base + 2].toInt()
                val dataStart = inPos
                var size = sizeRaw.toInt()
                // Size 0 in the table means the size follows in the instruction section.
                if (size == 0) {
                    val cur = intArrayOf(inst)
                    val decoded = number(instSection, cur)
                    if (decoded > Int.MAX_VALUE) throw Error(Reason.DAMAGED)
                    size = decoded.toInt()
                    inst = cur[0]
                }

                if (size < 0 || size > target.size - outPos) throw Error(Reason.DAMAGED)

                when (type) {
                    RUN -> {
                        if (dataStart >= dataSection.size) throw Error(Reason.DAMAGED)
                        val fill = dataSection[inPos++]
                        target.fill(fill, outPos, outPos + size)
                    }
                    ADD -> {
                        if (dataStart + size > dataSection.size) throw Error(Reason.DAMAGED)
                        dataSection.copyInto(target, outPos, dataStart, dataStart + size)
                        inPos += size
                    }
                    COPY -> {
                        val here = outPos + sourceLength
                        val addr = when {
                            mode == 0 -> number(addrSection, addrPos)
                            mode == 1 -> here - number(addrSection, addrPos)
                            mode < 2 + NEAR -> near[mode - 2] + number(addrSection, addrPos)
                            else -> {
                                val at = addrPos[0]
                                if (at >= addrSection.size) throw Error(Reason.DAMAGED)
                                addrPos[0] = at + 1
                                same[(mode - 2 - NEAR) * 256 + (addrSection[at].toInt() and 0xFF)]
                            }
                        }
                        if (addr < 0 || addr >= here) throw Error(Reason.DAMAGED)
                        near[nextNear] = addr
                        nextNear = (nextNear + 1) % NEAR
                        same[(addr % same.size).toInt()] = addr

                        val lenL = size.toLong()
                        if (addr < sourceLength) {
                            if (addr + lenL > sourceLength) throw Error(Reason.DAMAGED)
                            if (source != null) {
                                val from = addr.toInt()
                                source.copyInto(target, outPos, from, from + size)
                            } else {
                                val romAddr = w.sourcePosition + addr
                                if (rom == null || romAddr + lenL > romSize) return false
                                readInto(rom, romAddr, target, outPos, size)
                            }
                        } else {
                            // Overlapping copies are legal and meaningful, so this is
                            // an overlap-safe copy from the target.
                            var from = (addr - sourceLength).toInt()
                            for (k in 0 until size) target[outPos + k] = target[from++]
                        }
                    }
                }
                outPos += size
            }
        }
        // Every window must fill its target exactly.
        if (outPos != target.size) throw Error(Reason.DAMAGED)
        return true
    }

    /** Unpacks a secondary-compressed section: a size varint followed by the packed bytes. */
    private fun unpack(secondary: Secondary, section: Int, packed: ByteArray): ByteArray {
        if (packed.isEmpty()) return packed
        val at = intArrayOf(0)
        val size = number(packed, at)
        if (size > MAX_SECTION) throw Error(Reason.DAMAGED)
        val inner = packed.copyOfRange(at[0], packed.size)
        val out = secondary.unpack(section, inner, size.toInt())
        if (out.size != size.toInt()) throw Error(Reason.DAMAGED)
        return out
    }

    /* ---------------------------------------------------------------- structure */

    /** Why a patch could not be read or applied. */
    class Error(val reason: Reason) : Exception(reason.name)

    enum class Reason { NOT_XDELTA, DAMAGED, UNSUPPORTED, WRONG_SOURCE }

    /** Decompresses a secondary-compressed section to exactly [size] bytes. */
    fun interface Secondary {
        fun unpack(section: Int, input: ByteArray, size: Int): ByteArray
    }

    /** One window's header; its sections stay in the patch file. */
    class Window(
        /** Offset of the data section in the patch file. */
        internal val sectionsAt: Long,
        internal val copiesSource: Boolean,
        val sourceLength: Long,
        val sourcePosition: Long,
        val targetLength: Int,
        /** VCD_DATACOMP | VCD_INSTCOMP | VCD_ADDRCOMP: which sections are secondary-compressed. */
        internal val deltaIndicator: Int,
        internal val dataLength: Int,
        internal val instLength: Int,
        internal val addrLength: Int,
        val adler: Long?,
    )

    companion object {
        private const val NOOP = 0
        private const val RUN = 1
        private const val ADD = 2
        private const val COPY = 3

        private const val MAX_WINDOW = 64L shl 20

        private const val MAX_SECTION = 128L shl 20

        // Up to this size a window's source segment is read into memory at once.
        private const val SEGMENT_IN_MEMORY = 16L shl 20

        private const val NEAR = 4
        private const val SAME = 3

        /** Header id of LZMA secondary compression. */
        const val SECONDARY_LZMA = 2

        /* --------------------------------------------------------------- parser */

        /** Checks for the VCDIFF magic bytes. */
        fun looksLikeXdelta(head: ByteArray): Boolean =
            head.size >= 4 &&
                head[0] == 0xD6.toByte() && head[1] == 0xC3.toByte() &&
                head[2] == 0xC4.toByte()

        /**
         * Parses the file header and every window header and leaves the sections on disk.
         */
        @Throws(Error::class)
        fun open(path: Path): XdeltaPatch {
            val patch = FileSystem.SYSTEM.openReadOnly(path)
            try {
                val size = patch.size()
                val r = Reader(patch, size)

                val magic = r.bytes(4)
                if (!looksLikeXdelta(magic)) throw Error(Reason.NOT_XDELTA)
                if (magic[3] != 0.toByte()) throw Error(Reason.UNSUPPORTED)

                val flags = r.byte()
                val secondary = if (flags and 0x01 != 0) r.byte() else 0
                // Custom code tables are not supported.
                if (flags and 0x02 != 0) throw Error(Reason.UNSUPPORTED)

                val header = if (flags and 0x04 != 0) {
                    val len = r.number()
                    if (len > 4096) throw Error(Reason.DAMAGED)
                    r.bytes(len.toInt()).decodeToString()
                } else {
                    ""
                }

                val windows = ArrayList<Window>()
                while (r.at < size) {
                    val winIndicator = r.byte()
                    // VCD_TARGET windows are not supported.
                    if (winIndicator and 0x02 != 0) throw Error(Reason.UNSUPPORTED)

                    val sourceLength: Long
                    val sourcePosition: Long
                    if (winIndicator and 0x01 != 0) {
                        sourceLength = r.number()
                        sourcePosition = r.number()
                    } else {
                        sourceLength = 0L
                        sourcePosition = 0L
                    }

                    // The length of this whole delta encoding, not the target window.
                    val thisLen = r.number()
                    val end = r.at + thisLen

                    val targetLength = r.number()
                    val deltaIndicator = r.byte()
                    val dataLen = r.number()
                    val instLen = r.number()
                    val addrLen = r.number()

                    val adler = if (winIndicator and 0x04 != 0) {
                        val cs = r.bytes(4)
                        ((cs[0].toLong() and 0xFF) shl 24) or
                            ((cs[1].toLong() and 0xFF) shl 16) or
                            ((cs[2].toLong() and 0xFF) shl 8) or
                            (cs[3].toLong() and 0xFF)
                    } else {
                        null
                    }

                    if (targetLength > MAX_WINDOW ||
                        dataLen > MAX_SECTION || instLen > MAX_SECTION || addrLen > MAX_SECTION ||
                        end > size ||
                        r.at + dataLen + instLen + addrLen != end
                    ) {
                        throw Error(Reason.DAMAGED)
                    }

                    windows.add(
                        Window(
                            sectionsAt = r.at,
                            copiesSource = winIndicator and 0x01 != 0,
                            sourceLength = sourceLength,
                            sourcePosition = sourcePosition,
                            targetLength = targetLength.toInt(),
                            deltaIndicator = deltaIndicator,
                            dataLength = dataLen.toInt(),
                            instLength = instLen.toInt(),
                            addrLength = addrLen.toInt(),
                            adler = adler,
                        )
                    )
                    // Skip the sections; they are read when decoding.
                    r.at = end
                }

                if (windows.isEmpty()) throw Error(Reason.DAMAGED)
                return XdeltaPatch(path, windows, header, secondary)
            } finally {
                patch.close()
            }
        }

        /* -------------------------------------------------------- varint readers */

        private fun number(bytes: ByteArray, at: IntArray): Long {
            var x = 0L
            while (true) {
                val i = at[0]
                if (i >= bytes.size) throw Error(Reason.DAMAGED)
                at[0] = i + 1
                val b = bytes[i].toInt() and 0xFF
                if (x > Long.MAX_VALUE ushr 7) throw Error(Reason.DAMAGED)
                x = (x shl 7) or (b and 0x7F).toLong()
                if (b and 0x80 == 0) return x
            }
        }

        /* ----------------------------------------------------------- section I/O */

        private fun readFully(file: FileHandle, at: Long, count: Int): ByteArray {
            val bytes = ByteArray(count)
            readInto(file, at, bytes, 0, count)
            return bytes
        }

        private fun readInto(file: FileHandle, at: Long, into: ByteArray, offset: Int, count: Int) {
            var done = 0
            while (done < count) {
                // FileHandle.read may return fewer bytes than asked for.
                val n = file.read(at + done, into, offset + done, count - done)
                if (n <= 0) throw Error(Reason.DAMAGED)
                done += n
            }
        }

        /* ------------------------------------------------------------- decoder */

        /**
         * The default VCDIFF code table: 256 rows of {type, size, mode} for each of two
         * instructions.
         */
        private val TABLE: IntArray = IntArray(256 * 6).also { t ->
            var i = 0
            fun put(type1: Int, size1: Int, mode1: Int, type2: Int = NOOP, size2: Int = 0, mode2: Int = 0) {
                t[i++] = type1; t[i++] = size1; t[i++] = mode1
                t[i++] = type2; t[i++] = size2; t[i++] = mode2
            }

            put(RUN, 0, 0)
            for (size in 0..17) put(ADD, size, 0)
            for (mode in 0..8) {
                put(COPY, 0, mode)
                for (size in 4..18) put(COPY, size, mode)
            }
            for (mode in 0..5) for (sizeMode in 1..4) for (size in 4..6) {
                put(ADD, sizeMode, 0, COPY, size, mode)
            }
            for (mode in 6..8) for (sizeMode in 1..4) {
                put(ADD, sizeMode, 0, COPY, 4, mode)
            }
            for (mode in 0..8) put(COPY, 4, mode, ADD, 1, 0)
        }

        /* ---------------------------------------------------------- integrity */

        /** zlib's adler32. */
        fun adler32(bytes: ByteArray): Long {
            var a = 1L
            var b = 0L
            // Deferred modulo, exact for n up to 5552.
            var i = 0
            while (i < bytes.size) {
                val n = minOf(bytes.size, i + 5552)
                while (i < n) {
                    a += bytes[i].toLong() and 0xFF
                    b += a
                    i++
                }
                a %= 65521
                b %= 65521
            }
            return a or (b shl 16)
        }
    }

    /* ----------------------------------------------------------------- I/O */

    /** Sequential reads over the file header and the window headers. */
    private class Reader(private val file: FileHandle, private val size: Long) {
        var at = 0L
        private val one = ByteArray(1)

        fun byte(): Int {
            if (at >= size || file.read(at, one, 0, 1) != 1) throw Error(Reason.DAMAGED)
            at += 1
            return one[0].toInt() and 0xFF
        }

        fun bytes(length: Int): ByteArray {
            if (length < 0 || at + length > size) throw Error(Reason.DAMAGED)
            return readFully(file, at, length).also { at += length }
        }

        fun number(): Long {
            var x = 0L
            while (true) {
                val b = byte()
                if (x > Long.MAX_VALUE ushr 7) throw Error(Reason.DAMAGED)
                x = (x shl 7) or (b and 0x7F).toLong()
                if (b and 0x80 == 0) return x
            }
        }
    }
}
