package com.garromex.app.companion.data

/** One value 0..255 per two hex digits of [hex], in order. */
fun unhexRatios(hex: String): IntArray = IntArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16) }

/** One byte per two hex digits of [hex], in order. */
fun unhexBytes(hex: String): ByteArray = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

/** "FFFFFFFF" -> bytes, two hex digits per byte. */
fun hexBytes(hex: String) = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
