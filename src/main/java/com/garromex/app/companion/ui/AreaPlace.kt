package com.garromex.app.companion.ui

import kotlin.Pair

/** A place's name and its lines as pairs of strings. */
internal class AreaPlace(val name: String, val lines: List<Pair<String, String>>)
