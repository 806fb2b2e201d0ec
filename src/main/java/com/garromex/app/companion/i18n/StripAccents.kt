package com.garromex.app.companion.i18n

import java.text.Normalizer

private val MARKS = Regex("\\p{Mn}+")

/** [s] with its accents and other combining marks taken off, so "Pokémon" matches "pokemon". */
fun stripAccents(s: String): String = MARKS.replace(Normalizer.normalize(s, Normalizer.Form.NFD), "")
