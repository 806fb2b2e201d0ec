package com.garromex.app.companion.ui

/** One look change: which setting, and its value before → after. */
data class LookChange(val label: String, val was: String, val now: String)
