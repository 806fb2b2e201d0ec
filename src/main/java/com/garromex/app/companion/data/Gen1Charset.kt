package com.garromex.app.companion.data

/**
 * Gen 1 character sets: [chars] maps a font tile to its text, [glyphs] the tiles that draw one
 * character. DF (German, French) and IS (Italian, Spanish) add the European letters over the
 * English set.
 */
enum class Gen1Charset(extra: Map<Int, String>) {
    EN(emptyMap()),
    DF(EUROPEAN),
    IS(EUROPEAN),
    PURE(emptyMap()),
    GREEN_EN(emptyMap());

    val chars: Map<Int, String> = BASE + extra

    val glyphs: Map<Int, Char> = chars.filterValues { it.length == 1 }.mapValues { it.value[0] }
}

private val BASE: Map<Int, String> = buildMap {
    for (i in 0..25) {
        put(0x80 + i, ('A' + i).toString())
        put(0xA0 + i, ('a' + i).toString())
    }
    for (i in 0..9) put(0xF6 + i, ('0' + i).toString())
    putAll(mapOf(
        0x7F to " ", 0x9A to "(", 0x9B to ")", 0x9C to ":", 0x9D to ";", 0x9E to "[", 0x9F to "]",
        0xBA to "é", 0xBB to "'d", 0xBC to "'l", 0xBD to "'s", 0xBE to "'t", 0xBF to "'v",
        0xE0 to "'", 0xE1 to "PK", 0xE2 to "MN", 0xE3 to "-", 0xE4 to "'r", 0xE5 to "'m",
        0xE6 to "?", 0xE7 to "!", 0xE8 to ".", 0xEF to "♂", 0xF0 to "¥", 0xF1 to "×", 0xF2 to ".",
        0xF3 to "/", 0xF4 to ",", 0xF5 to "♀",
    ))
}

private val EUROPEAN: Map<Int, String> = mapOf(
    0xC0 to "Ä", 0xC1 to "Ö", 0xC2 to "Ü", 0xC3 to "ä", 0xC4 to "ö", 0xC5 to "ü",
)
