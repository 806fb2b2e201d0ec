package com.garromex.app.companion.ui

/**
 * How the wizard sits on the screen, decided by the available size and orientation.
 *
 * - [WIZARD_ONLY]: requested by the caller, whatever the screen's shape.
 * - [SIDE]: the area is at least as wide as it is tall.
 * - [STACKED]: the area is taller than it is wide.
 */
internal enum class CustomizeLayout { WIZARD_ONLY, SIDE, STACKED }
