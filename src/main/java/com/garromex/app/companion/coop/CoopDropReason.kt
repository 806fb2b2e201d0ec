package com.garromex.app.companion.coop

/** Why a co-op link was dropped. */
public enum class CoopDropReason {
    CLOSED,
    NETWORK,
    NOT_RECOGNISED,
    VERSION,
    DIFFERENT_ROM,
    DIFFERENT_SAVE,
}
