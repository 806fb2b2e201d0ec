package com.garromex.app.companion.i18n

import com.garromex.app.companion.i18n.guide.guideTextEmerald
import com.garromex.app.companion.i18n.guide.guideTextFireRed
import com.garromex.app.companion.i18n.guide.guideTextQuetzal
import com.garromex.app.companion.i18n.guide.guideTextRubySapphire
import com.garromex.app.companion.i18n.guide.guideTextUnbound

/**
 * El texto de las guías, localizado.
 *
 * La clave es el texto EN. Si falta una cadena, o el idioma es inglés, se
 * muestra tal cual llega.
 */
/** Todas las tablas juntas, construidas una sola vez. */
val guideTranslations: Map<String, Tr> by lazy {
    // With map +, a later table overrides an earlier one on a shared key, so Quetzal takes
    // priority over FireRed.
    guideTextFireRed + guideTextEmerald + guideTextRubySapphire + guideTextUnbound + guideTextQuetzal
}

fun trGuide(english: String): String {
    if (L10n.language == AppLanguage.EN) return english
    // A missing key or language shows the English text unchanged, with no '|' trimming as in tr.
    return guideTranslations[english]?.of(L10n.language) ?: english
}
