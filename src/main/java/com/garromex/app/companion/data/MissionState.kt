package com.garromex.app.companion.data

/** A mission's state at a given variable level. */
enum class MissionState { ACTIVE, REWARD, DONE, INACTIVE }
