@file:JvmName("GameTipSessionKt")

package com.garromex.app.companion

/**
 * The first binding made only of controller buttons (`BUTTON_*`), each key passed through
 * [label] and joined with " + ", or null if there is none.
 */
internal fun controllerTipShortcut(
    chords: List<String>,
    label: (String) -> String = { KeyCapture.label(it) },
): String? = chords.asSequence()
    .map { chord -> chord.split('+').map(String::trim) }
    .firstOrNull { parts -> parts.isEmpty() || parts.all { it.startsWith("BUTTON_") } }
    ?.joinToString(" + ", transform = label)
