package com.garromex.app.companion.i18n

/**
 * Only ja through es are required; br, pt, ko and zh default to null.
 */
data class Tr(
    val ja: String,
    val fr: String,
    val de: String,
    val it: String,
    val es: String,
    val br: String? = null,
    val pt: String? = null,
    val ko: String? = null,
    val zh: String? = null,
) {
    /** The CUSTOMIZE table's names: pt is Brazilian Portuguese there, ptPT European. */
    constructor(ja: String, fr: String, de: String, it: String, es: String, pt: String, ptPT: String, ko: String) :
        this(ja, fr, de, it, es, br = pt, pt = ptPT, ko = ko)

    /** Returns null for English and for any language without its own text. */
    fun of(lang: AppLanguage): String? = when (lang) {
        // Map keys hold the English text, so English needs no field here.
        AppLanguage.EN -> null
        AppLanguage.JA -> ja
        AppLanguage.FR -> fr
        AppLanguage.DE -> de
        AppLanguage.IT -> it
        AppLanguage.ES -> es
        AppLanguage.BR -> br
        AppLanguage.PT -> pt
        AppLanguage.KO -> ko
        AppLanguage.ZH -> zh
    }
}
