package com.garromex.app.companion.data

/** The outcome of a hatch decision. */
enum class HatchResult { HATCHING, NOT_NOW, NOT_EGG, MOVED, EGG_AHEAD, FAILED }
