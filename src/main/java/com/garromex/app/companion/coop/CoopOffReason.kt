package com.garromex.app.companion.coop

/** Why co-op is off. */
enum class CoopOffReason { NOT_EMERALD, NO_SAVE, NOT_PAIRED, CHEATS_ON, NETWORK_ERROR }
