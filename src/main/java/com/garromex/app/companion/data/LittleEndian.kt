package com.garromex.app.companion.data

/** Unsigned 16-bit little-endian value at [o]. */
fun u16le(b: ByteArray, o: Int): Int = (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8)

/** Unsigned 32-bit little-endian value at [o]. */
fun u32le(b: ByteArray, o: Int): Long = u16le(b, o).toLong() or (u16le(b, o + 2).toLong() shl 16)

/** Signed 32-bit little-endian value at [o]. */
fun s32le(b: ByteArray, o: Int): Int = u32le(b, o).toInt()

@JvmName("u16leAt")
fun ByteArray.u16le(o: Int): Int = u16le(this, o)

@JvmName("u32leAt")
fun ByteArray.u32le(o: Int): Long = u32le(this, o)

@JvmName("s32leAt")
fun ByteArray.s32le(o: Int): Int = s32le(this, o)

/** [len] bytes from [off] as ASCII, one char per byte. */
fun asciiString(b: ByteArray, off: Int = 0, len: Int = b.size - off): String =
    String(b, off, len, Charsets.US_ASCII)

@JvmName("asciiStringAt")
fun ByteArray.asciiString(off: Int = 0, len: Int = size - off): String = asciiString(this, off, len)

/** Address of [addr] in Game Boy cart RAM bank [bank]. Example: cartRam(2, 0xA000) = 0x12A000. */
fun cartRam(bank: Int, addr: Int): Long =
    addr.toLong() or ((bank + 0x10).toLong() shl 16)

/** Address of [addr] in Game Boy Color WRAM bank [bank], packed as bank shl 16 or address (like [cartRam]). */
fun wramx(bank: Int, addr: Int): Long = addr.toLong() or (bank.toLong() shl 16)

/** Random access little-endian reads over a ROM, like a little-endian ByteBuffer. */
interface LittleEndianReader {
    /** Number of readable bytes. */
    fun limit(): Int
    operator fun get(i: Int): Byte
    fun getShort(i: Int): Short
    fun getInt(i: Int): Int
    fun getLong(i: Int): Long
}

/** A [LittleEndianReader] over bytes held in memory. */
class LittleEndianBytes(private val b: ByteArray) : LittleEndianReader {
    override fun limit(): Int = b.size
    override fun get(i: Int): Byte = b[i]
    override fun getShort(i: Int): Short = u16le(b, i).toShort()
    override fun getInt(i: Int): Int = s32le(b, i)
    override fun getLong(i: Int): Long = u32le(b, i) or (s32le(b, i + 4).toLong() shl 32)
}
