package com.garromex.app.companion.data

/**
 * Names the four game engines that characters are grouped by.
 */
enum class LookEngine { FIRERED, EMERALD, RUBY, HEART_AND_SOUL }
