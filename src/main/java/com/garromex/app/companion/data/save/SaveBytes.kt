package com.garromex.app.companion.data.save

/** Unsigned 16-bit little-endian value at [o]. */
fun u16(b: ByteArray, o: Int): Int = (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8)

/** Unsigned 32-bit little-endian value at [o]. */
fun u32(b: ByteArray, o: Int): Long = u16(b, o).toLong() or (u16(b, o + 2).toLong() shl 16)

/** Writes the low 16 bits of [v] little-endian at [o]. */
fun putU16(b: ByteArray, o: Int, v: Int) {
    b[o] = v.toByte()
    b[o + 1] = (v shr 8).toByte()
}

/** Writes the low 32 bits of [v] little-endian at [o]. */
fun putU32(b: ByteArray, o: Int, v: Long) {
    putU16(b, o, v.toInt())
    putU16(b, o + 2, (v shr 16).toInt())
}

/** Unsigned 16-bit little-endian value at [o]. */
@JvmName("u16At")
fun ByteArray.u16(o: Int): Int = u16(this, o)

/** Unsigned 32-bit little-endian value at [o]. */
@JvmName("u32At")
fun ByteArray.u32(o: Int): Long = u32(this, o)

/** Writes the low 16 bits of [v] little-endian at [o]. */
@JvmName("putU16At")
fun ByteArray.putU16(o: Int, v: Int) {
    putU16(this, o, v)
}

/** Writes the low 32 bits of [v] little-endian at [o]. */
@JvmName("putU32At")
fun ByteArray.putU32(o: Int, v: Long) {
    putU32(this, o, v)
}

/** Writes [v] little-endian at [o]. */
fun ByteArray.putU32(o: Int, v: Int) {
    putU32(this, o, v.toLong() and 0xFFFFFFFFL)
}
