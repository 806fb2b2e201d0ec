package com.garromex.app.companion.kits

/**
 * The known public keys, each given as 64 hex characters.
 */
object KitKeys {
    val ALL: List<Key> = listOf(
        Key(1, "ea9e4ed265d28e8fbdec68ee6e295c3853166e22a827cbe99c8664b0894e4c39"),
        Key(2, "e06e6357472ea7f3532251c21558e6e34151b396bbf3e64319376986f800365b"),
    )

    class Key(val id: Int, hex: String) {
        // Two hex digits per byte; under 64 characters throws, extra characters are ignored.
        val bytes = ByteArray(32) { i -> hex.substring(2 * i, 2 * i + 2).toInt(16).toByte() }
    }
}
