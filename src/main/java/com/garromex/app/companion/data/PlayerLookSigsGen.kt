package com.garromex.app.companion.data

/** Palette colour indices treated as shared, per engine. */
val LOOK_SHARED_COLOURS: Map<LookEngine, Set<Int>> = mapOf(
  LookEngine.FIRERED to setOf(6, 7, 9, 10, 15),
  LookEngine.EMERALD to setOf(5, 6, 10, 14, 15),
  LookEngine.RUBY to setOf(5, 6, 10, 14, 15),
)
