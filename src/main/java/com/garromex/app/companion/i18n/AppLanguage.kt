package com.garromex.app.companion.i18n

import java.util.Locale

/** The languages the app shows; [locale] is the two-letter code that media texts are keyed by. */
enum class AppLanguage(val locale: String) {
    EN("en"), JA("ja"), FR("fr"), DE("de"), IT("it"), ES("es"), BR("pt"), PT("pt"), KO("ko"), ZH("zh");

    companion object {
        /** The stored setting value (an enum name); null for [LANGUAGE_AUTO] or an unknown value. */
        fun fromCode(code: String?): AppLanguage? = entries.firstOrNull { it.name == code }

        /** The language letter of a game code (the 4th character of a GBA/DS code). */
        fun ofGameLetter(letter: Char): AppLanguage? = when (letter.uppercaseChar()) {
            'J' -> JA
            'E', 'P', 'U' -> EN
            'F' -> FR
            'D' -> DE
            'I' -> IT
            'S' -> ES
            'K' -> KO
            'C' -> ZH
            else -> null
        }

        fun ofLocale(locale: Locale): AppLanguage = when (locale.language) {
            "ja" -> JA
            "fr" -> FR
            "de" -> DE
            "it" -> IT
            "es" -> ES
            "pt" -> if (locale.country == "BR") BR else PT
            "ko" -> KO
            "zh" -> ZH
            else -> EN
        }
    }
}
