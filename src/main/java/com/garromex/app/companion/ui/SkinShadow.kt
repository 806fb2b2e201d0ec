package com.garromex.app.companion.ui

/**
 * Text-shadow style.
 */
enum class SkinShadow { PIXEL, SOFT, NONE }
