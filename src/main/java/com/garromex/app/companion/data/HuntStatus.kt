package com.garromex.app.companion.data

/** Where a hunt is in its life. */
enum class HuntStatus { ACTIVE, ON_HOLD, FOUND }
