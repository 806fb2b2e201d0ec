package com.garromex.app.companion.i18n

import java.util.Locale
import kotlin.math.abs

/** El valor de idioma que pide decidirlo según el sistema. */
const val LANGUAGE_AUTO = "AUTO"

/** Tabla de traducción unificada a partir de todas las tablas. */
val translations: Map<String, Tr> by lazy {
    // Each + builds a new map, and later tables override earlier ones on the same key.
    allTranslationTables().fold(emptyMap<String, Tr>()) { acc, table -> acc + table }
}

/** EN, o clave sin traducir → la cadena hasta el primer '|'. */
fun tr(en: String): String {
    val language = L10n.language
    if (language != AppLanguage.EN) {
        translations[en]?.of(language)?.let { return it }
    }
    // The part after '|' only distinguishes keys, e.g. "Box|storage" shows as "Box".
    return en.substringBefore('|')
}

/** [tr] con marcadores ordenados "{0}", "{1}"… Se usa cuando la frase lleva valores dentro. */
fun tr(en: String, vararg args: Any): String {
    var resolved = tr(en)
    // Replacement goes in order, so a value inserted for {0} that contains "{1}" is then replaced
    // too.
    args.forEachIndexed { index, value ->
        resolved = resolved.replace("{$index}", value.toString())
    }
    return resolved
}

/**
 * Separador de miles según el idioma: inglés, japonés, coreano y chino lo
 * agrupan de a tres con coma; el francés, con espacio; el resto,
 * con punto.
 */
fun groupedNumber(n: Long): String {
    val sep = when (L10n.language) {
        AppLanguage.EN, AppLanguage.JA, AppLanguage.KO, AppLanguage.ZH -> ','
        AppLanguage.FR -> ' '
        else -> '.'
    }
    val digits = abs(n).toString()
    val out = StringBuilder()
    digits.forEachIndexed { i, c ->
        if (i > 0 && (digits.length - i) % 3 == 0) out.append(sep)
        out.append(c)
    }
    return if (n < 0) "-$out" else out.toString()
}

fun groupedNumber(n: Int): String = groupedNumber(n.toLong())

/** Marca el texto como clave sin traducirlo. */
fun tk(en: String): String = en

/** The language the app shows now, from the setting, the game or the system. */
object L10n {
    @Volatile
    var language: AppLanguage = AppLanguage.EN
        private set

    @Volatile
    private var setting: String = LANGUAGE_AUTO

    /** [code] is the stored setting; with [LANGUAGE_AUTO] the ROM's language letter, then the system, decides. */
    fun apply(code: String, romCode: String?) {
        setting = code
        language = AppLanguage.fromCode(code)
            ?: romCode?.getOrNull(3)?.let { AppLanguage.ofGameLetter(it) }
            ?: AppLanguage.ofLocale(Locale.getDefault())
    }

    /** A running game's language letter; it only counts while the setting is [LANGUAGE_AUTO]. */
    fun applyGameLanguage(letter: Char) {
        if (setting != LANGUAGE_AUTO) return
        AppLanguage.ofGameLetter(letter)?.let { language = it }
    }
}
