package com.garromex.app.companion.data

/** What a job actually asks for. */
enum class PmdJobKind {
    /**
     * Rescue kinds split on whether the job's client or its target is rescued.
     */
    RESCUE_CLIENT,
    RESCUE_TARGET,
    ESCORT,
    FIND_ITEM,
    DELIVER_ITEM,
    SPECIAL,
    EXPLORE,
    SEARCH,
    OUTLAW,
    OUTLAW_ITEM,
    CHALLENGE,
    TREASURE,
}
