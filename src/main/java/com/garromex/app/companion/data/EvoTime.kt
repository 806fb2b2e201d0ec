package com.garromex.app.companion.data

/** Time-of-day window an evolution can require. */
enum class EvoTime { MORNING, DAY, DUSK, NIGHT }
