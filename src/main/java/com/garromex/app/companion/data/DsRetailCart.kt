package com.garromex.app.companion.data

/**
 * A retail cart by game code and revision, with the crc32 windows of each
 * helper parsed from comma-separated `binary:address:length:crc` specs
 * (the binary id in decimal, the rest in hex).
 */
class DsRetailCart(
    val code: String,
    val revision: Int,
    features: Map<String, String>,
) {
    class Window(
        val binary: Int,  // >= 0 overlay id, < 0 arm9
        val address: Long,
        val length: Int,
        val crc: Long,
    )

    val windows: Map<DsHelper, List<Window>> by lazy {
        /**
         * Keys that name no DsHelper are dropped; a malformed spec throws on the first read of
         * windows.
         */
        features.mapNotNull { (component, spec) ->
            val helper = DsHelper.entries.firstOrNull { it.name == component } ?: return@mapNotNull null
            helper to spec.split(',').filter(String::isNotEmpty).map {
                val parts = it.split(':')
                // "-1:2000000:40:1a2b3c4d" is an arm9 window of 0x40 bytes at address 0x2000000.
                Window(parts[0].toInt(), parts[1].toLong(16), parts[2].toInt(16), parts[3].toLong(16))
            }
        }.toMap()
    }
}
