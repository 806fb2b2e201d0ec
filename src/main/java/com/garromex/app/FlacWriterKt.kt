/*
 * Table-driven, msb-first crcs with a zero start: CRC8 uses polynomial 0x07 and CRC16 uses 0x8005,
 * each table precomputing one byte's eight shifts.
 */
@file:JvmName("FlacWriterKt")

package com.garromex.app

private val CRC8 = IntArray(256) { i ->
    var c = i
    repeat(8) { c = (c shl 1) xor if (c and 0x80 != 0) 0x07 else 0 }
    c and 0xFF
}

private val CRC16 = IntArray(256) { i ->
    var c = i shl 8
    repeat(8) { c = (c shl 1) xor if (c and 0x8000 != 0) 0x8005 else 0 }
    c and 0xFFFF
}

internal fun crc8(b: ByteArray, from: Int, to: Int): Int {
    var r = 0
    for (i in from until to) r = CRC8[r xor (b[i].toInt() and 0xFF)]
    return r
}

internal fun crc16(b: ByteArray, from: Int, to: Int): Int {
    var r = 0
    // the top byte of r indexes the table, and the mask keeps 16 bits.
    for (i in from until to) r = ((r shl 8) xor CRC16[(r ushr 8) xor (b[i].toInt() and 0xFF)]) and 0xFFFF
    return r
}
