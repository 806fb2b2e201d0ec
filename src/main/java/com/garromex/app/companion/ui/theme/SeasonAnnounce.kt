package com.garromex.app.companion.ui.theme

import kotlinx.datetime.LocalDate

/** The key stored once a seasonal theme was announced for one date window: the theme's id and
 *  the window's first day, so each year's window is announced once. */
fun announceKey(spec: ThemeSpec, window: ClosedRange<LocalDate>): String = "${spec.id}@${window.start}"
