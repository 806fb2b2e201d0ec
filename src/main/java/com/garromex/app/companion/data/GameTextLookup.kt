package com.garromex.app.companion.data

private val gameTexts = LockedMap<String, GameText>()

/**
 * The localized text for the ROM with game code [code]: the retail GBA ports by their code, the
 * German, French, Italian and Spanish Yellow, Red/Blue and Crystal by theirs. Null for a game
 * that uses its bundled English tables.
 */
fun gameText(code: String): GameText? {
    gameTexts[code]?.let { return it }
    val text = RETAIL_PORT_TEXTS[code]?.invoke() ?: when (code) {
        "APSD" -> YELLOW_DE_TEXT
        "APAD", "APED" -> RED_BLUE_DE_TEXT
        "APSF", "APAF", "APEF" -> YELLOW_FR_TEXT
        "APSI", "APAI", "APEI" -> YELLOW_IT_TEXT
        "APSS", "APAS", "APES" -> YELLOW_ES_TEXT
        "BYTD" -> CRYSTAL_DE_TEXT
        "BYTF" -> CRYSTAL_FR_TEXT
        "BYTI" -> CRYSTAL_IT_TEXT
        "BYTS" -> CRYSTAL_ES_TEXT
        else -> null
    } ?: return null
    gameTexts[code] = text
    return text
}
