package com.garromex.app.companion.data

/** A ROM category with its display label. */
enum class RomCategory(val label: String) { GB("GB"), GBC("GBC"), GBA("GBA"), NDS("NDS"), N3DS("3DS"), WII("WII"), HACK("HACK") }
