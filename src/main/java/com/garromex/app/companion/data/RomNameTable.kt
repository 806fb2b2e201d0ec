/*
 * Finds the ROM offset of name [id]'s string: the table row itself, or the target of the row's
 * pointer, and -1 whenever the row or target lies outside the ROM's [size] bytes.
 */
package com.garromex.app.companion.data

class RomNameTable(val base: Long, val stride: Int, val pointers: Boolean, val agrees: Double = 0.0) {
    fun stringAt(reader: MemoryReader, id: Int, size: Long): Long {
        val entry = base + id.toLong() * stride
        if (entry < 0 || entry + 4 > size)
            return -1
        if (!pointers)
            return entry
        // ROM offsets are mapped at 0x08000000 in the core's address space
        val p = runCatching { reader.readCoreMemory(entry + 0x08000000L, 4) }.getOrNull() ?: return -1
        // Little-endian word minus the ROM base: 0x08123456 gives 0x123456, and a word below
        // 0x08000000 turns negative and is rejected.
        val target = ((p[0].toLong() and 0xFF) or
            ((p[1].toLong() and 0xFF) shl 8) or
            ((p[2].toLong() and 0xFF) shl 16) or
            ((p[3].toLong() and 0xFF) shl 24)) - 0x08000000L
        return target.takeIf { it in 0..<size } ?: -1
    }

    fun reads(reader: MemoryReader, names: RomNames, id: Int, key: String, size: Long): Boolean {
        val at = stringAt(reader, id, size)
        return at >= 0 && names.readsAt(reader, at, key)
    }

    override fun toString() =
        "0x${(base + 0x08000000L).hex(8, true)}+$stride*id${if (pointers) " (ptr)" else ""} ${agrees.fixed(2)}"
}
