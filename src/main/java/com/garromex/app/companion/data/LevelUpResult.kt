package com.garromex.app.companion.data

/** Outcome of one level-up pass. */
enum class LevelUpResult { DONE, NOT_NOW, CHANGED, FAILED }
