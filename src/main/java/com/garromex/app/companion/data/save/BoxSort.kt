package com.garromex.app.companion.data.save

/** PC box viewing sort. */
enum class BoxSort { DEX, LEVEL, NAME }
